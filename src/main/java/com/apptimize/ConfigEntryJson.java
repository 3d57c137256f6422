/*
 * Serializes a ConfigEntry's variants, identifier and label into itself at construction,
 * converting the variants with ExperimentBundle.toJsonArray.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * The JSON form of a ConfigEntry, under the keys that ConfigEntry.fromJson reads.
 */
class ConfigEntryJson extends JSONObject {
    ConfigEntryJson(ConfigEntry entry) {
        put(ConfigEntry.STRINGS[1], ExperimentBundle.toJsonArray(entry.variants));
        put(ConfigEntry.STRINGS[0], entry.identifier);
        put(ConfigEntry.STRINGS[2], entry.label);
    }
}
