/*
 * Holds a read-only map of attribute values, built either from a JSON object or from a map, and
 * turns it back into JSON. The JSON constructor converts each value through JsonMapper.fromJson
 * and then runs AttributeMaps.normalize on the map; the map constructor only copies. countMatches
 * scores how well another set, backed by view attributes, agrees with every key of this set. The
 * static helpers convert whole lists to and from JSON arrays, keeping their order.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttributeSet implements Serializable {
  /**
   * Wrapped in an unmodifiable view by both constructors, so it cannot change after construction
   * and equals compares it by content.
   */
  private final Map<String, Object> values;

  public AttributeSet(JSONObject source) throws JSONException {
    Map<String, Object> attributes
        = new HashMap<>();
    Iterator<String> keys
        = source.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      // Null keys are skipped rather than stored.
      if (key != null) {
        attributes.put(key, JsonMapper.fromJson(source.get(key)));
      }
    }
    // Normalization runs on the mutable map before it is wrapped; sets built from a map are never
    // normalized.
    AttributeMaps.normalize(attributes);
    values = Collections.unmodifiableMap(attributes);
  }

  public AttributeSet(Map<String, Object> source) {
    // Copying into a new HashMap means later changes to the caller's map do not reach this set.
    values = Collections.unmodifiableMap(new HashMap<String, Object>(source));
  }

  public JSONObject toJson() {
    return new JSONObject(values);
  }

  /**
   * Counts the keys whose values match, taking each value from {@code sub} when it has the key
   * and from {@code viewAttributes} otherwise. Returns -1 on the first mismatch.
   */
  public int countMatches(AttributeSet sub, ViewAttributes viewAttributes) {
    int matches = 0;
    // Every key of this set must match: with this set {a:1, b:2}, sub {a:1} and view attributes
    // giving b as 2, the result is 2; if b were 3, the result is -1. An empty set returns 0.
    for (String key : values.keySet()) {
      Object subValue = sub.values.containsKey(key) ? sub.values.get(key) : viewAttributes.get(key);
      if (JsonMapper.isEqual(values.get(key), subValue)) {
        matches++;
      } else {
        return -1;
      }
    }
    return matches;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof AttributeSet)) {
      return false;
    }
    AttributeSet attributeSet = (AttributeSet) other;
    return values.equals(attributeSet.values);
  }

  public static List<AttributeSet> fromJsonArray(JSONArray array) throws JSONException {
    List<AttributeSet> attributeSets = new ArrayList<>();
    // A non-object element makes getJSONObject throw, so the whole call fails and no partial list
    // is returned.
    for (int i = 0; i < array.length(); i++) {
      attributeSets.add(new AttributeSet(array.getJSONObject(i)));
    }
    return attributeSets;
  }

  public static JSONArray toJsonArray(List<AttributeSet> attributeSets) {
    JSONArray array = new JSONArray();
    for (AttributeSet attributeSet : attributeSets) {
      array.put(attributeSet.toJson());
    }
    return array;
  }
}
