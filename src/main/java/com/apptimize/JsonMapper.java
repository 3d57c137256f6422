/*
 * Provides recursive conversions. The fromJson, toMap and toList methods turn nested JSONObject
 * and JSONArray values into HashMap and ArrayList, mapping JSON null to Java null. The
 * toJsonObject and toJsonArray methods go back, turning Java null into JSONObject.NULL and every
 * map key into its String.valueOf. The isEqual method compares such plain values.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts between org.json values and plain maps and lists, and compares such values.
 */
final class JsonMapper {
    private JsonMapper() {
    }

    /** JSONObject to Map, JSONArray to List, JSON null to null; other values stay. */
    static Object fromJson(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // Strings, numbers and booleans are returned as they are.
        return value == JSONObject.NULL ? null : value;
    }

    static Map<Object, Object> toMap(JSONObject json) {
        // A HashMap does not keep the JSON key order.
        Map<Object, Object> map = new HashMap<Object, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJson(json.opt(key)));
        }
        return map;
    }

    static <T> Map<String, T> toMap(JSONObject json, Class<T> type) {
        return CollectionHelper.castValues(toMap(json), type);
    }

    static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.opt(i)));
        }
        return list;
    }

    static JSONObject toJsonObject(Map<?, ?> map) {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys become strings, so a key 1 and a key "1" land on the same JSON name, and
            // whichever the map yields last wins.
            json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
        }
        return json;
    }

    static JSONArray toJsonArray(Collection<?> list) {
        JSONArray array = new JSONArray();
        for (Object value : list) {
            array.put(toJson(value));
        }
        return array;
    }

    private static Object toJson(Object value) {
        if (value instanceof Map) {
            return toJsonObject((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            return toJsonArray((Collection<?>) value);
        }
        // Java null becomes JSONObject.NULL, so the key or slot is kept in the output rather than
        // dropped.
        return value == null ? JSONObject.NULL : value;
    }

    /** Null-safe equality in which numbers are equal when their values are. */
    static boolean isEqual(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            // Numbers compare by double value. Integer 1 therefore equals Long 1 and Double 1.0,
            // which plain equals would reject.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        // Otherwise equals decides, so a Map and a JSONObject with the same content are unequal.
        return a == null ? b == null : a.equals(b);
    }
}
