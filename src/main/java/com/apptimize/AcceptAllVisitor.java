/*
 * Supplies a Matchable whose eight matches overloads all return true, so it accepts any
 * Experiment, Record, Action, SettingsPayload, Variant, Action3, Style or Rule it is given.
 * Subclasses override only the overloads they care about and use each call as a hook to gather
 * data while still accepting the element.
 */
package com.apptimize;

public class AcceptAllVisitor implements Matchable {
    @Override // com.apptimize.Matchable
    public boolean matches(Experiment experiment) {
        return true;
    }

    @Override // com.apptimize.Matchable
    public boolean matches(Record record) {
        return true;
    }

    @Override // com.apptimize.Matchable
    public boolean matches(Action action) {
        return true;
    }

    @Override // com.apptimize.Matchable
    public boolean matches(SettingsPayload settingsPayload) {
        return true;
    }

    @Override // com.apptimize.Matchable
    public boolean matches(Variant variant) {
        return true;
    }

    @Override // com.apptimize.Matchable
    public boolean matches(Action3 action3) {
        return true;
    }

    @Override // com.apptimize.Matchable
    public boolean matches(Style style) {
        return true;
    }

    @Override // com.apptimize.Matchable
    public boolean matches(Rule rule) {
        return true;
    }
}
