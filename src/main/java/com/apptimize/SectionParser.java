/*
 * Collects into one list every element, under any array-valued key of the object, that
 * ActionJson.isValid accepts, each wrapped as an ActionJson.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads back the JSON sections that a bundle's entities appended to its object.
 */
final class SectionParser {
    private SectionParser() {
    }

    static List<JsonEntity> parseSections(JSONObject json) {
        List<JsonEntity> sections = new ArrayList<JsonEntity>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            JSONArray array = json.optJSONArray(keys.next());
            // Keys whose value is not an array give null and are skipped. Elements that are not
            // objects, or that fail ActionJson.isValid, are dropped.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject section = array.optJSONObject(i);
                if (ActionJson.isValid(section)) {
                    sections.add(new ActionJson(section));
                }
            }
        }
        return sections;
    }
}
