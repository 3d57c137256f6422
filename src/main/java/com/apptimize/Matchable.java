/*
 * Declares one matches overload per record type, so a caller's argument type selects which check
 * runs.
 */
package com.apptimize;

public interface Matchable {
    boolean matches(final Record record);
    boolean matches(final Rule rule);
    boolean matches(final Action action);
    boolean matches(final SettingsPayload payload);
    boolean matches(final Experiment experiment);
    boolean matches(final Action3 action3);
    boolean matches(final Variant variant);
    boolean matches(final Style style);
}
