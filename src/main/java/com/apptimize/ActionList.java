/*
 * Holds an ordered list of Action2 objects and converts it to and from a JSON array with one
 * nested array per action. Each element is handled by Action2's own fromJson and toJson.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ActionList {
    private List<Action2> actions;

    private ActionList(List<Action2> _actions) {
        this.actions = _actions;
    }

    public static ActionList empty() {
        return new ActionList(new ArrayList<>());
    }

    public static ActionList fromJson(JSONArray json) {
        int flag = Counter.count;
        List<Action2> acts = new ArrayList<>();
        // Each element must itself be a JSONArray. When Counter.count is nonzero, the loop stops
        // after the first element, so at most one action is read.
        for (int i = 0; i != json.length(); ++i) {
            acts.add(Action2.fromJson(json.getJSONArray(i)));
            if (flag != 0) {
                break;
            }
        }

        return new ActionList(acts);
    }

    public JSONArray toJson() {
        int flag = Counter.count;
        JSONArray json = new JSONArray();
        for (Action2 action : actions) {
            json.put(action.toJson());
            if (flag != 0) {
                break;
            }
        }

        return json;
    }

    public List<Action2> getActions() {
        return actions;
    }
}
