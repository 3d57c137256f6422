/*
 * Holds one record made of experiment info, an audience, a type, an optional timestamp and a list
 * of actions, and converts it to and from JSON. fromJson reads each part from one JSONObject and
 * collects actions from two array fields into a single list. The constructor then stamps the
 * JsonEntity sections of each ActionGroup with the record's timestamp. toJson writes the parts
 * back, leaving out a type equal to a fixed value, a null timestamp and an empty action list. As a
 * tree node, its children are its actions, and its filters come from the experiment info and the
 * audience.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Record implements Reportable, Publishable, Node {

    private ExperimentInfo experimentInfo;
    private Audience audience;
    private String type;
    private Long timestamp;
    /**
     * Stored as passed in rather than copied, so later changes the caller makes to the list show
     * up in getActions.
     */
    private List<? extends Action3> actions;
    private static final String[] strings;


    public Record(ExperimentInfo experimentInfo, Audience audience, String type,
                  Long timestamp, List<? extends Action3> actions) {
        int mode = Counter.count;
        this.experimentInfo = experimentInfo;
        this.audience = audience;
        this.type = type;
        this.timestamp = timestamp;
        this.actions = actions;

        // A null timestamp is handed to applyTimestamp as it is.
        for (Action3 action : actions) {
            if (action instanceof ActionGroup) {
                // Sections are cast to JsonEntity, so a section of any other type throws
                // ClassCastException.
                Iterator iterator = ((ActionGroup) action).getBundle().sections.iterator();
                while (iterator.hasNext()) {
                    ((JsonEntity) iterator.next()).applyTimestamp(timestamp);
                    if (mode != 0) {
                        break;
                    }
                }
            }
            if (mode != 0) {
                break;
            }
        }
    }

    public static Record fromJson(JSONObject recordJson, SdkContext context) {
        ExperimentInfo experimentInfo = ExperimentInfo.fromJson(recordJson, context);
        Audience audience = Audience.fromJson(recordJson, context);

        String type = recordJson.optString(strings[7]);
        // A missing or empty type field falls back to a fixed default, so a record built by
        // fromJson never has a null type.
        if (type == null || "".equals(type)) {
            type = strings[5];
        }

        // -1 marks a missing field, so a stored value of -1 also becomes null, and toJson then
        // leaves the timestamp out.
        Long timestamp = recordJson.optLong(strings[4], -1L);
        if (timestamp==-1L) timestamp = null;

        // Actions from the first array field come first, followed by those from the second, all in
        // one list.
        List<Action3> actions = new ArrayList<Action3>();
        Record.addActions(actions, recordJson, strings[6], context);
        Record.addActions(actions, recordJson, strings[8], context);

        return new Record(experimentInfo, audience, type, timestamp, actions);
    }

    private static void addActions(List<Action3> actions, JSONObject recordJson, String jsonField,
                                   SdkContext context) {
        int mode = Counter.count;
        // optJSONArray gives null when the field is absent or is not an array, and that field is
        // then skipped; an element that is not an object makes getJSONObject throw.
        JSONArray jsonArray = recordJson.optJSONArray(jsonField);
        if (jsonArray != null) {
            for (int i = 0; i != jsonArray.length(); ++i) {
                actions.add(Action3.fromJson(jsonArray.getJSONObject(i), context));
                if (mode != 0) {
                    break;
                }
            }
        }
    }

    public JSONObject toJson() {
        int mode = Counter.count;
        JSONObject recordJson = new JSONObject();

        // Experiment info and audience add their own fields to this same object, and both must be
        // non-null because the constructor does not check them.
        experimentInfo.writeTo(recordJson);
        audience.writeTo(recordJson);
        // A null type would throw here, and fromJson avoids this by substituting the default.
        if (!type.equals(strings[3])) {
            recordJson.put(strings[2], type);
        }
        if (timestamp != null) {
            recordJson.put(strings[0], timestamp.longValue());
        }
        if (!actions.isEmpty()) {
            JSONArray actionsJsonArray = new JSONArray();
            for (Action3 action : actions) {
                actionsJsonArray.put(action.toJson());
                if (mode != 0) {
                    break;
                }
            }
            recordJson.put(strings[1], actionsJsonArray);
        }
        return recordJson;
    }

    // returns a list of Condition objects.
    @Override
    public List<Condition> getAudienceFilters() {
        return experimentInfo.getConditions();
    }

    // returns a list of Condition objects.
    @Override
    public List<Condition> getConditionFilters() {
        return audience.getConditions();
    }

    public List<? extends Action3> getActions() {
        return actions;
    }

    public String getType() {
        return type;
    }

    /**
     * The timestamp serves as the result id, so it is null whenever the record has no timestamp.
     */
    @Override
    public Long getResultId() {
        return timestamp;
    }

    @Override
    public JSONArray getPayload(ConfigSnapshot2 source) {
        // The payload lists the filters that match the source, while describe lists the ones that
        // do not.
        return Condition.toJsonArrayFor(
                Condition.filterMatching(this.getAudienceFilters(), source), source);
    }

    @Override
    public JSONArray describe(ConfigSnapshot2 source) {
        return Condition.toJsonArrayFor(
                Condition.filterNotMatching(this.getAudienceFilters(), source), source);
    }

    @Override
    public boolean accept(Matchable matchable) {
        return matchable.matches(this);
    }

    @Override
    public List<Node> getChildren() {
        // Copies the actions into a new list before wrapping it, so callers get a read-only
        // snapshot that does not follow later changes to the list.
        return Collections.unmodifiableList(new ArrayList(getActions()));
    }

    // decodes the string table
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] data = encoded[index].toCharArray();
            int i = 0;
            while (i < data.length) {
                int n;
                switch (i % 5) {
                    case 0:
                        n = 28;
                        break;
                    case 1:
                        n = 25;
                        break;
                    case 2:
                        n = 115;
                        break;
                    case 3:
                        n = 125;
                        break;
                    default:
                        n = 70;
                        break;
                }
                data[i] = (char) (data[i] ^ n);
                i++;
            }
            decoded[index] = new String(data).intern();
        }
        strings = decoded;
    }
}
