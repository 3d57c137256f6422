/*
 * Holds a code-block experiment value plus the name of the method to run, stored under "method";
 * fromJson and toJson extend ExperimentValue's parse and write with that one key.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A code-block test's value: the name of the method of the app's test to run.
 */
public class TestSpec extends ExperimentValue {
    private final String methodName;

    /**
     * The parameter order differs from the super constructor's, with methodName second and type
     * and value last, so callers must pass arguments in this order.
     */
    public TestSpec(String name, String methodName, boolean usesDefault, String type, Object value) {
        super(name, type, value, usesDefault);
        this.methodName = methodName;
    }

    public static TestSpec fromJson(JSONObject json) throws JSONException {
        ExperimentValue base = ExperimentValue.fromJson(json);
        // getString throws JSONException when "method" is absent, so such an entry fails as a
        // whole.
        return new TestSpec(base.getName(), json.getString("method"), base.usesDefault(), base.getType(), base.getValue());
    }

    public String getMethodName() {
        return methodName;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson().put("method", methodName);
    }
}
