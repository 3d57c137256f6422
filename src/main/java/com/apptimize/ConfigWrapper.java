/*
 * Acts as the RecorderConfig for a walk over published nodes. Each matches call re-evaluates the
 * current node against the ConfigSnapshot2 and leaves the result in fields that the is… getters
 * read.
 */
package com.apptimize;

/**
 * Notes, for the node a walk is at, whether its conditions hold for the user, and whether a
 * feature flag of its name forces it on or suppresses it.
 */
class ConfigWrapper extends AcceptAllVisitor implements RecorderConfig {
    private final ConfigSnapshot2 source;
    private boolean enabled = true;
    private boolean forced;
    private boolean suppressed;

    ConfigWrapper(ConfigSnapshot2 source) {
        this.source = source;
    }

    ConfigSnapshot2 getSource() {
        return source;
    }

    @Override
    public boolean matches(Experiment experiment) {
        return check(experiment, null);
    }

    @Override
    public boolean matches(Record record) {
        return check(record, record.getType());
    }

    @Override
    public boolean matches(SettingsPayload payload) {
        return check(payload, null);
    }

    @Override
    public boolean matches(Variant variant) {
        return check(variant, variant.getTestName());
    }

    private boolean check(Publishable node, String name) {
        // A node is enabled only when both its audience filters and its condition filters pass
        // against the snapshot.
        enabled = ConfigSyncer.allConditionsMet(node.getAudienceFilters(), source)
                && ConfigSyncer.allConditionsMet(node.getConditionFilters(), source);
        flag(name);
        // Always returns true, so the walk visits every node. enabled, forced and suppressed are
        // overwritten for each node and must be read before the next matches call.
        return true;
    }

    private void flag(String name) {
        // Experiments and settings payloads pass a null name, so flags never force or suppress
        // them. For a named node, a true flag forces, false suppresses, and no entry does neither.
        Boolean flag = name == null ? null : source.getFlags().get(name);
        forced = Boolean.TRUE.equals(flag);
        suppressed = Boolean.FALSE.equals(flag);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isForced() {
        return forced;
    }

    @Override
    public boolean isSuppressed() {
        return suppressed;
    }
}
