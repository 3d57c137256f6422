/*
 * Joins two Matchable visitors, with one overload for each node type of the experiment tree. Every
 * overload asks the first visitor and asks the second only when the first says yes, because &&
 * short-circuits. A first visitor that rejects a node therefore keeps the second from seeing it at
 * all. This matters when the second visitor records state as it goes.
 */
package com.apptimize;

/**
 * Two visitors as one: a node matches when the first matches it and then the second.
 */
class ChainVisitor implements Matchable {
    private final Matchable first;
    private final Matchable second;

    ChainVisitor(Matchable first, Matchable second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean matches(Record record) {
        return first.matches(record) && second.matches(record);
    }

    @Override
    public boolean matches(Rule rule) {
        return first.matches(rule) && second.matches(rule);
    }

    @Override
    public boolean matches(Action action) {
        return first.matches(action) && second.matches(action);
    }

    @Override
    public boolean matches(SettingsPayload payload) {
        return first.matches(payload) && second.matches(payload);
    }

    @Override
    public boolean matches(Experiment experiment) {
        return first.matches(experiment) && second.matches(experiment);
    }

    @Override
    public boolean matches(Action3 action3) {
        return first.matches(action3) && second.matches(action3);
    }

    @Override
    public boolean matches(Variant variant) {
        return first.matches(variant) && second.matches(variant);
    }

    @Override
    public boolean matches(Style style) {
        return first.matches(style) && second.matches(style);
    }
}
