/*
 * The assignIds method replaces the bundles and bumps the counter. The getCurrentId method bumps
 * the counter and returns it, and getStyleVersion reads it without changing it. Once setStyles has
 * been called, getBundles returns those styles instead of the assigned bundles. Every method locks
 * the instance.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Numbers the visual configurations: it holds the bundles in force (those of the running
 * experiments, or the styles that the editor sent last) and gives each change a new id.
 */
class IdGenerator {
    private int lastId;
    private List<ExperimentBundle> bundles = new ArrayList<>();
    /**
     * Null until setStyles runs. After that, getBundles never returns bundles again, since nothing
     * clears this field.
     */
    private List<ExperimentBundle> styles;

    static IdGenerator create() {
        return new IdGenerator();
    }

    synchronized void assignIds(List<ExperimentBundle> entries) {
        bundles = new ArrayList<>(entries);
        // The bump outdates every id handed out earlier. For example, an id of 4 from getCurrentId
        // falls behind a version of 5.
        lastId++;
    }

    /** A new id, for a change that is applied later (the editor's styles). */
    synchronized Integer getCurrentId() {
        return ++lastId;
    }

    /** The newest id given out: styles that carry an older one are outdated. */
    synchronized Integer getStyleVersion() {
        return lastId;
    }

    synchronized void setStyles(List<ExperimentBundle> styles) {
        this.styles = new ArrayList<>(styles);
    }

    synchronized List<ExperimentBundle> getBundles() {
        return styles != null ? styles : bundles;
    }
}
