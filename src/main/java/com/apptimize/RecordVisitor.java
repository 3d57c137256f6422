/*
 * Adds nothing to CollectVisitor except fixing the collector to an EventRecorder.
 */
package com.apptimize;

/**
 * Walks the experiment tree for an EventRecorder, which gathers the records' values.
 */
class RecordVisitor extends CollectVisitor {
    RecordVisitor(EventRecorder recorder) {
        super(recorder);
    }
}
