/*
 * Starts a test SDK, sets two custom attributes and one user attribute, and builds the user's
 * snapshot with one feature flag. It then checks Condition.evaluate's three-way answer: true,
 * false, or null for unknown. value builds a single-value condition with the operator that fits
 * its kind; combined builds one whose value is its child conditions. Each test gets a fresh SDK
 * and stops it afterwards.
 */
package com.apptimize;

import static com.apptimize.ConditionType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** Targeting conditions evaluated against the snapshot that the started SDK builds for its user. */
@RunWith(RobolectricTestRunner.class)
public class ConditionTest {
    private TestSdk sdk;
    private ConfigSnapshot2 user;

    @Before
    public void start() throws Exception {
        sdk = TestSdk.start();
        // plan is stored as lowercase gold, yet the EQUALS check below with "GOLD" is asserted
        // true, so that comparison ignores case.
        sdk.manager.setAttribute(Attribute.CUSTOM, "plan", "gold");
        sdk.manager.setAttribute(Attribute.CUSTOM, "visits", 12);
        // country, a USER attribute, is what VariableProvider reads below; plan, a CUSTOM one, is
        // not visible to it.
        sdk.manager.setAttribute(Attribute.USER, "country", "NZ");
        // ConfigSyncer adds the session's feature flags to the user's snapshot the same way.
        user = sdk.experiments().buildUserState().withFlags(Collections.singletonMap("beta", true));
    }

    @After
    public void stop() throws Exception {
        sdk.stop();
    }

    static Condition value(ValueProvider provider, ConditionType kind, Object value) {
        return new Condition(Condition.operatorFor(kind), provider, kind, value, null);
    }

    static Condition combined(ConditionType kind, Condition... conditions) {
        // A combined condition has no provider; its value is the list of child conditions.
        return new Condition(ConditionOperator.COMBINED, null, kind, Arrays.asList(conditions), null);
    }

    @Test
    public void conditionsAnswerTrueFalseOrUnknownForTheUser() {
        Condition gold = value(new AttributeProvider("plan"), EQUALS, "GOLD");
        Condition few = value(new AttributeProvider("visits"), LESS_THAN, 10);
        // age was never set, so this condition is unknown.
        Condition unknown = value(new AttributeProvider("age"), GREATER_THAN, 18);
        assertEquals(true, gold.evaluate(user));
        // visits is 12, which is not below 10.
        assertEquals(false, few.evaluate(user));
        assertNull(unknown.evaluate(user));
        // Asserted true against lowercase gold even though the pattern has an uppercase L, so
        // matching also ignores case.
        assertEquals(true, value(new AttributeProvider("plan"), MATCHES, "g.L+d").evaluate(user));
        assertEquals(true, value(new VariableProvider("country"), ANY_EQUALS, Arrays.asList("FR", "NZ")).evaluate(user));
        assertEquals(false, value(new VariableProvider("country"), NONE_EQUAL, Arrays.asList("NZ")).evaluate(user));
        // beta is the flag added by withFlags; a BOOLEAN condition needs no value.
        assertEquals(true, value(new ContextProvider("beta", null), BOOLEAN, null).evaluate(user));
        assertEquals(true, new Condition(ConditionOperator.STRING_VALUE, null, PROPERTY_DOES_NOT_EXIST, "plan", null).evaluate(user));

        // Three-valued logic: AND of true and unknown is unknown, but any false makes AND false.
        // OR with any true is true, while false OR unknown stays unknown.
        assertNull(combined(AND, gold, unknown).evaluate(user));
        assertEquals(false, combined(AND, unknown, few).evaluate(user));
        assertEquals(true, combined(OR, unknown, gold).evaluate(user));
        assertNull(combined(OR, few, unknown).evaluate(user));
        assertEquals(true, combined(NOT, few).evaluate(user));
        // NOT of unknown stays unknown, while RESULT_UNKNOWN turns an unknown child into true.
        assertNull(combined(NOT, unknown).evaluate(user));
        assertEquals(true, combined(RESULT_UNKNOWN, unknown).evaluate(user));
    }

