/*
 * Holds two booleans that are fixed at construction and read back unchanged. The class has no
 * setters, so a different answer needs a new instance.
 */
package com.apptimize;

/**
 * What the start knows of the hooks' rollout for this session: whether the stored rollout state
 * is kept, and whether the rollout is on.
 */
final class SessionCheck {
    private final boolean useCachedState;
    private final boolean enabled;

    SessionCheck(boolean useCachedState, boolean enabled) {
        this.useCachedState = useCachedState;
        this.enabled = enabled;
    }

    boolean useCachedState() {
        return useCachedState;
    }

    boolean isEnabled() {
        return enabled;
    }
}
