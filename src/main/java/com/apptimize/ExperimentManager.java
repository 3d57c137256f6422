package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExperimentManager {
    static final String LOG_TAG;
    private static final String[] STRINGS;

    static {
        // Every entry is XOR-decoded with the repeating key 9, 39, 7, 39, 5.
        String[] decoded = new String[72];
        for (int index = 0; index < decoded.length; index++) {
            char[] chars = "".toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 9;
                        break;
                    case 1:
                        key = 39;
                        break;
                    case 2:
                        key = 7;
                        break;
                    case 3:
                        key = 39;
                        break;
                    default:
                        key = 5;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
        LOG_TAG = ExperimentManager.class.getSimpleName();
    }

    private final ConfigStore persistence;
    private final ExperimentStore experimentStore;
    private final EventQueue eventTracker;
    private final SessionHistory sessionHistory;
    private final ConfigSyncer experimentState;
    private final VariableStore configManager;
    private final AttributeStore attributeStore;
    private final FeatureFlagStore featureFlagStore;
    private final TagStore tagStore;
    private final Context context;
    private final Dispatcher dispatcher;
    final boolean isDebugMode;
    private final boolean useLegacyHook;
    private final EventTracker enrollmentTracker;
    private final Resolver dataStore;
    private final String appKey;

    private String userId;

    final TimingSource syncClient;

    private SdkContext sdkContext;
    private DeviceInfo deviceInfo;

    private Apptimize.OnExperimentRunListener experimentRunListener;
    private Apptimize.OnTestRunListener testRunListener;
    private Apptimize.OnTestEnrollmentChangedListener enrollmentListener;

    private RemotePublisher reflectionHook;

    private int pendingCount = 0;
    volatile boolean stopped = false;

    List<Refreshable> changeListeners = new CopyOnWriteArrayList<>();
    private List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();
    private List<EventObserver> eventObservers = new CopyOnWriteArrayList<>();

    // Variant ids already processed since the last refresh:
    private final Set<Long> processedIds = new HashSet<>();
    private final Set<Long> forcedIds;

    // Optional methods looked up by reflection:
    private Method reportMethod = null;
    private Method participatedTestsMethod = null;

    public ExperimentManager(
        final ConfigStore persistence,
        final EventQueue eventTracker,
        final SessionHistory sessionHistory,
        final VariableStore configManager,
        final AttributeStore attributeStore,
        final FeatureFlagStore featureFlagStore,
        final TagStore tagStore,
        final EventTracker enrollmentTracker,
        final Apptimize.OnExperimentRunListener experimentRunListener,
        final Apptimize.OnTestRunListener testRunListener,
        final Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
        final List<Apptimize.OnExperimentsProcessedListener> initialProcessedListeners,
        final Resolver dataStore,
        final String deviceKey,
        final String appKey,
        final String userId,
        final Map<String, Object> attributes,
        final Map<String, Object> customAttributes,
        final Bootstrap persistedBootstrap,
        final Bootstrap defaultBootstrap,
        final ValueSource resolver,
        final TimingSource syncClient,
        final Context context,
        final SdkContext chain,
        final DeviceInfo deviceInfo,
        final boolean isDebugMode,
        final boolean useLegacyHook
    ) {
        this.experimentStore = chain.getExperimentStore();
        this.persistence = persistence;
        this.eventTracker = eventTracker;
        this.sessionHistory = sessionHistory;
        this.configManager = configManager;
        this.attributeStore = attributeStore;
        this.featureFlagStore = featureFlagStore;
        this.tagStore = tagStore;
        this.enrollmentTracker = enrollmentTracker;
        this.dataStore = dataStore;
        this.appKey = appKey;
        this.userId = userId;
        this.syncClient = syncClient;
        this.context = context;
        this.sdkContext = chain;
        this.experimentRunListener = experimentRunListener;

        if (initialProcessedListeners != null) {
            this.processedListeners.addAll(initialProcessedListeners);
        }

        this.testRunListener = testRunListener;
        this.enrollmentListener = enrollmentListener;
        this.isDebugMode = isDebugMode;
        this.deviceInfo = deviceInfo;
        this.useLegacyHook = useLegacyHook;

        this.dispatcher = new Dispatcher(BackgroundExecutors.WORKER);

        loadReflectionMethods();

        try {
            this.reflectionHook = new HookBuilder(this)
                    .addMethod(STRINGS[11],
                            ExperimentManager.class.getDeclaredMethod("", Integer.class))
                    .build(chain.getWorker());
        } catch (NoSuchMethodException ex) {
            SdkLogger.errorWithCause(LOG_TAG, STRINGS[9], ex);
        }

        tagStore.setListener(new TagListener(this));

        List providers = new ArrayList<>();
        providers.add(new DeviceInfoProvider(deviceInfo));
        providers.add(tagStore.getValueProvider());
        providers.add(resolver);

        this.experimentState = new ConfigSyncer(
                persistence, persistedBootstrap,
                defaultBootstrap, providers, this, deviceInfo,
                featureFlagStore,
                appKey, userId, deviceKey, chain,
                tagStore.getTagState());
        this.syncClient.attach(this);
        this.experimentState.setListener(new ConfigListener(this));

        // restore auxiliary metadata
        final ConfigState initialState = persistence.load();
        if (initialState != null) {
            this.forcedIds = initialState.getForcedIds();
            SdkLogger.info(LOG_TAG, STRINGS[10] + this.forcedIds.toString());
        } else {
            this.forcedIds = new HashSet<>();
        }

        applyOverrides(attributes, customAttributes);
    }

    private void unenrollCustomerUserIdChanged(ExperimentSnapshot experiments) {
        List<Variant> userUnenrolledVariants = experiments.getExperimentsByIds(experiments.getEnrolledIds());
        for (Variant variant : userUnenrolledVariants) {
            notifyEnrollmentChanged(variant, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
        }
    }

    private void diffExperiments(ExperimentSnapshot oldManager, ExperimentSnapshot newManager) {
        UnenrollmentNotifier notifier = new UnenrollmentNotifier(this);
        ExperimentSnapshot.notifyUnenrollments(oldManager, newManager, notifier);
    }

    private synchronized void applyOverrides(Map<String, Object> attribs, Map<String, Object> customAttribs) {
        applyOverridesAndRefresh(attribs, customAttribs, new ApplyCallback(this));
    }

    private synchronized void applyOverridesAndRefresh(Map<String, Object> attribs, Map<String, Object> customAttribs, final Counter counter) {
        boolean isHandlingConfigUpdate = false;

        if (attributeStore.update(Attribute.USER, attribs) || attributeStore.update(Attribute.CUSTOM, customAttribs)) {
            isHandlingConfigUpdate = true;
        }

        final boolean isHandlingServerDrivenUpdate = isHandlingConfigUpdate;

        final VariableState currentConfig = configManager.getState();

        experimentState.process(
                currentConfig, forcedIds, buildUserState(),
                new ResultsCompletionTask(this, isHandlingServerDrivenUpdate, currentConfig, counter));
    }

    private synchronized void refreshExperiments(boolean isHandlingServerDrivenUpdate, VariableState currentConfig) {
        SdkLogger.debug(LOG_TAG, STRINGS[22]);

        // Get newest experiment data:
        ExperimentSnapshot currentExperiments = getCurrentExperiments();

        if (currentExperiments != null) {
            enrollmentTracker.trackSnapshot(currentExperiments);
        }

        if (isHandlingServerDrivenUpdate) {
            List activeMetricIds = new LinkedList<>();
            for (final Long forcedId : getForcedIds()) {
                activeMetricIds.add(buildTestRecord(forcedId));
            }

            eventTracker.updateMetrics(getForcedIds(), activeMetricIds);
        }

        // Sync experiments if configuration has changed.
        if (currentConfig.getVersion() > configManager.getLastUpdate() || eventTracker.hasPending()){
            syncClient.requestSync();
        }
    }

    synchronized void recordEvent(Experiment enrolledExperiment, String metricId, String userId, boolean eventHasDataOrIsFlagged) {
        if (stopped) {
            return;
        }

        experimentState.recordEvent(enrolledExperiment, metricId, userId, eventHasDataOrIsFlagged, configManager.getState(), forcedIds, buildUserState());
    }

    void recordEventAsync(Experiment experiment, String metricId, String requestBody, boolean isMetricFlaggedOrHasMetadata) {
        dispatcher.dispatch(new FetchRequestTask(this, experiment, metricId, requestBody, isMetricFlaggedOrHasMetadata));
    }

    public synchronized void recordEventWithoutFlag(Experiment currentExperiment, String metricId, String userId) {
        if (stopped) {
            return;
        }

        experimentState.recordEventWithoutFlag(currentExperiment, metricId, userId, configManager.getState(), forcedIds, buildUserState());
    }

    public synchronized void recordConversion(Experiment experiment) {
        if (stopped) {
            return;
        }

        experimentState.recordConversion(experiment);
    }

    public synchronized void flushEvents() {
        if (stopped) {
            return;
        }
        experimentState.flush();
    }

    private synchronized void finishRefresh(boolean isHandlingServerDrivenUpdate, VariableState oldState) {
        processedIds.clear();

        List activeMetricIds = new LinkedList<>();
        for (final Long forcedId : getForcedIds()) {
            activeMetricIds.add(buildTestRecord(forcedId));
        }

        if (isHandlingServerDrivenUpdate) {
            eventTracker.resetMetrics(-1, getForcedIds(), activeMetricIds);
        } else {
            final int desiredSyncInterval = getExperimentConfig().getSource().getSyncInterval();
            eventTracker.resetMetrics(desiredSyncInterval, getForcedIds(), activeMetricIds);
        }

        enrollmentTracker.trackSnapshot(getCurrentExperiments());

        configManager.applyState(oldState.getResponse(), oldState.getCodeBlockIds());

        // Check for updated attributes and send metrics if needed.
        Map<String, Object> customUserAttrs = null;
        try {
            customUserAttrs = dataStore.resolve();
        } catch (RuntimeException e) {
            SdkLogger.warnWithCause(LOG_TAG, STRINGS[8], e);
            customUserAttrs = new HashMap<>();
        }
        if (attributeStore.update(Attribute.RESOLVED, customUserAttrs)) {
            eventTracker.updateMetrics(getForcedIds(), activeMetricIds);
        }

        syncClient.scheduleSync();

        scheduleNotifyProcessed();
        notifyProcessedListeners();
    }

    final synchronized void scheduleNotifyProcessed() {
        BackgroundExecutors.NOTIFIER.submit(new ScheduleTask(this));
    }

    final void notifyProcessedListeners() {
        LinkedList<Apptimize.OnExperimentsProcessedListener> listeners;
        synchronized (this) {
            listeners = new LinkedList<>(processedListeners);
        }
        AppEnvironment.runOnMainThread(new ExperimentsProcessedNotifier(this, listeners));
    }

    private void notifyEnrollmentChanged(final Variant variant, final Apptimize.UnenrollmentReason updateEnrollmentState) {
        Apptimize.OnTestEnrollmentChangedListener listenerCopy;
        synchronized (this) {
            listenerCopy = enrollmentListener;
        }

        if (listenerCopy != null) {
            final ApptimizeTestInfo testInfo = buildTestInfo(variant);
            AppEnvironment.runOnMainThread(new TestUnenrolledNotifier(this, listenerCopy, testInfo, updateEnrollmentState));
        }
    }

    private void notifyEnrollmentAdded(final Variant variant) {
        Apptimize.OnTestEnrollmentChangedListener listenerCopy;
        synchronized (this) {
            listenerCopy = enrollmentListener;
        }

        if (listenerCopy != null) {
            final ApptimizeTestInfo testInfo = buildTestInfo(variant);
            AppEnvironment.runOnMainThread(new TestEnrolledNotifier(this, listenerCopy, testInfo));
        }
    }

    final synchronized UserState buildUserState() {
        int desiredSyncInterval = 0;
        if (getExperimentConfig() != null) {
            desiredSyncInterval = getExperimentConfig().getSource().getSyncInterval();
        }

        return new UserState(dataStore, getAttributes(), getUserData(), getFeatureFlags(), getSessionHistory(),
                getTestTags(), deviceInfo.getDeviceId(), desiredSyncInterval);
    }

    public void addForcedId(Long metricId) {
        if (stopped) {
            return;
        }

        forcedIds.add(metricId);
        applyOverrides(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        scheduleFlush();
    }

    public void removeForcedId(Long metricId) {
        if (stopped) {
            return;
        }

        forcedIds.remove(metricId);
        applyOverrides(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        scheduleFlush();
    }

    public void clearForcedIds() {
        if (stopped) {
            return;
        }

        forcedIds.clear();
        applyOverrides(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        scheduleFlush();
    }

    public synchronized void addChangeListener(final Refreshable changeListener) {
        changeListeners.add(changeListener);
    }

    public synchronized void addEventObserver(final EventObserver eventObserver) {
        eventObservers.add(eventObserver);
    }

    public synchronized void scheduleFlush() {
        if (stopped) {
            return;
        }

        ConfigState persistedState = persistence.load();
        if (persistedState == null) {
            SdkLogger.verbose(LOG_TAG, STRINGS[61]);
            return;
        }

        ConfigState updatedState = persistedState.withForcedIds(forcedIds);
        persistence.save(updatedState);
    }

    public synchronized void saveExperimentsForUser() {

        if (stopped) {
            return;
        }

        ConfigState persistedState = persistence.load();
        if (persistedState == null) {
            SdkLogger.verbose(LOG_TAG, STRINGS[62]);
            return;
        }

        ConfigState updatedState = persistedState.withExperiments(experimentStore.getExperiments());
        persistence.save(updatedState);
    }

    public synchronized Long getLastUpdateTime() {
        ConfigState persistedState = persistence.load();
        if (persistedState != null) {
            return persistedState.getLastUpdateTime();
        } else {
            return null;
        }
    }

    private void adjustPendingCount(final Integer delta) {
        SdkLogger.trace(LOG_TAG, STRINGS[65] + delta);

        if (!sdkContext.getWorker().isCurrentThread()) {
            // Off the worker thread the adjustment is handed to the hook instead.
            reflectionHook.call(STRINGS[66], delta);
            return;
        }

        pendingCount += delta;
        SdkLogger.trace(LOG_TAG, STRINGS[64] + pendingCount);

        if (pendingCount == 0) {
            synchronized (ExperimentManager.this) {
                experimentState.resumePending();
            }
        }
    }

    public void attachJob(final LifecycleObserver lifecycleTracker) {
        lifecycleTracker.addListener(new ActivityLifecycleListener(this));
    }

    public void addTrackingEvents(List<AttributeSet> incomingEvents) {
        if (stopped) {
            return;
        }
        eventTracker.addTrackingEvents(incomingEvents);
    }

    public void sendTrackingEvents(List<AttributeSet> incomingEvents) {
        if (stopped) {
            return;
        }

        eventTracker.queueTrackingEvents(incomingEvents);
    }

    /**
     * Gets the variable value for this app instance
     * @param variableName name of variable to get
     * @return value of variable
     */
    public ExperimentValue getVariable(String variableName) {
        if (stopped) {
            return null;
        }

        Long enrolledVariantId = null;
        try {
            synchronized (this) {
                final ExperimentSnapshot snapshot = getCurrentExperiments();
                if (snapshot == null) {
                    return null;
                }

                enrolledVariantId = snapshot.getVariantIds().get(variableName);
                ExperimentValue variant = snapshot.getVariantsByKey().get(variableName);
                if (variant != null) {
                    return variant;
                }

                variant = snapshot.getVariantsByName().get(variableName);
                if (variant != null) {
                    if (variant instanceof TestSpec) {
                        SdkLogger.warn(LOG_TAG, STRINGS[70] + MessageUtils.quote(variableName) + STRINGS[69]);
                    } else {
                        SdkLogger.warn(LOG_TAG, STRINGS[68] + MessageUtils.quote(variableName) + STRINGS[67]);
                    }
                }
                return variant;
            }
        } finally {
            if (enrolledVariantId != null) {
                notifyExperimentEnded(enrolledVariantId);
            }
        }
    }

    private void notifyExperimentEnded(long enrolledVariantId) {
        for (final EventObserver observer : eventObservers) {
            observer.onVariableAccessed(enrolledVariantId);
        }
    }

    private void notifyEventObservers(String metricId, EventType eventType, Map<String, Object> metricData) {
        for (final EventObserver observer : eventObservers) {
            observer.onEvent(metricId, eventType, metricData);
        }
    }

    private void logEnrollment(Long enrolledVariantId, boolean notifyEndedImpression) {
        Variant runVariant = null;

        Apptimize.OnExperimentRunListener experimentRunListenerCopy;
        Apptimize.OnTestRunListener testRunListenerCopy;
        synchronized (this) {
            final ExperimentSnapshot snapshot = getCurrentExperiments();
            if (snapshot == null) {
                return;
            }

            experimentRunListenerCopy = experimentRunListener;
            testRunListenerCopy = testRunListener;

            final ConfigSource config = snapshot.getConfig().getSource();
            if (config instanceof Experiment) {
                runVariant = ((Experiment)config).findVariant(enrolledVariantId);
                if (notifyEndedImpression) {
                    notifyParticipation(runVariant);
                }
            }
        }

        if (runVariant == null) {
            return;
        }

        DebugLog.print(STRINGS[14] + notifyEndedImpression +
                STRINGS[15] + (experimentRunListenerCopy != null ? STRINGS[16] : STRINGS[13]) + " " + runVariant.getId() + "" + runVariant.getTestName() + "" + runVariant.getVariantName());

        if (experimentRunListenerCopy != null) {
            AppEnvironment.runOnMainThread(new ExperimentRunNotifyTask(this, experimentRunListenerCopy, runVariant, notifyEndedImpression));
        }

        if (testRunListenerCopy != null) {
            ApptimizeTestInfo testInfo = buildTestInfo(runVariant);
            AppEnvironment.runOnMainThread(new TestRunNotifyTask(this, testRunListenerCopy, testInfo, notifyEndedImpression));
        }
    }

    public synchronized void activateTest(final String variableName) {
        if (stopped) {
            return;
        }

        ExperimentSnapshot snapshot = getCurrentExperiments();
        if (snapshot == null) {
            return;
        }

        Long enrolledVariantId = snapshot.getVariantIds().get(variableName);
        if (enrolledVariantId == null) {
            return;
        }

        Variant variant = findTest(enrolledVariantId);
        if (variant == null) {
            return;
        }

        if (snapshot.getVariantsByKey().containsKey(variableName)) {
            boolean isActive = enrollmentTracker.isParticipating(enrolledVariantId, variant.getExpectedRange());
            logEnrollment(enrolledVariantId, isActive);

            if (!processedIds.add(enrolledVariantId)) {
                return;
            }

            if (DebugLog.listener != null) {
                DebugLog.print(STRINGS[63] + enrolledVariantId + "" + variant.getTestName() + "" + variant.getVariantName());
            }

            configManager.markProcessed(enrolledVariantId);
            eventTracker.add(buildTestRecord(enrolledVariantId));

            persistTestState(enrolledVariantId);

            syncClient.scheduleSync();
        }
    }

    private Variant findTest(long enrolledVariantId) {
        ConfigState state = experimentState.getConfigState();
        if (state == null) {
            state = getCurrentExperiments().getConfig();
            if (state == null) {
                return null;
            }
        }

        ConfigSource config = state.getSource();
        if (!(config instanceof Experiment)) {
            return null;
        }

        return ((Experiment) config).findVariant(enrolledVariantId);
    }

    private SampleRecord buildTestRecord(long enrolledVariantId) {
        final Variant variant = findTest(enrolledVariantId);
        if (variant == null) {
            return new SampleRecord(enrolledVariantId, -1L, -1L);
        }

        return new SampleRecord(variant.getId(), variant.getVariationKey(), variant.getExpectedRange());
    }

    private void persistTestState(long enrolledVariantId) {
        final Variant variant = findTest(enrolledVariantId);
        if (variant == null) {
            return;
        }

        if (variant.getExpectedRange() != -1) {
            String privateVariantKey = "" + enrolledVariantId + "" + variant.getVariationKey();
            String publicVariantKey = "" + variant.getTestId() + "" + variant.getVariationKey();

            if (attributeStore.get(Attribute.PARTICIPATION, privateVariantKey) == null
                    || attributeStore.get(Attribute.PARTICIPATION, publicVariantKey) == null) {
                SdkLogger.detail(LOG_TAG, STRINGS[43] + privateVariantKey + STRINGS[44] + publicVariantKey + STRINGS[42] + String.valueOf(variant.getExpectedRange()));
                String key;
                key = privateVariantKey;
                setAttribute(Attribute.PARTICIPATION, key, new Integer(variant.getExpectedRange()));
                key = publicVariantKey;
                setAttribute(Attribute.PARTICIPATION, key, new Integer(variant.getExpectedRange()));
            } else {
                SdkLogger.detail(LOG_TAG, STRINGS[41]);
            }
        }
    }

    public void removeTest(final long enrolledVariantId) {
        if (stopped) {
            LogWriter.write(STRINGS[18] + enrolledVariantId);
            return;
        }

        LogWriter.write(STRINGS[17] + enrolledVariantId);

        synchronized (this) {
            if (!processedIds.add(enrolledVariantId)) {
                // skip -- already processed
                LogWriter.writeWithValue(STRINGS[21], enrolledVariantId);
                if (getForcedIds().contains(enrolledVariantId)) {
                    LogWriter.writeWithValue(STRINGS[19], enrolledVariantId);
                    logEnrollment(enrolledVariantId, false);
                }
                return;
            }
        }

        try {
            synchronized (this) {
                configManager.markProcessed(enrolledVariantId);

                if (getForcedIds().contains(enrolledVariantId)) {
                    // Update our recorded metrics.
                    LogWriter.writeWithValue(STRINGS[20], enrolledVariantId);

                    eventTracker.add(buildTestRecord(enrolledVariantId));

                    Variant variant = findTest(enrolledVariantId);
                    boolean isActive = false;
                    if (variant != null) {
                        isActive = enrollmentTracker.isParticipating(enrolledVariantId, variant.getExpectedRange());
                    }

                    logEnrollment(enrolledVariantId, isActive);
                    persistTestState(enrolledVariantId);
                }

                syncClient.scheduleSync();
            }
        } finally {
            notifyExperimentEnded(enrolledVariantId);
        }
    }


    public void trackValue(String valueName, double value) {
        if (stopped) {
            return;
        }

        synchronized (this) {
            configManager.setDoubleValue(valueName, value);

            Map<String, Object> metricData = new HashMap<>();
            metricData.put(STRINGS[12], value);

            eventTracker.trackEvent(valueName, EventType.NAMED, metricData);
            notifyEventObservers(valueName, EventType.NAMED, metricData);
            syncClient.scheduleSync();
        }
    }

    public void trackEventByName(String eventName){
        if (stopped) {
            return;
        }

        synchronized (this) {
            configManager.setDoubleValue(eventName, 1.0);

            Map<String, Object> metricData = new HashMap<>();

            eventTracker.trackEvent(eventName, EventType.NAMED, metricData);
            notifyEventObservers(eventName, EventType.NAMED, metricData);
            syncClient.scheduleSync();
        }
    }

    public void trackEventWithData(String eventName, EventType eventType, Map<String, Object> metricData) {
        if (stopped) {
            return;
        }

        if (DebugLog.listener != null) {
            String nameForLogging = STRINGS[31] + eventType + STRINGS[29] + (eventName == null ? STRINGS[30] : eventName) + "";
            DebugLog.print(nameForLogging);
        }
        if (eventName == null) {
            throw new NullPointerException(STRINGS[32]);
        }

        notifyEventObservers(eventName, eventType, metricData);

        synchronized (this) {
            if (eventType != EventType.LIFECYCLE && eventType != EventType.SYSTEM) {
                configManager.setDoubleValue(eventType.getV3Prefix() + buildEventKey(eventName, eventType, metricData), 1.0);
            }

            eventTracker.trackEvent(eventName, eventType, metricData);
            syncClient.scheduleSync();
        }
    }

    private static String buildEventKey(String eventName, EventType eventType, Map<String, Object> metricData) {
        // Only these event types build their key from the metric data.
        if (eventType != EventType.TRANSACTION
                && eventType != EventType.PURCHASE) {
            return eventName;
        }

        String key = "";

        if (metricData.containsKey(STRINGS[45])) {
            key += metricData.get(STRINGS[49]);
        }
        if (STRINGS[59].equals(metricData.get(STRINGS[60]))) {
            if (metricData.containsKey(STRINGS[46])) {
                if (key.length() > 0){
                    key += STRINGS[52];
                }
                key += metricData.get(STRINGS[55]);
            }
        } else if (STRINGS[57].equals(metricData.get(STRINGS[53]))
                && metricData.containsKey(STRINGS[58])){
            if (key.length() > 0){
                key += STRINGS[47];
            }
            key += metricData.get(STRINGS[54]);
        }

        if (metricData.containsKey(STRINGS[48])) {
            if (key.length() > 0){
                key += STRINGS[51] + metricData.get(STRINGS[56]) + "";
            } else {
                key += metricData.get(STRINGS[50]);
            }
        }

        return key;
    }

    public void trackUserEvent(String eventName, Map<String, Object> userEventData) {
        if (stopped) {
            return;
        }

        synchronized (this) {
            eventTracker.trackUserEvent(eventName, userEventData);
            syncClient.scheduleSync();
        }
    }

    public void trackTestEvent(String eventName) {
        if (stopped) {
            return;
        }

        Map<String, Object> metricData = new HashMap<>();

        notifyEventObservers(eventName, EventType.NAMED, metricData);

        synchronized (this) {
            configManager.setDoubleValue(eventName, 1.0);

            eventTracker.trackEvent(eventName, EventType.NAMED, metricData);
            syncClient.scheduleSync();
        }
    }

    public void trackNumericValue(String eventName, double numericValue) {
        if (stopped) {
            return;
        }

        synchronized (this) {
            configManager.addDoubleValue(eventName, numericValue);
            Map<String, Object> metricData = new HashMap<>();
            metricData.put(STRINGS[33], numericValue);

            eventTracker.trackEvent(eventName, EventType.NAMED, metricData);
            notifyEventObservers(eventName, EventType.NAMED, metricData);
            syncClient.scheduleSync();
        }
    }

    /**
     * Fetches experiment data from the server.
     */
    public void refreshExperimentsFromServer() {

        if (stopped) {
            return;
        }

        ConfigState currentState;
        VariableState currentVariables;
        Map<String, Object> currentAttributes;
        Map<String, Object> currentCustomAttributes;
        long previousUpdateTime;
        List metricIds;
        List expectedServers;

        synchronized (this) {
            currentState = experimentState.getConfigState();
            if (currentState == null) {
                SdkLogger.notice(LOG_TAG, STRINGS[34]);
                return;
            }

            currentVariables = configManager.getState();
            currentAttributes = attributeStore.getAttributeMap();
            currentCustomAttributes = attributeStore.getAll();
            previousUpdateTime = configManager.getLastUpdate();
            metricIds = eventTracker.getPending();

            expectedServers = currentState.getSource().getServers();
            if (expectedServers == null || expectedServers.size() == 0) {
                SdkLogger.notice(LOG_TAG, STRINGS[35]);
                return;
            }
        }

        HttpURLConnection response = syncClient.fetch(expectedServers, currentState, currentVariables, currentAttributes,
                currentCustomAttributes, previousUpdateTime, metricIds, getCurrentExperiments());

        if (response != null) {
            configManager.markSynced(currentVariables);
            eventTracker.handleResponse(metricIds, response);
        }
    }

    /**
     * Puts the experiment manager in a stopped state after which it will
     * refuse to handle any public requests. This is once -- we never unstop.
     */
    public synchronized void stop() {
        stopped = true;
        eventTracker.stop();
        configManager.stop();

        syncClient.stop();
    }

    public synchronized List<ExperimentBundle> getActiveExperiments() {
        if (stopped) {
            return new ArrayList<>();
        }

        ExperimentSnapshot snapshot = experimentState.getSnapshot();
        if (snapshot == null) {
            return new ArrayList<>();
        }

        return snapshot.getEntries();
    }

    public synchronized ConfigState getExperimentConfig() {
        return experimentState.getConfigState();
    }

    public synchronized void applyAttributeMapTo(Map<String, Object> attributeMap) {
        applyAttributeMap(Attribute.USER, attributeMap);
    }

    public synchronized void setAttribute(Attribute attributeType, String key, Object value) {
        final AttributeSetter setter = new AttributeSetter(this, key, value);
        applyAttributeMap(attributeType, setter);
    }

    public synchronized void applyAttributeMap(Attribute attributeType, Map<String, Object> attributeMap) {
        if (stopped) {
            return;
        }

        boolean attributesUpdated = attributeStore.update(attributeType, attributeMap);
        if (attributesUpdated && attributeType != Attribute.PARTICIPATION) {
            refreshAfterAttributeChange(STRINGS[36]);
        }
    }

    public synchronized void clearAttribute(Attribute attributeType) {
        clearAttributes(Arrays.asList(attributeType));
    }

    public synchronized void clearAttributes(List<Attribute> attributeTypes) {
        if (stopped) {
            return;
        }

        for (Attribute attributeType : attributeTypes) {
            attributeStore.clear(attributeType);
        }

        refreshAfterAttributeChange(STRINGS[71]);
    }

    private synchronized void refreshAfterAttributeChange(String message) {
        ConfigState oldSnapshot = experimentState.getConfigState();
        if (oldSnapshot != null && oldSnapshot.getSource() instanceof Experiment) {
            applyOverridesAndRefresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(),
                    new ConfigUpdateCallback(this, message));
        }
    }

    private synchronized void loadReflectionMethods() {
        try {
            Class<?> internalClass = Class.forName(STRINGS[4]);

            reportMethod = internalClass.getDeclaredMethod(
                    STRINGS[5],
                    String.class,
                    Map.class);
            participatedTestsMethod = internalClass.getDeclaredMethod(
                    STRINGS[0],
                    String.class,
                    String[].class);

            SdkLogger.info(LOG_TAG, STRINGS[3]);
        } catch (ClassNotFoundException ex) {
            SdkLogger.info(LOG_TAG, STRINGS[2]);
        } catch (NoSuchMethodException ex) {
            SdkLogger.error(LOG_TAG, STRINGS[1]);
        }
    }

    public synchronized void notifyParticipation(final Variant activeVariant) {
        if (reportMethod == null || participatedTestsMethod == null || !useLegacyHook) {
            return;
        }

        try {
            String target = STRINGS[23];
            String testName = activeVariant.getTestName();
            String variationName = activeVariant.getVariantName();

            Map<String, Object> metadata = new HashMap<>();
            metadata.put(STRINGS[25], activeVariant.getTestName());
            metadata.put(STRINGS[28], activeVariant.getVariantName());
            metadata.put(STRINGS[27], testName + "" + variationName);

            reportMethod.invoke(null, target, metadata);

            // Collect all tests the user has participated in
            Map<String, ApptimizeTestInfo> tests = getTestInfos();
            List<String> allParticipatedTests = new ArrayList<>();
            for (String testKey : tests.keySet()) {
                ApptimizeTestInfo test = (ApptimizeTestInfo) tests.get(testKey);
                if (test.userHasParticipated()) {
                    allParticipatedTests.add(test.getTestName() + "" + test.getEnrolledVariantName());
                }
            }
            participatedTestsMethod.invoke(null, target, allParticipatedTests.toArray(new String[allParticipatedTests.size()]));
        } catch (IllegalAccessException ex) {
            SdkLogger.error(LOG_TAG, STRINGS[26]);
        } catch (InvocationTargetException ex) {
            SdkLogger.error(LOG_TAG, STRINGS[24]);
        }

    }

    private ApptimizeTestInfo buildTestInfo(Variant variant) {
        Date activationTime = null;
        Date deactivationTime = null;

        if (variant.getStartTime() != null) {
            activationTime = new Date(variant.getStartTime());
        }

        Map<Long, Long> endTimes = enrollmentTracker.getEndTimes();
        if (endTimes.containsKey(variant.getId())) {
            deactivationTime = new Date(endTimes.get(variant.getId()));
        }

        String privateVariationKey = "" + variant.getId() + "" + variant.getVariationKey();
        Integer lifetimeParticipations = (Integer) attributeStore.get(Attribute.PARTICIPATION, privateVariationKey);
        if (lifetimeParticipations == null){
            lifetimeParticipations = 0;
        }

        return new ApptimizeTestInfo(
                variant.getTestName(),
                variant.getTestId(),
                variant.getTestType(),
                variant.getVariantName(),
                variant.getId(),
                activationTime,
                deactivationTime,
                enrollmentTracker.hasParticipated(variant.getId()),
                variant.getVariationKey(),
                variant.getExpectedRange(),
                lifetimeParticipations,
                getUserId(),
                getAppKey());
    }

    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {

        Map<String, ApptimizeTestInfo> testNameTestInfoMap = new HashMap<>();
        ConfigState state = experimentState.getConfigState();
        if (state == null) {
            return Collections.unmodifiableMap(testNameTestInfoMap);
        }
        ConfigSource config = state.getSource();

        if (!(config instanceof Experiment)) {
            return Collections.unmodifiableMap(testNameTestInfoMap);
        }

        Experiment experimentsPackage = (Experiment) config;

        for (Long testId : getForcedIds()) {

            final Variant variant = experimentsPackage.findVariant(testId);
            if (variant == null) {
                SdkLogger.error(LOG_TAG, STRINGS[7] + testId + STRINGS[6]);
                continue;
            }

            ApptimizeTestInfo testInfo = buildTestInfo(variant);
            testNameTestInfoMap.put(variant.getTestName(), testInfo);
        }

        return Collections.unmodifiableMap(testNameTestInfoMap);
    }

    public synchronized Map<Long, Map<String, Object>> getEnrollmentData() {
        Map<Long, Map<String, Object>> testInfos = new HashMap<>();
        ConfigState state = experimentState.getConfigState();
        if (state == null) {
            return Collections.unmodifiableMap(testInfos);
        }
        ConfigSource config = state.getSource();

        if (!(config instanceof Experiment)) {
            return Collections.unmodifiableMap(testInfos);
        }

        Experiment experimentsPackage = (Experiment) config;

        for (Variant test : experimentsPackage.getAllVariants()) {
            Map<String, Object> testInfo = new HashMap<>();

            testInfo.put(STRINGS[37], test.getId());
            testInfo.put(STRINGS[40], test.getVariantName());
            testInfo.put(STRINGS[39], test.getTestId());
            testInfo.put(STRINGS[38], test.getTestName());

            testInfos.put(test.getId(), Collections.unmodifiableMap(testInfo));
        }
        return Collections.unmodifiableMap(testInfos);
    }

    public synchronized void setUserId(String newUserId) {

        if (!IdentityProvider.isSame(userId, newUserId)) {
            ExperimentSnapshot oldManager = experimentState.getSnapshot();

            unenrollCustomerUserIdChanged(oldManager);

            userId = newUserId;
            eventTracker.setUserId(newUserId);
            experimentState.setUserId(newUserId);
            clearAttributes(Arrays.asList(new Attribute[]{Attribute.USER, Attribute.SESSION, Attribute.IDENTITY,
                Attribute.PROFILE, Attribute.HISTORY}));

            diffExperiments(null, experimentState.getSnapshot());
        }
    }

    public String getUserId() {
        return this.userId;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public synchronized void setExperimentRunListener(Apptimize.OnExperimentRunListener testRunListener) {
        this.experimentRunListener = testRunListener;
    }

    public synchronized void setTestRunListener(Apptimize.OnTestRunListener testRunListener) {
        this.testRunListener = testRunListener;
    }

    public synchronized void setEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        this.enrollmentListener = listener;
    }

    public synchronized void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.add(listener);
    }

    public synchronized void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.remove(listener);
    }

    final synchronized Set<Long> getForcedIds() {
        return experimentState.getForcedIds();
    }

    public synchronized Resolver getDataStore() {
        return dataStore;
    }

    public synchronized ExperimentSnapshot getCurrentExperiments() {
        return experimentState.getSnapshot();
    }

    public synchronized Map<String, Object> getAttributes() {
        return Collections.unmodifiableMap(attributeStore.getAll());
    }

    public synchronized Map<String, Object> getUserData() {
        return attributeStore.getUserData();
    }

    public synchronized Map<String, Object> getPropertiesByType(final AttributeScope scope) {
        return attributeStore.getForScope(scope);
    }

    public synchronized Map<String, Object> getAttributesByKey(final Attribute type) {
        return attributeStore.getByType(type);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(featureFlagStore.getFlags());
    }

    public synchronized Map<String, Set<String>> getTestTags() {
        return Collections.unmodifiableMap(tagStore.getTags());
    }

    public synchronized List<Map<String,Object>> getSessionHistory() {
        return Collections.unmodifiableList(sessionHistory.getEntries());
    }

    public static Map<String, Object> getStoredAttributes(AttributeStore attributeDataStore, Attribute type) {
        return attributeDataStore.getByType(type);
    }
}