    @Test
    public void aRecordReportsTheConditionsThatMatchAndThoseThatDoNot() {
        // Of the three audience conditions, plan equals gold is met, visits above 20 is not (12),
        // and age is unknown. The payload therefore holds 1 and describe holds 2, so unknown
        // counts as not matching.
        Record record = new Record(new ExperimentInfo(Arrays.asList(
                value(new AttributeProvider("plan"), EQUALS, "gold"),
                value(new AttributeProvider("visits"), GREATER_THAN, 20),
                value(new AttributeProvider("age"), EQUALS, 30))),
                Audience.fromJson(new JSONObject(), null), "", 5L, Collections.<Action3>emptyList());
        assertEquals(1, record.getPayload(user).length());
        assertEquals(2, record.describe(user).length());
    }

    @Test
    public void anUnknownConditionTypeIsNeitherTrueNorFalse() {
        // JSON with only an unrelated x key gives a condition that evaluates to null, and
        // allConditionsMet treats that as not met.
        Condition untyped = Condition.fromJson(new JSONObject().put("x", 1), null);
        assertNull(untyped.evaluate(user));
        assertFalse(ConfigSyncer.allConditionsMet(Collections.singletonList(untyped), user));

        ConditionType kind = Condition.parseKind("NO_SUCH_TYPE");
        assertEquals(UNKNOWN, kind);
        assertNull(value(new AttributeProvider("plan"), kind, "gold").evaluate(user));
        // TYPE_EXISTS and TYPE_DOES_NOT_EXIST answer whether the named kind is known, and
        // NO_SUCH_TYPE is not.
        assertEquals(false, new Condition(ConditionOperator.STRING_VALUE, null, TYPE_EXISTS, "NO_SUCH_TYPE", null).evaluate(user));
        assertEquals(true, new Condition(ConditionOperator.STRING_VALUE, null, TYPE_DOES_NOT_EXIST, "NO_SUCH_TYPE", null).evaluate(user));
    }

    @Test
    public void aProviderWithoutItsValueLeavesTheConditionUnknown() {
        // Each provider lacks its value: plan is not a secondary value, alpha is not a flag, no
        // tags are set, and a null provider has nothing to read.
        assertNull(value(new VariableProvider("plan"), EQUALS, "gold").evaluate(user));
        assertNull(value(new ContextProvider("alpha", null), BOOLEAN, null).evaluate(user));
        assertNull(value(new TemplateKeyProvider("list"), SET_INTERSECTS, Collections.singleton("a")).evaluate(user));
        assertNull(value(null, EQUALS, "gold").evaluate(user));
        // A value of another type than the condition's is not comparable either.
        assertNull(value(new AttributeProvider("plan"), EQUALS, true).evaluate(user));
    }

    @Test
    public void aSnapshotWithOtherTagsIsNotEqual() {
        ConfigSnapshot2 tagged = user.withTags(Collections.singletonMap("list", Collections.singleton("a")));
        // Rebuilding with the same version gives an equal snapshot, while differing tags alone
        // make snapshots unequal.
        assertEquals(tagged, tagged.withVersion(tagged.getVersion()));
        assertNotEquals(user, tagged);
    }

    @Test
    public void stringsAreOrderedOnlyAsVersionsAndNumbersByValue() {
        // plan holds a plain word, not a version, so ordering it is unknown.
        assertNull(value(new AttributeProvider("plan"), GREATER_THAN, "a").evaluate(user));
        // The number 12 equals the string "12.0" because the string is compared by numeric value.
        assertEquals(true, value(new AttributeProvider("visits"), EQUALS, "12.0").evaluate(user));
        // Asserted true although 12 is below 12.00000000001, so numeric comparison here allows a
        // small tolerance.
        assertEquals(true, value(new AttributeProvider("visits"), GREATER_THAN_OR_EQUAL, 12.00000000001).evaluate(user));
    }
}
