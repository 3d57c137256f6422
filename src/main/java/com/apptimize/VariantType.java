/*
 * An immutable holder of one key string that identifies a variant kind.
 */
package com.apptimize;

/**
 * The kind of a variant that SyncManager.sendVariant tells the dashboard, by its key.
 */
class VariantType {
    private final String key;

    VariantType(String key) {
        this.key = key;
    }

    String getKey() {
        return key;
    }
}
