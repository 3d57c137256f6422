/*
 * Declares a single no-argument refresh callback that returns nothing.
 */
package com.apptimize;

public interface Refreshable {
    public void refresh();
}
