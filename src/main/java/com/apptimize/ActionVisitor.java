/*
 * Follows which record the walk is in as it passes records and variants, accepting every node.
 */
package com.apptimize;

/**
 * Knows the record whose actions a walk is visiting; none inside a variant.
 */
class ActionVisitor extends AcceptAllVisitor implements RecordHolder {
    private Record record;

    @Override
    public Record getRecord() {
        return record;
    }

    @Override
    public boolean matches(Record record) {
        // Both overloads return true so the walk never stops here; the stored record stays until a
        // variant or another record is visited, so getRecord depends on walk order.
        this.record = record;
        return true;
    }

    @Override
    public boolean matches(Variant variant) {
        record = null;
        return true;
    }
}
