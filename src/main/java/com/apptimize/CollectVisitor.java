/*
 * Every matches overload funnels into visit, which always returns true, so the walk never stops
 * early. visit asks each filter in turn, and the first filter that rejects a node skips that node
 * and its whole subtree before the visitor sees it. When every filter accepts, the visitor is
 * asked, and a true answer recurses into the children in order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the experiment tree. Each node goes to the added filters first, which note where the walk
 * is and may cut the node off, then to the visitor, which decides whether its children are walked.
 */
class CollectVisitor implements Matchable {
    private final Matchable visitor;
    private final List<Matchable> filters = new ArrayList<Matchable>();

    CollectVisitor(Matchable visitor) {
        this.visitor = visitor;
    }

    /**
     * Returns this so that adds can be chained; filters are asked in the order they were added.
     */
    CollectVisitor add(Matchable filter) {
        filters.add(filter);
        return this;
    }

    private boolean visit(Node node) {
        for (Matchable filter : filters) {
            if (!node.accept(filter)) {
                return true;
            }
        }
        if (node.accept(visitor)) {
            for (Node child : node.getChildren()) {
                visit(child);
            }
        }
        // Returns true even for a node that was cut off, so the caller's own walk carries on.
        return true;
    }

    @Override
    public boolean matches(Record record) {
        return visit(record);
    }

    @Override
    public boolean matches(Rule rule) {
        return visit(rule);
    }

    @Override
    public boolean matches(Action action) {
        return visit(action);
    }

    @Override
    public boolean matches(SettingsPayload payload) {
        return visit(payload);
    }

    @Override
    public boolean matches(Experiment experiment) {
        return visit(experiment);
    }

    @Override
    public boolean matches(Action3 action3) {
        return visit(action3);
    }

    @Override
    public boolean matches(Variant variant) {
        return visit(variant);
    }

    @Override
    public boolean matches(Style style) {
        return visit(style);
    }
}
