/*
 * Wraps the object that shows a popup so that it can serve as a map or set key.
 */
package com.apptimize;

/**
 * A popup window on screen (a dialog), known by the object that shows it.
 */
final class PopupView {
    private final Object target;

    PopupView(Object target) {
        this.target = target;
    }

    Object getTarget() {
        return target;
    }

    /**
     * Equality and hash both use the target's identity rather than its equals, so two popups whose
     * objects compare equal stay distinct keys.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof PopupView && ((PopupView) other).target == target;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(target);
    }
}
