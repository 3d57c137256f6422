/*
 * The matches method admits every variant when the id set is empty, and otherwise only variants
 * whose id is in it. For example, ids {3} admits variant 3 and rejects variant 4.
 */
package com.apptimize;

import java.util.Set;

/**
 * The forced variant ids: when there are any, a walk reaches only those variants.
 */
class IdFilter extends AcceptAllVisitor {
    private final Set<Long> ids;

    IdFilter(Set<Long> ids) {
        this.ids = ids;
    }

    boolean isActive() {
        return !ids.isEmpty();
    }

    boolean contains(long id) {
        return ids.contains(id);
    }

    @Override
    public boolean matches(Variant variant) {
        return !isActive() || contains(variant.getId());
    }
}
