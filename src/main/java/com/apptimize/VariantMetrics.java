/*
 * Accumulates named double metrics for one variant, plus a spent flag that is unset, true or
 * false, and serialises both under values and spent. Mutators and toJson synchronize on the
 * instance, so serialisation never sees a half-applied update. fromJson always builds a new
 * instance rather than merging into one.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The metrics gathered for one variant a user is in, and whether the user took part in it.
 */
public class VariantMetrics {
    private final Map<String, Double> values;
    /**
     * Boxed so null can mean neither markSpent nor markUnspent has been called; toJson then omits
     * the key.
     */
    private Boolean spent;

    private VariantMetrics(Map<String, Double> values, Boolean spent) {
        this.values = values;
        this.spent = spent;
    }

    public static VariantMetrics create() {
        return new VariantMetrics(new HashMap<String, Double>(), null);
    }

    public static VariantMetrics fromJson(JSONObject json) throws JSONException {
        Map<String, Double> values = new HashMap<String, Double>();
        // values is required: a missing key throws JSONException, while an empty object gives no
        // metrics.
        JSONObject valuesJson = json.getJSONObject("values");
        Iterator<String> names = valuesJson.keys();
        while (names.hasNext()) {
            String name = names.next();
            values.put(name, valuesJson.getDouble(name));
        }
        // An absent spent key restores the unset state rather than false.
        return new VariantMetrics(values, json.has("spent") ? json.getBoolean("spent") : null);
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject valuesJson = new JSONObject();
        for (Map.Entry<String, Double> entry : values.entrySet()) {
            valuesJson.put(entry.getKey(), entry.getValue().doubleValue());
        }
        json.put("values", valuesJson);
        if (spent != null) {
            json.put("spent", spent.booleanValue());
        }
        return json;
    }

    public synchronized void markSpent() {
        spent = true;
    }

    public synchronized void markUnspent() {
        spent = false;
    }

    /** Adds value to the named metric. */
    public synchronized void setDouble(String name, double value) {
        Double old = values.get(name);
        // For example, setDouble("x", 2) then setDouble("x", 3.5) leaves x at 5.5, and
        // setDoubleOverride("x", 1) would then reset it to 1.
        values.put(name, old == null ? value : old + value);
    }

    /** Sets the named metric to value. */
    public synchronized void setDoubleOverride(String name, double value) {
        values.put(name, value);
    }
}
