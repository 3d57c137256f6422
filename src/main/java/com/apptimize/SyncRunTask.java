/*
 * Adds no behaviour of its own; it builds a PreprocessTask from the listener group, the completion
 * counter and the config item.
 */
package com.apptimize;

/**
 * Lets each value provider prepare for a config item in turn, then runs the completion task.
 */
class SyncRunTask extends PreprocessTask {
    SyncRunTask(ListenerGroup<StateListener> preprocessors, Counter completionCallback, Syncable metaData) {
        super(preprocessors, completionCallback, metaData);
    }
}
