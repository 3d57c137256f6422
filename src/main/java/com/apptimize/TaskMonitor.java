/*
 * Receives a task object when the task starts and a bare signal when it finishes.
 */
package com.apptimize;

/**
 * A debug hook told when each activity task starts and finishes (see {@link Config#taskMonitor}).
 */
interface TaskMonitor {
    void onTaskStarted(Object task);

    void onTaskFinished();
}
