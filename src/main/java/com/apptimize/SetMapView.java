/*
 * Forwards getEntries to the wrapped SetMapSource and returns its map as is.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

public class SetMapView {
    final SetMapSource outer;

    public SetMapView(SetMapSource outer) {
        this.outer = outer;
    }

    public Map<String, Set<String>> getEntries() {
        return outer.getEntries();
    }
}
