/*
 * Coordinates experiment evaluation, event tracking and syncing around one ConfigSyncer, which is
 * built in the constructor and supplies the current state, snapshot and active variant ids.
 * Attribute and forced-id changes go through applyOverridesAndRefresh, which passes the variables,
 * forced ids and a ConfigSnapshot2 of user state to ConfigSyncer.applyUpdate. refreshExperiments
 * and finishRefresh update the MetricsQueue and schedule syncs on the TimingSource. Nearly every
 * public method returns early once stop has set the volatile flag, and most shared state is
 * guarded by the instance lock. Listener callbacks are read under that lock but posted through
 * UserIdentity.runOnMainThread, and event observers are called from copy-on-write lists.
 */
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
    /**
     * Set to the simple class name at the end of the static block and used as the tag for every
     * Log2 call.
     */
    static final String LOG_TAG;
    /**
     * Holds the 72 decoded entries that are used by index as log text, reflection names and metric
     * keys throughout the class.
     */
    private static final String[] STRINGS;

    static {
        // Every entry is XOR-decoded with the repeating key 9, 39, 7, 39, 5.
        String[] decoded = new String[72];
        // Each of the 72 entries is decoded on its own, so no key position carries over from one
        // entry to the next.
        for (int index = 0; index < decoded.length; index++) {
            char[] chars = "".toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                // The key repeats every five characters; for example, position 7 gives 7 % 5 = 2,
                // which selects key 7.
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
                // The cast back to char keeps each XOR result within 16 bits, and applying the
                // same key twice restores the input character.
                chars[position] = (char) (chars[position] ^ key);
            }
            // Interning lets equal decoded entries share one String instance from the pool.
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
        // Assigned after STRINGS, so both statics are set before any instance can use them.
        LOG_TAG = ExperimentManager.class.getSimpleName();
    }

    /**
     * Source of the persisted PendingEvent; scheduleFlush and saveExperimentsForUser read it,
     * build a modified copy and write that copy back with update.
     */
    private final ExperimentCache persistence;
    private final ExperimentStore experimentStore;
    /**
     * Receives metric records, tracking events and server responses, and is stopped by stop().
     */
    final MetricsQueue eventTracker;
    private final SessionHistory sessionHistory;
    /**
     * Created in the constructor and never replaced; it supplies the current state, the snapshot
     * and the active ids that getForcedIds returns.
     */
    private final ConfigSyncer experimentState;
    private final VariableStore configManager;
    private final EventTracker2 attributeStore;
    private final FeatureFlagStore featureFlagStore;
    final TagStore tagStore;
    private final Context context;
    private final Dispatcher dispatcher;
    final boolean isDebugMode;
    /**
     * notifyParticipation does nothing unless this is true and both reflective methods were found.
     */
    private final boolean useLegacyHook;
    private final EventTracker enrollmentTracker;
    private final Resolver dataStore;
    private final String appKey;
    private final String deviceKey;

    /**
     * Replaced only by setUserId, which also passes the new value to eventTracker and
     * experimentState.
     */
    private String userId;

    final TimingSource syncClient;

    private SdkContext sdkContext;
    private DeviceInfo deviceInfo;

    private Apptimize.OnExperimentRunListener experimentRunListener;
    private Apptimize.OnTestRunListener testRunListener;
    private Apptimize.OnTestEnrollmentChangedListener enrollmentListener;

    /**
     * Built in the constructor; adjustPendingCount forwards each adjustment made off the scheduler
     * thread to it.
     */
    private RemotePublisher reflectionHook;

    /**
     * Changed only on the scheduler's current thread, in adjustPendingCount; when it returns to
     * zero, experimentState.retryIfNeeded is called.
     */
    private int pendingCount = 0;
    /**
     * Volatile so that unsynchronized methods such as trackValue and removeTest see the value set
     * by stop() without taking the lock.
     */
    volatile boolean stopped = false;

    /**
     * Copy-on-write lists let listeners be added while another thread iterates them, so
     * notifyEventObservers loops without holding the lock.
     */
    List<Refreshable> changeListeners = new CopyOnWriteArrayList<>();
    private List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();
    private List<EventObserver> eventObservers = new CopyOnWriteArrayList<>();

    // Variant ids already processed since the last refresh:
    private final Set<Long> processedIds = new HashSet<>();
    /**
     * The manager's own forced-variant set: it is restored from persistence or starts empty, is
     * changed by addForcedId, removeForcedId and clearForcedIds, is written back by scheduleFlush
     * and is passed to experimentState on each update. getForcedIds reads
     * experimentState.getActiveIds() instead, not this set.
     */
    private final Set<Long> forcedIds;

    // Optional methods looked up by reflection:
    private Method reportMethod = null;
    /**
     * Both stay null unless loadReflectionMethods finds the class and both methods;
     * notifyParticipation checks both before using either.
     */
    private Method participatedTestsMethod = null;

    /**
     * Steps run in a fixed order: fields are assigned, the dispatcher and reflection hooks are set
     * up, then ConfigSyncer is built from the providers. forcedIds is restored next, and
     * applyOverrides runs last because it reads forcedIds and experimentState, so both must
     * already be set.
     */
    public ExperimentManager(
        final ExperimentCache persistence,
        final MetricsQueue eventTracker,
        final SessionHistory sessionHistory,
        final VariableStore configManager,
        final EventTracker2 attributeStore,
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
        // The experiment store comes from the SdkContext rather than from a constructor parameter;
        // saveExperimentsForUser reads its experiments.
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
        this.deviceKey = deviceKey;
        this.userId = userId;
        this.syncClient = syncClient;
        this.context = context;
        this.sdkContext = chain;
        this.experimentRunListener = experimentRunListener;

        // A null initial listener list is allowed and leaves processedListeners empty.
        if (initialProcessedListeners != null) {
            this.processedListeners.addAll(initialProcessedListeners);
        }

        this.testRunListener = testRunListener;
        this.enrollmentListener = enrollmentListener;
        this.isDebugMode = isDebugMode;
        this.deviceInfo = deviceInfo;
        this.useLegacyHook = useLegacyHook;

        // recordEventAsync hands its work to this dispatcher, which runs it on the worker executor
        // instead of the caller's thread.
        this.dispatcher = new Dispatcher(BackgroundExecutors.WORKER);

        loadReflectionMethods();

        try {
            // Registers a method of this class under a named entry and builds the hook from the
            // SdkContext config; adjustPendingCount later calls send on this hook.
            this.reflectionHook = new RemoteMethodRegistry(this)
                    .register(STRINGS[11],
                            MethodLookup.find(ExperimentManager.class, "", Integer.class))
                    .build(chain.getConfig());
        } catch (NoSuchMethodException ex) {
            // A lookup failure is logged and construction continues.
            Log2.error(LOG_TAG, STRINGS[9], ex);
        }

        tagStore.setListener(new TagListener(this));

        // The device info, tag values and the given ValueSource are gathered as state providers
        // for ConfigSyncer, in that order.
        List<StateListener> providers = new ArrayList<>();
        providers.add(new DeviceInfoProvider(deviceInfo));
        providers.add(tagStore.getValueProvider());
        providers.add(resolver);

        this.experimentState = new ConfigSyncer(
                persistence, persistedBootstrap,
                defaultBootstrap, providers, this, deviceInfo,
                featureFlagStore,
                appKey, userId, deviceKey, chain,
                tagStore.getTagState());
        // Attached only after experimentState exists, so the sync client is never attached to a
        // manager that has no syncer.
        this.syncClient.attach(this);
        this.experimentState.addListener(new EvaluationListener(this));

        // restore auxiliary metadata
        final PendingEvent initialState = persistence.getCurrent();
        // When a persisted state exists, its forced ids are reused so forced variants carry over;
        // otherwise the set starts empty.
        if (initialState != null) {
            this.forcedIds = initialState.getForcedIds();
            Log2.info(LOG_TAG, STRINGS[10] + this.forcedIds.toString());
        } else {
            this.forcedIds = new HashSet<>();
        }

        // Runs the first evaluation with the constructor's attribute maps, using the forced ids
        // restored just above.
        applyOverrides(attributes, customAttributes);
    }

    /**
     * Reports every variant enrolled in the given snapshot as unenrolled with reason
     * CUSTOMER_USER_ID_CHANGED; setUserId calls this before the user id changes.
     */
    private void unenrollCustomerUserIdChanged(ExperimentSnapshot experiments) {
        List<Variant> userUnenrolledVariants = experiments.getExperimentsByIds(experiments.getEnrolledIds());
        for (Variant variant : userUnenrolledVariants) {
            notifyEnrollmentChanged(variant, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
        }
    }

    /**
     * Leaves the comparison to ExperimentSnapshot.notifyUnenrollments, with an
     * UnenrollmentNotifier bound to this manager receiving the results.
     */
    void diffExperiments(ExperimentSnapshot oldSnapshot, ExperimentSnapshot newSnapshot) {
        UnenrollmentNotifier notifier = new UnenrollmentNotifier(this);
        ExperimentSnapshot.notifyUnenrollments(oldSnapshot, newSnapshot, notifier);
    }

    /**
     * Entry point for a re-evaluation that completes with an ApplyCallback; the forced-id methods
     * call it with two empty maps.
     */
    synchronized void applyOverrides(Map<String, Object> attribs, Map<String, Object> customAttribs) {
        applyOverridesAndRefresh(attribs, customAttribs, new ApplyCallback(this));
    }

    /**
     * storeEvent reports whether each attribute set changed, and the update counts as
     * server-driven when either one did. The variable state is read once and passed both to
     * applyUpdate and to the ResultsCompletionTask, so both see the same state.
     */
    private synchronized void applyOverridesAndRefresh(Map<String, Object> attribs, Map<String, Object> customAttribs, final Counter counter) {
        final boolean userUpdated = attributeStore.storeEvent(Attribute.USER, attribs);
        final boolean customUpdated = attributeStore.storeEvent(Attribute.CUSTOM, customAttribs);

        final boolean isHandlingServerDrivenUpdate = userUpdated || customUpdated;

        final VariableState currentConfig = configManager.getState();

        experimentState.applyUpdate(
                currentConfig, forcedIds, buildUserState(),
                new ResultsCompletionTask(this, isHandlingServerDrivenUpdate, currentConfig, counter));
    }

    /**
     * If a snapshot exists it goes to the enrollment tracker. On a server-driven update the metric
     * records are rebuilt for every active id. A sync is then requested when the config version is
     * ahead of the last synced version or when events are pending; for example, version 5 against
     * a last version of 4 triggers requestSync.
     */
    synchronized void refreshExperiments(boolean isHandlingServerDrivenUpdate, VariableState currentConfig) {
        Log2.debug(LOG_TAG, STRINGS[22]);

        // Get newest experiment data:
        ExperimentSnapshot currentExperiments = getCurrentExperiments();

        if (currentExperiments != null) {
            enrollmentTracker.trackEvent(currentExperiments);
        }

        if (isHandlingServerDrivenUpdate) {
            // One SampleRecord is made per active id; ids with no variant in the config still get
            // a record with -1 placeholders.
            List activeMetricIds = new LinkedList<>();
            for (final Long forcedId : getForcedIds()) {
                activeMetricIds.add(buildTestRecord(forcedId));
            }

            eventTracker.updateMetrics(getForcedIds(), activeMetricIds);
        }

        // Sync experiments if configuration has changed.
        if (currentConfig.getVersion() > configManager.getLastVersion() || eventTracker.hasPending()){
            syncClient.requestSync();
        }
    }

    /**
     * Unlike recordEventWithoutFlag, this passes the force flag through to sendEventInternal
     * together with the current variables, forced ids and user state.
     */
    synchronized void recordEvent(Experiment experiment, String etag, String checksum, boolean force) {
        if (stopped) {
            return;
        }

        experimentState.sendEventInternal(experiment, etag, checksum, force, configManager.getState(), forcedIds, buildUserState());
    }

    /**
     * Returns at once; the FetchRequestTask runs later on the worker executor.
     */
    void recordEventAsync(Experiment experiment, String etag, String checksum, boolean force) {
        dispatcher.dispatch(new FetchRequestTask(this, experiment, etag, checksum, force));
    }

    public synchronized void recordEventWithoutFlag(Experiment experiment, String etag, String checksum) {
        if (stopped) {
            return;
        }

        experimentState.sendEvent(experiment, etag, checksum, configManager.getState(), forcedIds, buildUserState());
    }

    public synchronized void recordConversion(Experiment experiment) {
        if (stopped) {
            return;
        }

        // Forwards the experiment to experimentState.sendState unless the manager is stopped.
        experimentState.sendState(experiment);
    }

    public synchronized void flushEvents() {
        if (stopped) {
            return;
        }
        experimentState.flush();
    }

    /**
     * Clearing processedIds lets activateTest and removeTest record each variant once again after
     * this refresh. Metrics are then reset, enrollment is tracked, resolved attributes are
     * refreshed, a sync is scheduled, and the processed listeners are notified through both the
     * NOTIFIER executor and the main thread.
     */
    synchronized void finishRefresh(boolean isHandlingServerDrivenUpdate, VariableState oldState) {
        processedIds.clear();

        List activeMetricIds = new LinkedList<>();
        for (final Long forcedId : getForcedIds()) {
            activeMetricIds.add(buildTestRecord(forcedId));
        }

        if (isHandlingServerDrivenUpdate) {
            // A server-driven update resets metrics with -1 as the first argument; otherwise the
            // current config item's version is passed.
            eventTracker.resetMetrics(-1, getForcedIds(), activeMetricIds);
        } else {
            final int desiredSyncInterval = getExperimentConfig().getItem().getVersion();
            eventTracker.resetMetrics(desiredSyncInterval, getForcedIds(), activeMetricIds);
        }

        enrollmentTracker.trackEvent(getCurrentExperiments());

        // Restores the variable store from the variants held in the state passed in.
        configManager.updateState(oldState.getVariantsById(), oldState.getVariants());

        // Check for updated attributes and send metrics if needed.
        Map<String, Object> customUserAttrs = null;
        // A RuntimeException from the resolver is logged and replaced by an empty map so the rest
        // of the refresh still runs.
        try {
            customUserAttrs = dataStore.resolve();
        } catch (RuntimeException e) {
            Log2.warning(LOG_TAG, STRINGS[8], e);
            customUserAttrs = new HashMap<>();
        }
        // Metrics are pushed again only when the newly resolved attributes differ from those
        // stored before.
        if (attributeStore.storeEvent(Attribute.RESOLVED, customUserAttrs)) {
            eventTracker.updateMetrics(getForcedIds(), activeMetricIds);
        }

        syncClient.scheduleSync();

        scheduleNotifyProcessed();
        notifyProcessedListeners();
    }

    final synchronized void scheduleNotifyProcessed() {
        BackgroundExecutors.NOTIFIER.submit(new ScheduleTask(this));
    }

    /**
     * The listener list is copied under the lock so that adding or removing a listener afterwards
     * does not change the set notified on the main thread.
     */
    final void notifyProcessedListeners() {
        LinkedList<Apptimize.OnExperimentsProcessedListener> listeners;
        synchronized (this) {
            listeners = new LinkedList<>(processedListeners);
        }
        UserIdentity.runOnMainThread(new ExperimentsProcessedNotifier(this, listeners));
    }

    /**
     * The listener is read under the lock to get a consistent value against setEnrollmentListener.
     * The test info is built and the callback posted to the main thread only when a listener is
     * set.
     */
    void notifyEnrollmentChanged(final Variant variant, final Apptimize.UnenrollmentReason reason) {
        Apptimize.OnTestEnrollmentChangedListener listenerCopy;
        synchronized (this) {
            listenerCopy = enrollmentListener;
        }

        if (listenerCopy != null) {
            final ApptimizeTestInfo testInfo = buildTestInfo(variant);
            UserIdentity.runOnMainThread(new TestUnenrolledNotifier(this, listenerCopy, testInfo, reason));
        }
    }

    /**
     * Same pattern as notifyEnrollmentChanged, but posts a TestEnrolledNotifier without a reason.
     */
    void notifyEnrollmentAdded(final Variant variant) {
        Apptimize.OnTestEnrollmentChangedListener listenerCopy;
        synchronized (this) {
            listenerCopy = enrollmentListener;
        }

        if (listenerCopy != null) {
            final ApptimizeTestInfo testInfo = buildTestInfo(variant);
            UserIdentity.runOnMainThread(new TestEnrolledNotifier(this, listenerCopy, testInfo));
        }
    }

    /**
     * Gathers attributes, user data, flags, session history, tags and device state into one
     * snapshot for evaluation. The last argument is the current config item's version, or 0 when
     * no config has been loaded yet.
     */
    final synchronized ConfigSnapshot2 buildUserState() {
        int desiredSyncInterval = 0;
        if (getExperimentConfig() != null) {
            desiredSyncInterval = getExperimentConfig().getItem().getVersion();
        }

        return new ConfigSnapshot2(dataStore, getAttributes(), getUserData(), getFeatureFlags(), getSessionHistory(),
                getTestTags(), deviceInfo.getState(), desiredSyncInterval);
    }

    /**
     * Adding an id already present leaves the set as it was, but the re-evaluation and persistence
     * still run.
     */
    public synchronized void addForcedId(Long variantId) {
        if (stopped) {
            return;
        }

        forcedIds.add(variantId);
        applyOverrides(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        // Persists the changed forced-id set after re-evaluation has been requested.
        scheduleFlush();
    }

    public synchronized void removeForcedId(Long variantId) {
        if (stopped) {
            return;
        }

        forcedIds.remove(variantId);
        applyOverrides(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        scheduleFlush();
    }

    /**
     * Empties the forced set, re-evaluates with empty attribute maps and persists the empty set.
     */
    public synchronized void clearForcedIds() {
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

    /**
     * Despite the name, the write happens right away, under the lock. With no persisted state yet
     * there is nothing to update, so it only logs and returns.
     */
    public synchronized void scheduleFlush() {
        if (stopped) {
            return;
        }

        PendingEvent persistedState = persistence.getCurrent();
        if (persistedState == null) {
            Log2.verbose(LOG_TAG, STRINGS[61]);
            return;
        }

        PendingEvent updatedState = persistedState.withForcedIds(forcedIds);
        persistence.update(updatedState);
    }

    /**
     * Stores the experiment store's experiments into a copy of the persisted state and writes it
     * back; it does nothing if no state is persisted yet.
     */
    public synchronized void saveExperimentsForUser() {

        if (stopped) {
            return;
        }

        PendingEvent persistedState = persistence.getCurrent();
        if (persistedState == null) {
            Log2.verbose(LOG_TAG, STRINGS[62]);
            return;
        }

        PendingEvent updatedState = persistedState.withExperiments(experimentStore.getExperiments());
        persistence.update(updatedState);
    }

    /**
     * Returns null when nothing has been persisted.
     */
    public synchronized Long getLastUpdateTime() {
        PendingEvent persistedState = persistence.getCurrent();
        if (persistedState != null) {
            return persistedState.getLastUpdateTime();
        } else {
            return null;
        }
    }

    /**
     * A call made on the scheduler thread changes the counter directly, which is why pendingCount
     * needs no lock. Calls from any other thread are forwarded through the hook instead. Example:
     * a count of 1 with delta -1 reaches 0 and triggers retryIfNeeded under the instance lock; a
     * delta of +1 from 0 only logs.
     */
    void adjustPendingCount(final Integer delta) {
        Log2.verbose(LOG_TAG, STRINGS[65] + delta);

        if (!sdkContext.getScheduler().isCurrentThread()) {
            // Off the worker thread the adjustment is handed to the hook instead.
            reflectionHook.send(STRINGS[66], delta);
            return;
        }

        pendingCount += delta;
        Log2.verbose(LOG_TAG, STRINGS[64] + pendingCount);

        if (pendingCount == 0) {
            synchronized (ExperimentManager.this) {
                experimentState.retryIfNeeded();
            }
        }
    }

    /**
     * Registers an ActivityLifecycleListener bound to this manager on the given lifecycle
     * observer.
     */
    public void attachJob(final LifecycleObserver lifecycleTracker) {
        lifecycleTracker.addListener(new ActivityLifecycleListener(this));
    }

    public void addTrackingEvents(List<AttributeSet> incomingEvents) {
        if (stopped) {
            return;
        }
        eventTracker.addTrackingEvents(incomingEvents);
    }

    public void removeTrackingEvents(List<AttributeSet> outgoingEvents) {
        if (stopped) {
            return;
        }
        eventTracker.removeTrackingEvents(outgoingEvents);
    }

    /**
     * Unlike addTrackingEvents, this queues the events through queueTrackingEvents.
     */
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
        // Returns null when stopped or when no snapshot exists.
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

                // The variant id is looked up first so that the finally block can notify observers
                // whichever branch returns.
                enrolledVariantId = snapshot.getVariantIds().get(variableName);
                ExperimentValue variant = snapshot.getVariantsByKey().get(variableName);
                if (variant != null) {
                    return variant;
                }

                // Falls back to a lookup by name and logs one of two warnings depending on whether
                // the match is a TestSpec; the match is still returned.
                variant = snapshot.getVariantsByName().get(variableName);
                if (variant != null) {
                    if (variant instanceof TestSpec) {
                        Log2.warning(LOG_TAG, STRINGS[70] + MessageUtils.quote(variableName) + STRINGS[69]);
                    } else {
                        Log2.warning(LOG_TAG, STRINGS[68] + MessageUtils.quote(variableName) + STRINGS[67]);
                    }
                }
                return variant;
            }
        } finally {
            // The finally block runs after the synchronized block has exited, so observers are
            // called without the lock, and only when an enrolled id was found.
            if (enrolledVariantId != null) {
                notifyExperimentEnded(enrolledVariantId);
            }
        }
    }

    /**
     * Each observer receives onVariableAccessed with the id; the copy-on-write list lets this loop
     * run without the lock.
     */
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

    /**
     * Reads the snapshot and copies the listeners under the lock, resolves the variant from an
     * Experiment config and, if asked, reports participation while still locked. Logging and
     * main-thread callbacks happen after the lock is released. Callers such as activateTest
     * already hold the lock and re-enter it.
     */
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

            final Syncable config = snapshot.getConfig().getItem();
            if (config instanceof Experiment) {
                runVariant = ((Experiment)config).findById(enrolledVariantId);
                if (notifyEndedImpression) {
                    notifyParticipation(runVariant);
                }
            }
        }

        // Nothing is reported when the config is not an Experiment or holds no variant with this
        // id.
        if (runVariant == null) {
            return;
        }

        DebugLog.log(STRINGS[14] + notifyEndedImpression +
                STRINGS[15] + (experimentRunListenerCopy != null ? STRINGS[16] : STRINGS[13]) + " " + runVariant.getId() + "" + runVariant.getTestName() + "" + runVariant.getVariantName());

        if (experimentRunListenerCopy != null) {
            UserIdentity.runOnMainThread(new ExperimentRunNotifyTask(this, experimentRunListenerCopy, runVariant, notifyEndedImpression));
        }

        if (testRunListenerCopy != null) {
            ApptimizeTestInfo testInfo = buildTestInfo(runVariant);
            UserIdentity.runOnMainThread(new TestRunNotifyTask(this, testRunListenerCopy, testInfo, notifyEndedImpression));
        }
    }

    /**
     * Returns quietly when stopped, when there is no snapshot, or when the variable has no
     * enrolled id or variant. Only variables found in variantsByKey are recorded.
     */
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
            // logEnrollment runs on every call, before the duplicate check, so listeners hear of
            // each activation even when nothing new is recorded.
            boolean isActive = enrollmentTracker.checkRange(enrolledVariantId, variant.getExpectedRange());
            logEnrollment(enrolledVariantId, isActive);

            // add returns false on a repeat within the same refresh. For example, two calls for
            // one variable between refreshes notify twice but record one SampleRecord and one
            // participation.
            if (!processedIds.add(enrolledVariantId)) {
                return;
            }

            if (DebugLog.listener != null) {
                DebugLog.log(STRINGS[63] + enrolledVariantId + "" + variant.getTestName() + "" + variant.getVariantName());
            }

            configManager.removeVariable(enrolledVariantId);
            eventTracker.add(buildTestRecord(enrolledVariantId));

            persistTestState(enrolledVariantId);

            syncClient.scheduleSync();
        }
    }

    /**
     * Looks in the syncer's current state first and falls back to the snapshot's config. Returns
     * null when neither is available or the item is not an Experiment.
     */
    private Variant findTest(long enrolledVariantId) {
        PendingEvent state = experimentState.currentState();
        if (state == null) {
            state = getCurrentExperiments().getConfig();
            if (state == null) {
                return null;
            }
        }

        Syncable config = state.getItem();
        if (!(config instanceof Experiment)) {
            return null;
        }

        return ((Experiment) config).findById(enrolledVariantId);
    }

    /**
     * A missing variant still yields a record that keeps the id, with -1 for both the variation
     * key and the range.
     */
    private SampleRecord buildTestRecord(long enrolledVariantId) {
        final Variant variant = findTest(enrolledVariantId);
        if (variant == null) {
            return new SampleRecord(enrolledVariantId, -1L, -1L);
        }

        return new SampleRecord(variant.getId(), variant.getVariationKey(), variant.getExpectedRange());
    }

    /**
     * Only variants whose expected range is not -1 are persisted. Both PARTICIPATION keys are
     * written when either one is missing, each set to the expected range. Because
     * applyAttributeMap skips refreshes for PARTICIPATION, these writes do not start a
     * re-evaluation.
     */
    private void persistTestState(long enrolledVariantId) {
        final Variant variant = findTest(enrolledVariantId);
        if (variant == null) {
            return;
        }

        if (variant.getExpectedRange() != -1) {
            // This key is built from the variant id and the variation key, the same way
            // buildTestInfo builds the key it reads.
            String privateVariantKey = "" + enrolledVariantId + "" + variant.getVariationKey();
            String publicVariantKey = "" + variant.getTestId() + "" + variant.getVariationKey();

            if (attributeStore.getEventProperty(Attribute.PARTICIPATION, privateVariantKey) == null
                    || attributeStore.getEventProperty(Attribute.PARTICIPATION, publicVariantKey) == null) {
                Log2.verbose(LOG_TAG, STRINGS[43] + privateVariantKey + STRINGS[44] + publicVariantKey + STRINGS[42] + String.valueOf(variant.getExpectedRange()));
                setAttribute(Attribute.PARTICIPATION, privateVariantKey, new Integer(variant.getExpectedRange()));
                setAttribute(Attribute.PARTICIPATION, publicVariantKey, new Integer(variant.getExpectedRange()));
            } else {
                Log2.verbose(LOG_TAG, STRINGS[41]);
            }
        }
    }

    /**
     * Acts once per variant per refresh. A repeat only re-reports enrollment for active ids and
     * returns before the try, so observers are not notified. A first call removes the variable
     * and, for active ids, records the metric, reports enrollment and persists participation. It
     * then schedules a sync and notifies observers in the finally block, outside the lock.
     */
    public void removeTest(final long enrolledVariantId) {
        if (stopped) {
            LogWriter.logMessage(STRINGS[18] + enrolledVariantId);
            return;
        }

        LogWriter.logMessage(STRINGS[17] + enrolledVariantId);

        synchronized (this) {
            if (!processedIds.add(enrolledVariantId)) {
                // skip -- already processed
                LogWriter.logKeyValue(STRINGS[21], enrolledVariantId);
                if (getForcedIds().contains(enrolledVariantId)) {
                    LogWriter.logKeyValue(STRINGS[19], enrolledVariantId);
                    logEnrollment(enrolledVariantId, false);
                }
                return;
            }
        }

        try {
            synchronized (this) {
                configManager.removeVariable(enrolledVariantId);

                if (getForcedIds().contains(enrolledVariantId)) {
                    // Update our recorded metrics.
                    LogWriter.logKeyValue(STRINGS[20], enrolledVariantId);

                    eventTracker.add(buildTestRecord(enrolledVariantId));

                    Variant variant = findTest(enrolledVariantId);
                    // Defaults to false when the variant is missing from the config, so listeners
                    // are told about a run without a new impression.
                    boolean isActive = false;
                    if (variant != null) {
                        isActive = enrollmentTracker.checkRange(enrolledVariantId, variant.getExpectedRange());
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


    /**
     * Stores the value as a variable and sends a NAMED event whose data holds the value under a
     * single key; here observers are notified while the lock is held.
     */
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

    /**
     * Records the event name with the value 1.0 and an empty data map.
     */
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

    /**
     * The debug line is written before the null check, so a null name is still logged before the
     * NullPointerException is thrown. Observers are notified outside the lock. LIFECYCLE and
     * SYSTEM events are tracked but do not set a variable.
     */
    public void trackEventWithData(String eventName, EventType eventType, Map<String, Object> metricData) {
        if (stopped) {
            return;
        }

        if (DebugLog.listener != null) {
            DebugLog.log(STRINGS[31] + eventType + STRINGS[29] + (eventName == null ? STRINGS[30] : eventName) + "");
        }
        if (eventName == null) {
            throw new NullPointerException(STRINGS[32]);
        }

        notifyEventObservers(eventName, eventType, metricData);

        synchronized (this) {
            if (eventType != EventType.LIFECYCLE && eventType != EventType.SYSTEM) {
                // The variable name is the event type's prefix followed by the key from
                // buildEventKey; that key is the plain event name for most types.
                configManager.setDoubleValue(eventType.getV3Prefix() + buildEventKey(eventName, eventType, metricData), 1.0);
            }

            eventTracker.trackEvent(eventName, eventType, metricData);
            syncClient.scheduleSync();
        }
    }

    /**
     * TRANSACTION and PURCHASE keys are assembled from up to three values in the metric data: an
     * optional first part, then one of two parts chosen by a field's value, then an optional last
     * part. A separator is added only when the key is already non-empty. For example, if only the
     * last part is present, the key is just that value; if none are present, the key is empty and
     * only the type prefix names the variable.
     */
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

    /**
     * Sends the user event to the tracker and schedules a sync; it sets no variable and does not
     * notify observers.
     */
    public void trackUserEvent(String eventName, Map<String, Object> userEventData) {
        if (stopped) {
            return;
        }

        synchronized (this) {
            eventTracker.trackUserEvent(eventName, userEventData);
            syncClient.scheduleSync();
        }
    }

    /**
     * Like trackEventByName, except that observers are notified first, outside the lock, with the
     * same empty map that is then tracked.
     */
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

    /**
     * Uses setDoubleValueOverride rather than setDoubleValue, and the data map carries the number
     * under its own key.
     */
    public void trackNumericValue(String eventName, double numericValue) {
        if (stopped) {
            return;
        }

        synchronized (this) {
            configManager.setDoubleValueOverride(eventName, numericValue);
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

        PendingEvent currentState;
        VariableState currentVariables;
        Map<String, Object> currentAttributes;
        Map<String, Object> currentCustomAttributes;
        long previousUpdateTime;
        List metricIds;
        List expectedServers;

        synchronized (this) {
            currentState = experimentState.currentState();
            if (currentState == null) {
                Log2.info(LOG_TAG, STRINGS[34]);
                return;
            }

            currentVariables = configManager.getState();
            currentAttributes = attributeStore.getPendingEvents();
            currentCustomAttributes = attributeStore.getAllEvents();
            previousUpdateTime = configManager.getLastVersion();
            metricIds = eventTracker.getPending();

            expectedServers = currentState.getItem().getServers();
            if (expectedServers == null || expectedServers.size() == 0) {
                Log2.info(LOG_TAG, STRINGS[35]);
                return;
            }
        }

        HttpURLConnection response = syncClient.fetch(expectedServers, currentState, currentVariables, currentAttributes,
                currentCustomAttributes, previousUpdateTime, metricIds, getCurrentExperiments());

        // On a response, the variables captured before the fetch are applied, and the same pending
        // list that was sent is handed to the tracker with the response.
        if (response != null) {
            configManager.applyState(currentVariables);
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

    /**
     * Returns a new empty list when stopped or when no snapshot exists.
     */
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

    /**
     * May return null before any state exists; buildUserState checks for that.
     */
    public synchronized PendingEvent getExperimentConfig() {
        return experimentState.currentState();
    }

    public synchronized void applyAttributeMapTo(Map<String, Object> attributeMap) {
        applyAttributeMap(Attribute.USER, attributeMap);
    }

    /**
     * Wraps the single key and value in an AttributeSetter, which is passed on as the attribute
     * map.
     */
    public synchronized void setAttribute(Attribute attributeType, String key, Object value) {
        final AttributeSetter setter = new AttributeSetter(this, key, value);
        applyAttributeMap(attributeType, setter);
    }

    /**
     * A refresh follows only when the stored attributes actually changed and the type is not
     * PARTICIPATION.
     */
    public synchronized void applyAttributeMap(Attribute attributeType, Map<String, Object> attributeMap) {
        if (stopped) {
            return;
        }

        boolean attributesUpdated = attributeStore.storeEvent(attributeType, attributeMap);
        if (attributesUpdated && attributeType != Attribute.PARTICIPATION) {
            refreshAfterAttributeChange(STRINGS[36]);
        }
    }

    public synchronized void clearAttribute(Attribute attributeType) {
        clearAttributes(Arrays.asList(attributeType));
    }

    /**
     * Each type is deleted and then one refresh is attempted, even when the list is empty.
     */
    public synchronized void clearAttributes(List<Attribute> attributeTypes) {
        if (stopped) {
            return;
        }

        for (Attribute attributeType : attributeTypes) {
            attributeStore.deleteEvent(attributeType);
        }

        refreshAfterAttributeChange(STRINGS[71]);
    }

    /**
     * Re-evaluates only when a current state exists and its item is an Experiment; the message
     * goes to the ConfigUpdateCallback.
     */
    private synchronized void refreshAfterAttributeChange(String message) {
        PendingEvent oldSnapshot = experimentState.currentState();
        if (oldSnapshot != null && oldSnapshot.getItem() instanceof Experiment) {
            applyOverridesAndRefresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(),
                    new ConfigUpdateCallback(this, message));
        }
    }

    /**
     * When the class is absent, both methods stay null. When the second method is missing,
     * reportMethod may already be set, which is why notifyParticipation checks both.
     */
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

            Log2.info(LOG_TAG, STRINGS[3]);
        } catch (ClassNotFoundException ex) {
            Log2.info(LOG_TAG, STRINGS[2]);
        } catch (NoSuchMethodException ex) {
            Log2.error(LOG_TAG, STRINGS[1]);
        }
    }

    /**
     * Both reflective methods are static, so they are invoked with a null receiver. The first
     * receives the active test's metadata; the second receives every participated test as a
     * combined test-and-variant name. Access and invocation failures are logged and not rethrown.
     */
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
                ApptimizeTestInfo test = tests.get(testKey);
                if (test.userHasParticipated()) {
                    allParticipatedTests.add(test.getTestName() + "" + test.getEnrolledVariantName());
                }
            }
            participatedTestsMethod.invoke(null, target, allParticipatedTests.toArray(new String[allParticipatedTests.size()]));
        } catch (IllegalAccessException ex) {
            Log2.error(LOG_TAG, STRINGS[26]);
        } catch (InvocationTargetException ex) {
            Log2.error(LOG_TAG, STRINGS[24]);
        }

    }

    /**
     * The activation time comes from the variant's start time and the deactivation time from the
     * enrollment tracker's map, keyed by variant id. The lifetime count is read from the
     * PARTICIPATION key that persistTestState writes. For example, a variant never persisted gets
     * 0.
     */
    private ApptimizeTestInfo buildTestInfo(Variant variant) {
        Date activationTime = null;
        Date deactivationTime = null;

        if (variant.getStartTime() != null) {
            activationTime = new Date(variant.getStartTime());
        }

        Map<Long, Long> endTimes = enrollmentTracker.getSnapshot();
        if (endTimes.containsKey(variant.getId())) {
            deactivationTime = new Date(endTimes.get(variant.getId()));
        }

        String privateVariationKey = "" + variant.getId() + "" + variant.getVariationKey();
        Integer lifetimeParticipations = (Integer) attributeStore.getEventProperty(Attribute.PARTICIPATION, privateVariationKey);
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
                enrollmentTracker.isRecorded(variant.getId()),
                variant.getVariationKey(),
                variant.getExpectedRange(),
                lifetimeParticipations,
                getUserId(),
                getAppKey());
    }

    /**
     * Covers only active ids and keys each entry by test name, so when two active variants share a
     * test name the later one replaces the earlier. Ids missing from the config are logged and
     * skipped.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {

        Map<String, ApptimizeTestInfo> testNameTestInfoMap = new HashMap<>();
        PendingEvent state = experimentState.currentState();
        if (state == null) {
            return Collections.unmodifiableMap(testNameTestInfoMap);
        }
        Syncable config = state.getItem();

        if (!(config instanceof Experiment)) {
            return Collections.unmodifiableMap(testNameTestInfoMap);
        }

        Experiment experimentsPackage = (Experiment) config;

        for (Long testId : getForcedIds()) {

            final Variant variant = experimentsPackage.findById(testId);
            if (variant == null) {
                Log2.error(LOG_TAG, STRINGS[7] + testId + STRINGS[6]);
                continue;
            }

            ApptimizeTestInfo testInfo = buildTestInfo(variant);
            testNameTestInfoMap.put(variant.getTestName(), testInfo);
        }

        return Collections.unmodifiableMap(testNameTestInfoMap);
    }

    /**
     * Unlike getTestInfos, this covers every variant the config holds, keyed by variant id, with
     * four fields each. Both the inner and outer maps are read-only views.
     */
    public synchronized Map<Long, Map<String, Object>> getEnrollmentData() {
        Map<Long, Map<String, Object>> testInfos = new HashMap<>();
        PendingEvent state = experimentState.currentState();
        if (state == null) {
            return Collections.unmodifiableMap(testInfos);
        }
        Syncable config = state.getItem();

        if (!(config instanceof Experiment)) {
            return Collections.unmodifiableMap(testInfos);
        }

        Experiment experimentsPackage = (Experiment) config;

        for (Variant test : experimentsPackage.collectVariants()) {
            Map<String, Object> testInfo = new HashMap<>();

            testInfo.put(STRINGS[37], test.getId());
            testInfo.put(STRINGS[40], test.getVariantName());
            testInfo.put(STRINGS[39], test.getTestId());
            testInfo.put(STRINGS[38], test.getTestName());

            testInfos.put(test.getId(), Collections.unmodifiableMap(testInfo));
        }
        return Collections.unmodifiableMap(testInfos);
    }

    /**
     * Acts only when the id differs by IdentityProvider.equal. The old enrollments are reported
     * before the id changes; the id is then passed to the tracker and syncer, and five attribute
     * types are cleared, which triggers a refresh. Finally the current snapshot is compared
     * against null.
     */
    public synchronized void setUserId(String newUserId) {

        if (!IdentityProvider.equal(userId, newUserId)) {
            ExperimentSnapshot oldSnapshot = experimentState.getSnapshot();

            if (oldSnapshot != null) {
                unenrollCustomerUserIdChanged(oldSnapshot);
            }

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

    public String getDeviceKey() {
        return this.deviceKey;
    }

    public synchronized void setExperimentRunListener(Apptimize.OnExperimentRunListener experimentRunListener) {
        this.experimentRunListener = experimentRunListener;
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

    /**
     * Returns the syncer's active ids, not the forcedIds field that the add and remove methods
     * change.
     */
    final synchronized Set<Long> getForcedIds() {
        return experimentState.getActiveIds();
    }

    public synchronized Resolver getDataStore() {
        return dataStore;
    }

    public synchronized ExperimentSnapshot getCurrentExperiments() {
        return experimentState.getSnapshot();
    }

    public synchronized Map<String, Object> getAttributes() {
        // Callers get a read-only view of all stored attribute events.
        return Collections.unmodifiableMap(attributeStore.getAllEvents());
    }

    public synchronized Map<String, Object> getUserData() {
        return attributeStore.getEventsOfType(Attribute.USER);
    }

    public synchronized Map<String, Object> getPropertiesByType(final AttributeScope scope) {
        return attributeStore.getEventsFor(scope);
    }

    public synchronized Map<String, Object> getAttributesByKey(final Attribute type) {
        return attributeStore.getEventsOfType(type);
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

    /**
     * Static, so attributes can be read from a given store without a manager instance.
     */
    public static Map<String, Object> getStoredAttributes(EventTracker2 attributeDataStore, Attribute type) {
        return attributeDataStore.getEventsOfType(type);
    }
}
