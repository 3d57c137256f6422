/*
 * Keeps one value map per attribute kind and hands out copies, so callers change stored sections
 * only through add and remove. add builds a merged copy and swaps it in only when it differs from
 * the stored section. This lets callers learn whether an update changed anything.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Attribute values by kind of attribute.
 */
class EventStore {
    /**
     * EnumMap iterates in the enum's declaration order, which is the order getAll merges in.
     */
    private final Map<Attribute, Map<String, Object>> sections = new EnumMap<Attribute, Map<String, Object>>(Attribute.class);

    /** All values of every kind in one map; a later kind wins a shared key. */
    Map<String, Object> getAll() {
        Map<String, Object> all = new HashMap<String, Object>();
        for (Map<String, Object> section : sections.values()) {
            all.putAll(section);
        }
        return all;
    }

    /** Merges values into a kind, a null value removing its key; true if anything changed. */
    boolean add(Attribute type, Map<String, Object> values) {
        // Works on a copy so the stored section stays untouched until the comparison.
        Map<String, Object> section = new HashMap<String, Object>(getByAttribute(type));
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() == null) {
                section.remove(entry.getKey());
            } else {
                section.put(entry.getKey(), entry.getValue());
            }
        }
        // For example, section {a=1} with values {a=1, b=null} gives {a=1}. That equals the stored
        // section, so add returns false and nothing is replaced.
        if (section.equals(getByAttribute(type))) {
            return false;
        }
        // A kind emptied by removals stays stored as an empty section rather than being dropped.
        sections.put(type, section);
        return true;
    }

    void remove(Attribute type) {
        sections.remove(type);
    }

    Map<String, Object> getByAttribute(Attribute type) {
        Map<String, Object> section = sections.get(type);
        // A missing kind gives an empty map. Either way the caller gets its own copy.
        return section == null ? new HashMap<String, Object>() : new HashMap<String, Object>(section);
    }

    Map<String, Object> getFor(AttributeScope scope) {
        Map<String, Object> values = new HashMap<String, Object>();
        for (Attribute type : scope.getAttributes()) {
            // Kinds later in the scope's list win a shared key.
            values.putAll(getByAttribute(type));
        }
        return values;
    }

    Object getValue(Attribute type, String name) {
        Map<String, Object> section = sections.get(type);
        return section == null ? null : section.get(name);
    }
}
