/*
 * Tests how ExperimentManager evaluates packages handed to recordEventWithoutFlag for the current
 * user. It covers targeting on a user attribute, enrollment and listener calls for each user,
 * forced variants, version order, a preview replacing the live package until fallback, and the
 * attribute store. Before each body, start registers a listener that records strings in heard and
 * sets the user to "alice". pkg builds packages through construct. await polls with idle because
 * listener calls and previews land later.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Evaluation of an Experiment package from the SDK's start: it enters ExperimentManager as a download
 * hands it over, and ConfigSyncer evaluates it for the current user.
 */
@RunWith(RobolectricTestRunner.class)
public class EvaluationTest {
    private TestSdk sdk;
    private ExperimentManager em;
    /**
     * Listener calls come from SDK threads while the test thread reads, hence a copy-on-write
     * list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<String>();

    @Before
    public void start() throws Exception {
        sdk = TestSdk.start();
        em = sdk.experiments();
        em.setEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                // Entries read like "enrolled v1" or "unenrolled v1 OTHER", the exact strings the
                // tests look for.
                heard.add("enrolled " + info.getEnrolledVariantName());
            }

            @Override
            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                heard.add("unenrolled " + info.getEnrolledVariantName() + " " + reason);
            }
        });
        em.setUserId("alice");
    }

    @After
    public void stop() throws Exception {
        sdk.stop();
    }

    @Test
    public void twoUsersGetTheirOwnSnapshotAndListenerCalls() throws Exception {
        // The package targets plan equal to "gold", so alice is in nothing until the attribute is
        // set.
        em.recordEventWithoutFlag(pkg(4, true, 10, 1, 2), "etag", "sum");
        assertEquals(Collections.emptySet(), enrolled());

        em.setAttribute(Attribute.USER, "plan", "gold");
        // Allocation picks one of variants 1 and 2; the test only requires exactly one, and color
        // must then be "c" plus that id.
        long id = only(enrolled());
        assertEquals("c" + id, color());
        await(() -> heard.contains("enrolled v" + id));

        // Bob has no plan attribute, so he is in nothing and color is null, yet "size" still reads
        // the record's default "m" and the listener hears the unenrollment with reason OTHER.
        em.setUserId("bob");
        assertEquals(Collections.emptySet(), enrolled());
        assertNull(em.getVariable("color"));
        assertEquals("m", value("size"));
        await(() -> heard.contains("unenrolled v" + id + " OTHER"));
    }

    @Test
    public void forcedVariantWinsOverAllocationAndTargeting() throws Exception {
        em.setAttribute(Attribute.USER, "plan", "gold");
        em.recordEventWithoutFlag(pkg(4, true, 10, 1, 2), "etag", "sum");
        // The variant ids are 1 and 2, so 3 minus the enrolled id gives the other: 1 gives 2, and
        // 2 gives 1.
        long other = 3 - only(enrolled());

        // Forcing the unallocated variant must override allocation; the assertions expect its
        // color and a null "size" while it is forced.
        em.addForcedId(other);
        assertEquals(Collections.singleton(other), enrolled());
        assertEquals("c" + other, color());
        assertNull(em.getVariable("size"));
        em.setUserId("bob");
        // The forced id must hold for bob too, though he fails the gold targeting.
        assertEquals(Collections.singleton(other), enrolled());
    }

    @Test
    public void newerPackageIsEvaluatedAndOlderIgnored() throws Exception {
        // An older package is ignored only when the newer one was stored by the same app version.
        Application app = RuntimeEnvironment.getApplication();
        // Fixes the app's version name so that every stored package counts as stored by the same
        // app version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        // Version 5 after version 4 gives c3; the later version 3 package, carrying c5, must not
        // replace it.
        em.recordEventWithoutFlag(pkg(4, false, 10, 1), "etag-4", "a");
        em.recordEventWithoutFlag(pkg(5, false, 20, 3), "etag-5", "b");
        assertEquals("c3", color());
        em.recordEventWithoutFlag(pkg(3, false, 30, 5), "etag-3", "c");
        assertEquals("c3", color());
    }

    @Test
    public void previewReplacesLiveUntilFallback() throws Exception {
        em.recordEventWithoutFlag(pkg(4, false, 10, 1), "etag", "a");
        // A package passed to recordConversion acts as a preview: its variant 7 shows once the
        // asynchronous apply is done.
        em.recordConversion(pkg(4, false, 20, 7));
        await(() -> "c7".equals(color()));

        // A newer live package (version 5) must not displace the preview, so color stays c7.
        em.recordEventWithoutFlag(pkg(5, false, 30, 9), "etag-5", "b");
        assertEquals("c7", color());

        // Reads the private field experimentState as a ConfigSyncer; fallbackToLive drops the
        // preview, so the stored version 5 live package's c9 appears.
        Field syncer = ExperimentManager.class.getDeclaredField("experimentState");
        syncer.setAccessible(true);
        ((ConfigSyncer) syncer.get(em)).fallbackToLive();
        await(() -> "c9".equals(color()));
    }

    @Test
    public void attributeStoreMergesRemovesAndClears() {
        // The two maps merge into CUSTOM rather than replacing it, and setting "a" to null removes
        // that key.
        em.applyAttributeMap(Attribute.CUSTOM, Collections.<String, Object>singletonMap("a", 1));
        em.applyAttributeMap(Attribute.CUSTOM, Collections.<String, Object>singletonMap("b", 2));
        em.setAttribute(Attribute.USER, "u", "x");
        em.setAttribute(Attribute.CUSTOM, "a", null);
        assertEquals(Collections.singletonMap("b", 2), em.getAttributesByKey(Attribute.CUSTOM));
        Map<String, Object> all = new HashMap<String, Object>();
        all.put("b", 2);
        all.put("u", "x");
        // getAttributes merges the CUSTOM and USER maps; getPropertiesByType(USER) must return the
        // same merged map.
        assertEquals(all, em.getAttributes());
        assertEquals(all, em.getPropertiesByType(AttributeScope.USER));

        // clearAttribute empties only CUSTOM; the USER value "u" stays.
        em.clearAttribute(Attribute.CUSTOM);
        assertEquals(Collections.singletonMap("u", "x"), em.getAttributes());
    }

    /**
     * A package whose one test has the given variants, each setting "color" to "c" + its id, and
     * whose record gives "size" the default value "m". The package's fromJson can't read its blank
     * keys, so the package and its condition are built with their constructors; the variants read
     * their own JSON.
     */
    private static Experiment pkg(int version, boolean forGold, long testId, long... variantIds) throws Exception {
        // Each variant object carries its id, test id and name, the variant name "v" plus id, and
        // one entry setting color to "c" plus id.
        JSONArray variants = new JSONArray();
        for (long id : variantIds) {
            JSONObject color = new JSONObject().put("name", "color").put("value", "c" + id);
            variants.put(new JSONObject().put("id", id).put("testId", testId).put("testName", "test" + testId)
                    .put("variantName", "v" + id).put("entries", new JSONArray().put(color)));
        }
        Rule rule = Rule.fromJson(new JSONObject().put("variants", variants), Apptimize.c);
        Record defaults = new Record((ExperimentInfo) construct(ExperimentInfo.class, Collections.emptyList()),
                (Audience) construct(Audience.class, Collections.emptyList()), "defaults", null,
                Collections.singletonList(new ExperimentValue("size", "string", "m", false)));
        // For gold the audience holds one Condition testing attribute "plan" EQUALS "gold";
        // otherwise it is empty and every user qualifies.
        List<Object> audience = forGold ? Collections.<Object>singletonList(construct(Condition.class, ConditionOperator.VALUE,
                new AttributeProvider("plan"), ConditionType.EQUALS, "gold", Apptimize.c)) : Collections.emptyList();
        // construct matches on argument count alone, so these eleven arguments must follow the
        // order of Experiment's declared constructor.
        return (Experiment) construct(Experiment.class, version, "package", 100, Collections.emptyList(),
                Collections.singletonList("test" + testId), construct(ExperimentInfo.class, audience),
                construct(Audience.class, Collections.emptyList()), Collections.singletonList(rule),
                Collections.singletonList(defaults), Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Returns a new instance from the first declared constructor whose parameter count equals the
     * number of arguments, whatever their types. If two constructors share that count, the order
     * of getDeclaredConstructors decides, and newInstance then throws on mismatched types. With no
     * match it throws NoSuchMethodException.
     */
    static Object construct(Class<?> type, Object... args) throws Exception {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.getParameterCount() == args.length) {
                constructor.setAccessible(true);
                return constructor.newInstance(args);
            }
        }
        throw new NoSuchMethodException(type.getName());
    }

    private Set<Long> enrolled() {
        return em.getCurrentExperiments().getEnrolledIds();
    }

    private Object color() {
        return value("color");
    }

    private Object value(String name) {
        ExperimentValue value = em.getVariable(name);
        // Returns null when the variable is absent, so tests can assertNull without a null check
        // of their own.
        return value == null ? null : value.getValue();
    }

    private static long only(Set<Long> ids) {
        // The set's text is the failure message, so a failing test shows which ids were enrolled.
        assertEquals(ids.toString(), 1, ids.size());
        return ids.iterator().next();
    }

    /** Waits up to 5 s for what the SDK's worker threads and main-thread posts bring about. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The deadline comes from the wall clock; the condition is tested before each idle, so a
        // condition that is already true returns at once and a timeout fails the assertion.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            TestSdk.idle();
            Thread.sleep(20);
        }
    }
}
