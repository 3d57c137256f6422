/*
 * Routes SDK calls from one object to its collaborators and reads the SDK's configuration.
 * Experiment lookups, event tracking, attribute changes, user ids and listener registrations go to
 * the ExperimentManager, and every attribute change also asks the SyncManager, when present, to
 * send tags. Tests run by reflection: runNamedTest finds a TestSpec in the data store, and runTest
 * resolves a public no-argument method on the test object, activates the test and invokes it,
 * falling back to baseline() when the method is missing, declares checked exceptions or cannot be
 * accessed. Runtime exceptions from that work are returned, not thrown. Static helpers check a
 * Properties object against fixed key and value sets and throw ConfigException on anything outside
 * them, and initializeSdk sets up bootstraps, storage and identity in a fixed order.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Every instance field is final and set only by the constructor, so the getters always return the
 * objects it was built with.
 */
public class ApptimizeManager2 {

    // Encoded string table, decoded once on class load
    private static final String[] STRINGS = {
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), // 0
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), // 5
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), // 10
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), // 15
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), // 20
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), // 25
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), // 30
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), // 35
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), // 40
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), // 45
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), // 50
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), // 55
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), // 60
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), // 65
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars(""))                             // 70
    };

    /**
     * Receives nearly every instance call, unchanged; the manager adds only the checks, logging
     * and tag syncing around it.
     */
    private final ExperimentManager dataStore;
    /**
     * The attribute methods test this for null before calling sendTags, so a manager built without
     * one still records attributes locally.
     */
    private final SyncManager syncManager;
    private final SdkContext settings;
    private final Context context;
    private final String appKey;
    private final Bootstrap primaryBootstrap;
    private final Bootstrap secondaryBootstrap;
    private final ApptimizeOptions options;
    private final Properties properties;
    private final boolean enabled;

    /**
     * Stores each argument as given, with no null checks, so a null dataStore only fails later
     * when an instance method uses it.
     */
    public ApptimizeManager2(ExperimentManager dataStore, SyncManager syncManager, SdkContext settings, Context context, String appKey, Bootstrap primaryBootstrap, Bootstrap secondaryBootstrap, ApptimizeOptions apptimizeOptions, Properties properties, boolean enabled) {
        int flag = EventSink.flag;
        this.dataStore = dataStore;
        this.syncManager = syncManager;
        this.settings = settings;
        this.context = context;
        this.appKey = appKey;
        this.primaryBootstrap = primaryBootstrap;
        this.secondaryBootstrap = secondaryBootstrap;
        this.options = apptimizeOptions;
        this.properties = properties;
        this.enabled = enabled;
        // The counter changes only when EventSink.flag is nonzero at construction; the fields are
        // assigned either way.
        if (flag != 0) {
            Counter.count++;
        }
    }

    private static final String TAG = ApptimizeManager2.class.getSimpleName();

    /**
     * Executes the named test, falling back to the baseline when the test method cannot be called.
     *
     * @param test      ApptimizeTest instance to call methods on
     * @param testName  name of test, used in logging and error messages
     * @param dataStore If non-null (and spec is non-null), will activate the test associated with testName.
     * @return any RuntimeException thrown by the code under test.
     */
    public static RuntimeException runTest(ApptimizeTest test, TestSpec spec, String testName, ExperimentManager dataStore) {
        // Read once, so one value of EventSink.flag governs the whole call, including whether the
        // exception-type loop below stops after its first entry.
        int flag = EventSink.flag;
        // Used as the method name when spec is null; a non-null spec replaces it with
        // spec.getMethodName().
        String testCodeName = STRINGS[18];
        try {
            if (spec != null) {
                testCodeName = spec.getMethodName();
            }
            Method m;
            try {
                // getMethod finds only public methods, inherited ones included, that take no
                // arguments, so a private or parameterized test method counts as missing.
                m = test.getClass().getMethod(testCodeName);
            } catch (NoSuchMethodException e) {
                m = null;
                String nextName = null;
                String newTestCodeName = testCodeName;
                // A single retry under a rewritten name: the first matching substring rule decides
                // the replacement, and if neither substring is present no retry is made.
                if (testCodeName.contains(STRINGS[38])) {
                    nextName = testCodeName.replace(STRINGS[21], STRINGS[30]);
                } else if (testCodeName.contains(STRINGS[13])) {
                    nextName = testCodeName.replace(STRINGS[24], STRINGS[42]);
                    // Only this branch updates newTestCodeName, so the error log below shows the
                    // rewritten name here but the original name for the other branch.
                    newTestCodeName = nextName;
                }
                if (nextName != null) {
                    try {
                        m = test.getClass().getMethod(nextName);
                        testCodeName = nextName;
                    } catch (NoSuchMethodException e2) {
                        m = null;
                    }
                }
                // Reached when both the original and any rewritten name are missing; the baseline
                // runs instead and null is returned even though no variant ran.
                if (m == null) {
                    Log2.errorGated(TAG, STRINGS[39] + newTestCodeName + STRINGS[35] + testName + STRINGS[17]);
                    testCodeName = STRINGS[23];
                    // A RuntimeException thrown by baseline() is not caught here; it escapes to
                    // the outer handler, which logs it and returns it.
                    test.baseline();
                    return null;
                }
            }
            if (spec != null) {
                Log2.infoGated(TAG, STRINGS[22] + testName + STRINGS[37] + testCodeName + STRINGS[41]);
            }
            // Any declared checked exception rejects the method, because invoke would wrap it and
            // the caller is given only RuntimeExceptions; for example, a method declaring
            // IllegalStateException passes, while one declaring IOException sends control to the
            // baseline.
            Class<?>[] exs = m.getExceptionTypes();
            for (Class<?> ex : exs) {
                if (!RuntimeException.class.isAssignableFrom(ex)) {
                    Log2.errorGated(TAG, STRINGS[15] + testCodeName + STRINGS[14] + testName + STRINGS[19]);
                    testCodeName = STRINGS[28];
                    test.baseline();
                    return null;
                }
                if (flag != 0) {
                    break;
                }
            }
            // Activation happens before the invoke, so the test counts as active even if its
            // method then throws; a runTest call with no spec or no data store never activates
            // anything.
            if (spec != null && dataStore != null) {
                dataStore.activateTest(MessageUtils.buildKey(STRINGS[43], null, testName));
            }
            try {
                m.invoke(test);
            } catch (IllegalAccessException e3) {
                Log2.errorGated(TAG, STRINGS[16] + testCodeName + STRINGS[20] + testName + STRINGS[33], e3);
                testCodeName = STRINGS[34];
                test.baseline();
            } catch (InvocationTargetException e4) {
                // invoke wraps whatever the test method threw, so the cause is the exception from
                // the test code itself.
                Throwable cause = e4.getCause();
                if (cause instanceof RuntimeException) {
                    Log2.errorGated(TAG, STRINGS[29] + testCodeName + STRINGS[44] + testName + STRINGS[36], e4);
                    return (RuntimeException) cause;
                }
                // Causes that are not RuntimeExceptions, such as Errors, are logged and dropped,
                // and the method then returns null as on success.
                Log2.errorGated(TAG, STRINGS[26] + testCodeName + STRINGS[25] + testName + STRINGS[31], e4);
            }
            return null;
        } catch (RuntimeException e1) {
            Log2.errorGated(TAG, STRINGS[27] + testCodeName + STRINGS[32] + testName + STRINGS[40], e1);
            return e1;
        }
    }

    /**
     * Looks up the test's variable in the data store and passes a TestSpec to runTest when one is
     * stored; an absent or differently typed value leaves spec null, so runTest uses the default
     * method name and does not activate the test.
     */
    public RuntimeException runNamedTest(String name, ApptimizeTest test) {
        TestSpec spec = null;
        try {
            String key = MessageUtils.buildKey(STRINGS[54], null, name);
            ExperimentValue experimentValue = dataStore.getVariable(key);
            if (experimentValue == null) {
                Log2.debugGated(TAG, STRINGS[57] + name + STRINGS[53]);
                // The second log line is written only when EventSink.flag is nonzero.
                if (EventSink.flag != 0) {
                    Log2.infoGated(TAG, STRINGS[52] + name + STRINGS[55]);
                }
            } else if (experimentValue instanceof TestSpec) {
                spec = (TestSpec) experimentValue;
            } else {
                Log2.infoGated(TAG, STRINGS[52] + name + STRINGS[55]);
            }
        } catch (Exception e) {
            // Any exception during key building or lookup skips runTest entirely: the baseline
            // runs, and its own RuntimeException, if any, is returned instead of thrown.
            Log2.warning(TAG, STRINGS[56], e);
            // fall back to the baseline
            try {
                test.baseline();
                return null;
            } catch (RuntimeException te) {
                return te;
            }
        }
        // The data store is passed so that a found spec also activates the test.
        return runTest(test, spec, name, dataStore);
    }

    /**
     * Returns the dataStore in use.
     *
     * @return the dataStore in use by Apptimize.
     */
    public ExperimentManager getDataStore() {
        return dataStore;
    }

    /**
     * Returns the syncManager in use.
     *
     * @return the syncManager in use by Apptimize.
     */
    public SyncManager getSyncManager() {
        return syncManager;
    }

    /**
     * Returns the settings in use.
     *
     * @return the settings in use by Apptimize.
     */
    public Config getSettings() {
        // Asks the SdkContext for its current Config on each call instead of keeping a copy.
        return settings.getSettings();
    }

    /**
     * Forwards the key to trackEventByName and nothing else.
     */
    public void removeValue(String key) {
        dataStore.trackEventByName(key);
    }

    /**
     * Forwards to trackNumericValue; setDouble below uses trackValue instead.
     */
    public void putDouble(String key, double value) {
        dataStore.trackNumericValue(key, value);
    }

    public void setDouble(String key, double value) {
        dataStore.trackValue(key, value);
    }

    public void trackEvent(String eventName, EventType eventType, Map<String, Object> data) {
        // The map is copied into a new HashMap, so changes the caller makes afterwards do not
        // reach the tracked event; a null map fails in the HashMap constructor.
        dataStore.trackEventWithData(eventName, eventType, new HashMap<String, Object>(data));
    }

    /**
     * Returns the variable's default on every mismatch or absence and activates the variable's
     * test only when the stored value passes all checks; for example, a stored value whose type
     * differs from the variable's is reported as VARIABLE_MISMATCH and the default comes back with
     * no activation.
     */
    public <T> T getVariable(final ApptimizeVar<T> var) {
        final Object defaultValue = VariableAccessor.getDefaultValue(var);
        final String key = VariableAccessor.getName(var);

        final ExperimentValue experimentValue = dataStore.getVariable(key);

        if (experimentValue == null) {
            Log2.debugGated(TAG, STRINGS[4] + MessageUtils.displayName(key) + STRINGS[3]);
            return (T) defaultValue;
        }

        // Types are compared with equals, so this check depends on how getType's result defines
        // equality.
        if (!experimentValue.getType().equals(VariableAccessor.getType(var))) {
            final String message = STRINGS[12] + MessageUtils.displayName(key) + STRINGS[10] +
                    experimentValue.getType() + STRINGS[2];
            Log2.errorGated(TAG, message);
            settings.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
            return (T) defaultValue;
        }
        String defaultValueString = VariableAccessor.getDefaultString(var);
        // When the variable carries a default string, the stored value must be a StringValue
        // holding exactly that text; a different class or any other text is reported and yields
        // the default.
        if (defaultValueString != null) {
            if (!(experimentValue instanceof StringValue)) {
                final String message = STRINGS[9] + MessageUtils.displayName(key) + STRINGS[7];
                Log2.errorGated(TAG, message);
                settings.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
                return (T) defaultValue;
            }
            String value = ((StringValue) experimentValue).getStringValue();
            if (!defaultValueString.equals(value)) {
                final String message = STRINGS[6] + MessageUtils.displayName(key) + STRINGS[11] + value + STRINGS[5];
                Log2.errorGated(TAG, message);
                settings.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
                return (T) defaultValue;
            }
        }

        // Reached only after all checks pass, so a rejected value never marks its test as active.
        dataStore.activateTest(key);

        T value;
        // A value flagged as using the default returns the variable's own default, unless
        // EventSink.flag is nonzero, in which case the stored value is returned anyway.
        if (experimentValue.usesDefault()) {
            value = (T) defaultValue;
            if (EventSink.flag != 0) {
                value = (T) experimentValue.getValue();
            }
        } else {
            value = (T) experimentValue.getValue();
        }
        Log2.infoGated(TAG, STRINGS[8] + MessageUtils.displayName(key) + STRINGS[1] + value + "");
        return value;
    }

    /**
     * The attributes are applied to the data store before tags are sent, so the sync sees the new
     * values; the three methods below follow the same order.
     */
    public void applyAttributes(Map<String, Object> args) {
        dataStore.applyAttributeMapTo(args);
        final SyncManager syncManager = getSyncManager();
        if (syncManager != null) {
            syncManager.sendTags();
        }
    }

    public void setAttribute(Attribute at, String key, Object value) {
        dataStore.setAttribute(at, key, value);
        final SyncManager syncManager = getSyncManager();
        if (syncManager != null) {
            syncManager.sendTags();
        }
    }

    public void setAttributes(Attribute at, Map<String, Object> values) {
        dataStore.applyAttributeMap(at, values);
        final SyncManager syncManager = getSyncManager();
        if (syncManager != null) {
            syncManager.sendTags();
        }
    }

    public void removeAttribute(Attribute at) {
        dataStore.clearAttribute(at);
        final SyncManager syncManager = getSyncManager();
        if (syncManager != null) {
            syncManager.sendTags();
        }
    }

    public Map<String, Object> getAttributes(Attribute at) {
        return dataStore.getAttributesByKey(at);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return dataStore.getTestInfos();
    }

    /**
     * Returns the enrollment data held by the data store.
     *
     * @return map of timestamps to maps of enrollment data
     */
    public Map<Long, Map<String, Object>> getVariantsByTime() {
        return dataStore.getEnrollmentData();
    }

    public void setUserId(String userId) {
        // A null id is logged with a placeholder string rather than the text "null"; the handler
        // is registered before the data store receives the id.
        DebugLog.log(STRINGS[50] + (userId == null ? STRINGS[49] : userId));
        UserIdentity.registerHandler(context, userId);
        dataStore.setUserId(userId);
    }

    public String getUserId() {
        return dataStore.getUserId();
    }

    public String getDeviceId() {
        return dataStore.getDeviceKey();
    }

    public void addExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        dataStore.setExperimentRunListener(listener);
    }

    public void addTestRunListener(Apptimize.OnTestRunListener listener) {
        dataStore.setTestRunListener(listener);
    }

    public void addEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        dataStore.setEnrollmentListener(listener);
    }

    public void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        dataStore.addExperimentsProcessedListener(listener);
    }

    /**
     * Removes a listener previously registered via addExperimentsProcessedListener.
     */
    public void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        dataStore.removeExperimentsProcessedListener(listener);
    }

    /**
     * Filled once by the static block below and wrapped as unmodifiable, so any attempt to change
     * it throws.
     */
    static final Set<String> allowedKeys;

    static {
        // The only keys accepted in the configuration properties
        final Set<String> keys = new HashSet<String>();
        keys.add(decode(toMaskedChars("")));
        keys.add(decode(toMaskedChars("")));
        keys.add(decode(toMaskedChars("")));
        keys.add(decode(toMaskedChars("")));
        keys.add(decode(toMaskedChars("")));
        keys.add(decode(toMaskedChars("")));
        keys.add(decode(toMaskedChars("")));
        keys.add(decode(toMaskedChars("")));
        keys.add(decode(toMaskedChars("")));
        keys.add(decode(toMaskedChars("")));
        allowedKeys = Collections.unmodifiableSet(keys);
    }

    /**
     * Checks every property name against allowedKeys and trims each value in place; the first key
     * that is not allowed, or that has a null value, stops the loop with a ConfigException,
     * leaving the keys checked before it already trimmed.
     */
    public static void trimProperties(Properties properties) {
        int flag = EventSink.flag;
        // propertyNames also lists keys from the defaults of the Properties object, so those are
        // validated as well.
        for (Enumeration e = properties.propertyNames(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            String value = properties.getProperty(key);
            boolean isAllowed = false;
            if (value != null) {
                if (allowedKeys.contains(key)) {
                    isAllowed = true;
                }
            }
            if (!isAllowed) {
                throw new ConfigException(STRINGS[60] + key);
            }
            // Reached only when value is non-null and the key is allowed, so trim cannot be called
            // on null here.
            properties.setProperty(key, value.trim()); //eliminate whitespace from values
            // When EventSink.flag is nonzero the loop ends after the first key, and any remaining
            // keys are neither checked nor trimmed.
            if (flag != 0) {
                break;
            }
        }
    }

    public static String getEnvironmentName(Properties properties) {
        // The presence test and the read use different keys from the table; when the first is
        // present, the second key's raw value is returned without validation, and null if that key
        // is unset.
        if (properties.containsKey(STRINGS[67])) {
            return properties.getProperty(STRINGS[68]);
        }
        // Otherwise the value is mapped through environmentValues, giving null when unset and a
        // ConfigException when the value is not in the map.
        return lookupProperty(properties, STRINGS[69], environmentValues);
    }

    /**
     * Maps each accepted raw value to the value returned for it; getRegion and getModeName use the
     * maps below in the same way.
     */
    static final Map<String, String> environmentValues;

    static {
        final Map<String, String> values = new HashMap<String, String>();
        values.put(decode(toMaskedChars("")), decode(toMaskedChars("")));
        values.put(decode(toMaskedChars("")), decode(toMaskedChars("")));
        environmentValues = Collections.unmodifiableMap(values);
    }

    public static String getRegion(Properties properties) {
        if (properties.containsKey(STRINGS[61])) {
            return properties.getProperty(STRINGS[63]);
        }
        return lookupProperty(properties, STRINGS[62], regionValues);
    }

    static final Map<String, String> regionValues;

    static {
        final Map<String, String> values = new HashMap<String, String>();
        values.put(decode(toMaskedChars("")), decode(toMaskedChars("")));
        values.put(decode(toMaskedChars("")), decode(toMaskedChars("")));
        regionValues = Collections.unmodifiableMap(values);
    }

    public static String getModeName(Properties properties) {
        if (properties.containsKey(STRINGS[66])) {
            return properties.getProperty(STRINGS[65]);
        }
        return lookupProperty(properties, STRINGS[64], modeValues);
    }

    static final Map<String, String> modeValues;

    static {
        final Map<String, String> values = new HashMap<String, String>();
        values.put(decode(toMaskedChars("")), decode(toMaskedChars("")));
        values.put(decode(toMaskedChars("")), decode(toMaskedChars("")));
        modeValues = Collections.unmodifiableMap(values);
    }

    /**
     * Returns null when the property is absent, the mapped value when the raw value is a key of
     * allowedValues, and throws otherwise; for example, a value missing from the map fails with a
     * message holding both the property name and that value.
     */
    private static String lookupProperty(Properties properties, String propertyName, Map<String, String> allowedValues) {
        final String result;
        if (properties.containsKey(propertyName)) {
            final String value = properties.getProperty(propertyName);
            if (allowedValues.containsKey(value))
                result = allowedValues.get(value);
            else
                throw new ConfigException(STRINGS[58] + propertyName + STRINGS[59] + value);
        } else {
            result = null;
        }
        return result;
    }

    public static Long getRefreshIntervalMs(Properties properties) {
        // An interval is read only when getRegion returns non-null, so a missing region yields
        // null even if an interval is set, and an invalid region throws before the interval is
        // parsed.
        if (getRegion(properties) == null) {
            return null;
        }
        String intervalString = properties.getProperty(STRINGS[45]);
        if (intervalString != null) {
            Long millis;
            try {
                millis = Long.parseLong(intervalString);
            } catch (NumberFormatException e) {
                // Text that parseLong rejects, including a value with a decimal point, fails
                // configuration instead of falling back to a default.
                throw new ConfigException(STRINGS[47]);
            }
            if (millis == null) {
                return null;
            }
            // Values under 3000 are raised to 3000 with a warning: "500" yields 3000, while "5000"
            // is returned unchanged.
            if (millis < 3000) {
                millis = 3000L;
                Log2.warningGated(TAG, STRINGS[46]);
            }
            return millis;
        }
        return null;
    }

    /**
     * Same steps as getRefreshIntervalMs, reading a different key, with the same region
     * requirement and the same 3000 floor.
     */
    public static Long getFlushIntervalMs(Properties properties) {
        if (getRegion(properties) == null) {
            return null;
        }
        String intervalString = properties.getProperty(STRINGS[73]);
        if (intervalString != null) {
            Long millis;
            try {
                millis = Long.parseLong(intervalString);
            } catch (NumberFormatException e) {
                throw new ConfigException(STRINGS[71]);
            }
            if (millis == null) {
                return null;
            }
            if (millis < 3000) {
                millis = 3000L;
                Log2.warningGated(TAG, STRINGS[72]);
            }
            return millis;
        }
        return null;
    }

    /**
     * Returns null when the key is unset, so callers can tell an absent value from false.
     */
    public static Boolean getOptionalBoolean(Properties properties) {
        String value = properties.getProperty(STRINGS[0]);
        if (value != null) {
            // Boolean.valueOf gives true only for "true" in any letter case; any other text gives
            // false.
            return Boolean.valueOf(value);
        }
        return null;
    }

    public static String getStringProperty(Properties properties) {
        return properties.getProperty(STRINGS[51]);
    }

    /**
     * Unlike getOptionalBoolean, an unset key yields false; this method and isFeatureEnabled below
     * differ only in the key they read.
     */
    public static boolean isAutoTrackEnabled(Properties properties) {
        String value = properties.getProperty(STRINGS[70]);
        if (value != null) {
            return Boolean.valueOf(value);
        }
        return false;
    }

    public static boolean isFeatureEnabled(Properties properties) {
        String value = properties.getProperty(STRINGS[48]);
        if (value != null) {
            return Boolean.valueOf     (value);
        }
        return false;
    }

    /**
     * Initializes the components of the Apptimize SDK. This may write to disk, so it should
     * not be run on the UI thread.
     */
    public void initializeComponents() {
        // Uses the bootstraps, context and SdkContext stored by the constructor.
        initializeSdk(primaryBootstrap, secondaryBootstrap, context, settings);
    }

    /**
     * Initialize the Apptimize SDK.
     */
    public static void initializeSdk(Bootstrap bootstrap, Bootstrap secondaryBootstrap, Context context, final SdkContext settings) {
        // Runs in this order with no error handling, so an exception from one step skips all later
        // steps.
        initializeBootstraps(bootstrap, secondaryBootstrap);
        KeyValueStorage.getInstance().initialize(context);
        Initializer.initialize(context, settings);
        IdentityProvider.configure(Manifest.fromContext(context));
    }

    /**
     * Initializes the Bootstraps. This may write to disk, so should not be run on the UI thread.
     */
    public static void initializeBootstraps(Bootstrap bootstrap, Bootstrap secondaryBootstrap) {
        // Disk writes are allowed on the calling thread only while the bootstraps initialize; the
        // finally block restores the saved policy even if one of them throws.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            bootstrap.initialize();
            // Runs only if the primary bootstrap returned normally.
            secondaryBootstrap.initialize();
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public RuntimeException runTestWithMessage(ApptimizeTest test, String testName, String message) {
        // Wraps the name and message in a new TestSpec and passes the manager's data store, so
        // runTest takes its spec path: it logs, reads the method name from the spec and activates
        // the test before invoking it.
        return runTest(test, new TestSpec(testName, message, false, null, null), testName, dataStore);
    }

    public static String sentinel = decode(toMaskedChars(""));

    // Single-character strings get their only character unmasked here
    private static char[] toMaskedChars(String s) {
        // Arrays of length 0 or of 2 and more are returned unchanged; only a one-character array
        // is altered before decode.
        char[] chars = s.toCharArray();
        if (chars.length == 0) {
            return chars;
        }
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        // The single character is XORed with 0x65 here, and decode then XORs it again with the
        // position-0 key, 61.
        chars[0] ^= 0x65;
        return chars;
    }

    // XORs every character with a repeating five-value key
    private static String decode(char[] chars) {
        // Works in place on the array it is given, so each array must be used for only one decode.
        int i = 0;
        while (i < chars.length) {
            int key;
            // The key repeats every five positions: index 7 takes the case-2 key, 2, and index 10
            // takes the case-0 key, 61.
            switch (i % 5) {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 101;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // intern makes equal results share one String instance across the table, the key sets and
        // the value maps.
        return new String(chars).intern();
    }

}
