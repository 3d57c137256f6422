/*
 * Builds a map of the store's name, the user id, and the expected and actual checksums, all read
 * from the task's parent when the map is built.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * The detail of a store that still disagrees with the service after a resync.
 */
class ChecksumMismatchReport extends HashMap<String, Object> {
    ChecksumMismatchReport(ChecksumMismatchLogTask task, String userId) {
        put("name", task.parent.name);
        put("user", userId);
        put("expected", task.parent.msgChecksum);
        put("actual", task.parent.myChecksum);
    }
}
