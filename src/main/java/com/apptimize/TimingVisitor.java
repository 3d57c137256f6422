/*
 * Updates a Timing mark at each visited variant for which the paired LookupVisitor reports a
 * selection, so the final mark falls on the last selected variant.
 */
package com.apptimize;

/**
 * Marks the evaluation's timing at each variant the user is in.
 */
class TimingVisitor extends AcceptAllVisitor {
    private final Timing timing;
    private LookupVisitor lookup;

    TimingVisitor(Timing timing) {
        this.timing = timing;
    }

    /**
     * Must be called before any walk, because matches dereferences lookup without a null check.
     */
    void setLookup(LookupVisitor lookup) {
        this.lookup = lookup;
    }

    @Override
    public boolean matches(Variant variant) {
        if (lookup.isSelected()) {
            timing.mark();
        }
        // True for every variant, so this visitor never cuts a walk short.
        return true;
    }
}
