/*
 * Holds one Syncable that is replaced as a whole. Both accessors lock the instance, so a reader
 * sees either the old value or the new one.
 */
package com.apptimize;

/**
 * The experiment package that was last downloaded for this app, kept for the current user.
 */
class ExperimentStore {
    private Syncable experiments;

    synchronized Syncable getExperiments() {
        return experiments;
    }

    synchronized void setExperiments(Syncable downloaded) {
        experiments = downloaded;
    }
}
