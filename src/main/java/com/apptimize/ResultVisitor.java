/*
 * Accepts every variant and remembers the last one matched for getVariant; it returns null before
 * the first match.
 */
package com.apptimize;

/**
 * Knows the variant whose entries a walk is visiting.
 */
class ResultVisitor extends AcceptAllVisitor {
    private Variant variant;

    Variant getVariant() {
        return variant;
    }

    @Override
    public boolean matches(Variant variant) {
        this.variant = variant;
        return true;
    }
}
