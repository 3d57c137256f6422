/*
 * Holds a bundle as two read-only lists, JSON sections and attribute sets, and converts it to and
 * from org.json objects. fromJson takes the sections from SectionParser and the attribute sets
 * from the array under the STRINGS[0] key. writeTo puts the attribute array under the STRINGS[1]
 * key and then lets each section add its own fields to the same object; toJson does this on a
 * fresh JSONObject. The static list helpers apply these steps per bundle or gather all sections.
 * Every loop stops after its first element whenever flowFlag is nonzero.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A bundle of JSON sections and attribute sets.
 */
public class ExperimentBundle implements LogEntry {
    public static int flowFlag;
    public final List<JsonEntity> sections;
    public final List<AttributeSet> entries;
    private static final String[] STRINGS;

    public ExperimentBundle(final List<JsonEntity> sections, final List<AttributeSet> entries) {
        // The lists are wrapped, not copied, so later changes the caller makes to the passed lists
        // stay visible through these fields.
        this.sections = Collections.unmodifiableList(sections);
        this.entries = Collections.unmodifiableList(entries);
    }

    public static ExperimentBundle fromJson(final JSONObject jsonObject) {
        // getJSONArray throws JSONException when the key is missing or its value is not an array,
        // so such an object yields no bundle.
        return new ExperimentBundle(SectionParser.parseSections(jsonObject), AttributeSet.fromJsonArray(jsonObject.getJSONArray(STRINGS[0])));
    }

    public void writeTo(final JSONObject jsonObject) {
        // flowFlag is read once, so a change made during the loop does not affect how many
        // sections are written.
        final int flag = ExperimentBundle.flowFlag;
        jsonObject.put(STRINGS[1], AttributeSet.toJsonArray(this.entries));
        for (final JsonEntity jsonEntity : this.sections) {
            jsonEntity.applyJson(jsonObject);
            if (flag != 0) {
                break;
            }
        }
    }

    public JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        this.writeTo(jsonObject);
        return jsonObject;
    }

    /**
     * An empty array gives an empty list; getJSONObject throws if an element is not an object.
     */
    public static List<ExperimentBundle> fromJsonArray(final JSONArray jsonArray) {
        final int flag = ExperimentBundle.flowFlag;
        final List<ExperimentBundle> list = new ArrayList<>();
        int i = 0;
        while (i < jsonArray.length()) {
            list.add(fromJson(jsonArray.getJSONObject(i)));
            ++i;
            if (flag != 0) {
                break;
            }
        }
        return list;
    }

    public static JSONArray toJsonArray(final List<ExperimentBundle> list) {
        final int flag = ExperimentBundle.flowFlag;
        final JSONArray jsonArray = new JSONArray();
        for (final ExperimentBundle experimentBundle : list) {
            jsonArray.put(experimentBundle.toJson());
            if (flag != 0) {
                break;
            }
        }
        return jsonArray;
    }

    /**
     * Sections are appended in bundle order, so the result of two bundles with two sections each
     * lists the first bundle's two before the second's.
     */
    public static List<JsonEntity> collectSections(final List<ExperimentBundle> list) {
        final int flag = ExperimentBundle.flowFlag;
        final List<JsonEntity> list2 = new ArrayList<>();
        for (final ExperimentBundle experimentBundle : list) {
            list2.addAll(experimentBundle.sections);
            if (flag != 0) {
                break;
            }
        }
        return list2;
    }

    static {
        // Each entry is rebuilt by XOR-ing its characters with the key, cycling through its five
        // values, and then interned.
        final String[] encoded = {"", ""};
        final int[] key = {97, 3, 11, 64, 62};
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            final char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ key[k % 5]);
            }
            STRINGS[n] = new String(chars).intern();
        }
    }
}
