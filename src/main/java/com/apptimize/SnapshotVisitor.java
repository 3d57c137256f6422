/*
 * Fills collections owned by the caller while a visit walks variants and their actions. It reads
 * previous and writes records, enrolled, values, variantIds and bundles, keeping no results of its
 * own. setState and setUnsynced must be called before the walk, because the matches methods use
 * both. Every matches returns true, so this visitor never stops a walk.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gathers what the user's variants give: their result records (kept from the last evaluation when
 * there is one), their ids, their variable values by name and their bundles.
 */
class SnapshotVisitor extends AcceptAllVisitor {
    private final Map<Long, ConfigSnapshot> previous;
    private final Map<Long, ConfigSnapshot> records;
    private final Set<Long> enrolled;
    private final Map<String, ExperimentValue> values;
    private final Map<String, Long> variantIds;
    private final List<ExperimentBundle> bundles;
    private ResultVisitor unsynced;
    private LookupVisitor state;

    SnapshotVisitor(Map<Long, ConfigSnapshot> previous, Map<Long, ConfigSnapshot> records, Set<Long> enrolled,
                    Map<String, ExperimentValue> values, Map<String, Long> variantIds,
                    List<ExperimentBundle> bundles, SdkContext settings) {
        this.previous = previous;
        this.records = records;
        this.enrolled = enrolled;
        this.values = values;
        this.variantIds = variantIds;
        this.bundles = bundles;
    }

    void setUnsynced(ResultVisitor unsynced) {
        this.unsynced = unsynced;
    }

    void setState(LookupVisitor state) {
        this.state = state;
    }

    @Override
    public boolean matches(Variant variant) {
        if (state.isSelected()) {
            enrolled.add(variant.getId());
            ConfigSnapshot old = previous.get(variant.getId());
            // A record from the last evaluation is combined with the variant through withConfig;
            // otherwise a new record is built from the variant alone.
            records.put(variant.getId(), old == null ? ConfigSnapshot.fromConfig(variant) : ConfigSnapshot.withConfig(variant, old));
        }
        return true;
    }

    @Override
    public boolean matches(Action3 action) {
        Variant variant = unsynced.getVariant();
        // Actions count only while the unsynced visitor has a current variant.
        if (variant != null && action instanceof ExperimentValue) {
            String name = ((ExperimentValue) action).getName();
            // A later value with the same name replaces the earlier one, and variantIds follows
            // it, so both maps name the last variant seen for that name.
            values.put(name, (ExperimentValue) action);
            variantIds.put(name, variant.getId());
        } else if (variant != null && action instanceof ActionGroup) {
            bundles.add(((ActionGroup) action).getBundle());
        }
        return true;
    }
}
