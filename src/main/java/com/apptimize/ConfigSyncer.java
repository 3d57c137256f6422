/*
 * Keeps experiment state in sync by choosing between a live cache and an offline override cache,
 * building an ExperimentSnapshot from the active experiment and publishing each change. Events
 * enter through sendEvent or sendEventInternal, which either store a PendingEvent or run a local
 * task chain; applyUpdate runs a remote task chain, and processEvent leads to applyExperiment.
 * applyExperiment evaluates conditions and visitor pipelines, then calls applyLocalState, which
 * swaps the snapshot, posts a change task to the worker scheduler and publishes a serialized copy
 * through the bridge. handleRemoteMap and sendState switch to the override cache, while
 * retryIfNeeded and fallbackToLive return to the live cache. Most shared state is read and written
 * under this object's lock.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

public class ConfigSyncer implements Lifecycle {
    static final String TAG = ConfigSyncer.class.getSimpleName();

    // masked string table, unmasked once at class load
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Two fixed caches: the live one comes from the constructor and the override one is built from
     * offline start data. currentCache always points at one of them, and isUsingOverride compares
     * it by identity.
     */
    private final ExperimentCache onlineCache;
    private final ExperimentCache offlineCache;
    //working cache, the one being used
    ExperimentCache currentCache;
    /**
     * Null until the first apply, so checksum and getActiveIds substitute empty sets.
     */
    private ExperimentSnapshot snapshot;

    private final ExperimentManager analytics;
    private final List<StateListener> providers;
    private final Tracker tracker;
    private final SessionStore sessionStore;
    private final String apiKey;
    private final String deviceKey;
    private final SdkContext settings;
    /**
     * Counts override retries. sendState resets it to zero and retryIfNeeded increments it.
     */
    private int retryCount = 0;
    /**
     * CopyOnWriteArrayList lets readers iterate without locking while addListener appends.
     */
    List<ExperimentListener> listeners = new CopyOnWriteArrayList<>();

    private SetMapView tagState;
    private String userId;
    private Bootstrap originDataSource;
    private Publisher bridge;

    /**
     * XORs each character with a key chosen by its position modulo 5. For example, index 7 gives 7
     * % 5 = 2, which selects key 36. XOR with the same key is its own inverse. The result is
     * interned, so equal strings share one instance.
     */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The live cache starts as the current cache and is replaced only when the offline cache
     * already holds an event.
     */
    public ConfigSyncer(ExperimentCache cache, Bootstrap networkStartData, Bootstrap offlineStartData,
                        List<StateListener> providers, ExperimentManager analytics, Tracker tracker, SessionStore sessionStore,
                        String apiKey, String userId, String deviceKey, SdkContext settings, SetMapView tagState) {
        this.onlineCache = cache;
        this.currentCache = cache;
        this.providers = providers;
        this.analytics = analytics;
        this.tracker = tracker;
        this.sessionStore = sessionStore;
        this.apiKey = apiKey;
        this.deviceKey = deviceKey;
        this.settings = settings;
        this.tagState = tagState;
        this.originDataSource = networkStartData;

        setUserId(userId);

        Log2.info(TAG, STRINGS[15]);
        // Unlike the live cache, the offline cache is created here with its third flag set to
        // true.
        offlineCache = new ExperimentCache(offlineStartData, settings, true);

        // A stored offline event means an override is still active, so it takes effect immediately
        // and is refreshed.
        if (offlineCache.getCurrent() != null) {
            this.currentCache = offlineCache;
            offlineCache.refresh();
        }

        try {
            // Maps three published names to reflective method handles on this class. A
            // NoSuchMethodException is logged rather than thrown, so construction still completes.
            this.bridge = new MethodRegistry(this)
                    .register(STRINGS[14], MethodLookup.find(ConfigSyncer.class, "", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                    .register(STRINGS[17], MethodLookup.find(ConfigSyncer.class, ""))
                    .register(STRINGS[16], MethodLookup.find(ConfigSyncer.class, "", Map.class))
                    .build(settings.getConfig());
        } catch (NoSuchMethodException e) {
            Log2.errorGated(TAG, STRINGS[13], e);
        }
        setUserId(userId);
    }

    @Override
    public synchronized long checksum() {
        Adler32 adler32 = new Adler32();
        Set<Long> activeIds = new HashSet<>();
        Set<String> keys = new HashSet<>();
        if (snapshot != null) {
            activeIds = snapshot.getEnrolledIds();
            keys = snapshot.getKeys();
        }
        DataUtils.updateChecksum(adler32, DataUtils.checksumOf(activeIds));
        DataUtils.updateChecksum(adler32, DataUtils.checksumOf(keys));
        return adler32.getValue();
    }

    /**
     * The lifecycle hooks start, stop and flush do nothing here; state changes only through the
     * sync methods.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {

    }

    @Override
    public void flush() {

    }


    /**
     * In override mode the event is built with its last flag false and stored in the live cache
     * rather than the current one. The live state is therefore kept up to date while the override
     * stays in effect.
     */
    public synchronized void sendEvent(Experiment experiment, String variantName,
                                       String trackingName,
                                       VariableState vars, Set<Long> interactions,
                                       ConfigSnapshot2 configProvider) {

        if (isUsingOverride()) {
            PendingEvent offlineEvent = new PendingEvent(deviceKey, variantName, trackingName, settings.getScheduler().now(), experiment, interactions, FileUtil.getBuild(), false);
            onlineCache.update(offlineEvent);

        } else {

            // Outside override mode the event is evaluated normally, with overrideReason false so
            // that hasChanged decides.
            sendEventInternal(experiment, variantName, trackingName, false, vars, interactions, configProvider);
        }
    }

    //updates and sends a pending SyncEvent, calls complete when done posting events
    public synchronized void applyUpdate(VariableState vars, Set<Long> interactions, final ConfigSnapshot2 variables, final Counter complete) {
        // Acts on whatever event the current cache holds, which may be the live or the override
        // cache.
        final PendingEvent pending = currentCache.getCurrent();
        if (pending != null) {
            final Syncable item = pending.getItem();

            if (item instanceof Experiment) {
                // An experiment is handed to a remote preprocess run whose completion is a
                // ProcessTask built from the same values that processEvent takes.
                runRemote(item, new ProcessTask(this, item, vars, pending, interactions, variables, complete));

            } else {
                // Rebuilding the snapshot from the origin data may write to disk, so StrictMode is
                // relaxed only for this block. The finally restores the old policy even if create
                // throws.
                StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
                try {
                    ExperimentSnapshot prev = this.snapshot;
                    snapshot = SnapshotFactory.create(originDataSource.getData(), settings);
                    dispatchChange(prev, snapshot, UpdateReason.LOCAL);  //publish the change
                } finally {
                    StrictMode.setThreadPolicy(old);
                }

                // The completion counter is passed on to a task that runs it after logging.
                runRemote(item, new CompletionLoggingTask(this, complete));
            }
        } else {
            Log2.debugGated(TAG, STRINGS[5]);
            // With no pending event the counter still runs, so a caller waiting on it is not left
            // hanging.
            complete.run();
        }
    }

    /**
     * Skips only when the current event's version is strictly newer. For example, current 5 with
     * incoming 4 is skipped, while incoming 5 is applied. The item is cast to Experiment, so
     * callers must pass one.
     */
    synchronized void processEvent(Syncable item, VariableState vars,
                                           PendingEvent pending,
                                           Set<Long> interactions, ConfigSnapshot2 variables) {
        boolean shouldNotify = true;
        PendingEvent old = currentState();
        if (old != null) {
            Syncable previous = old.getItem();
            if (previous.getVersion() > item.getVersion()) {
                shouldNotify = false;
            }
        }

        if (shouldNotify) {
            Experiment exp = (Experiment) item;
            applyExperiment(exp, vars, pending, interactions, variables);
        }
    }

    /**
     * Sets the current user id
     *
     * @param userId new user id
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Wraps the provider group and completion in a SyncRunTask, used by runLocal.
     */
    private static Counter newTask(Syncable item, ListenerGroup<StateListener> group, Counter complete) {
        return new SyncRunTask(group, complete, item);
    }

    /**
     * Same inputs as newTask, but it builds a PreprocessTask, used by runRemote.
     */
    static Counter newSyncTask(Syncable item, ListenerGroup<StateListener> group, Counter complete) {
        return new PreprocessTask(group, complete, item);
    }

    /**
     * Builds a fresh ListenerGroup from providers on each call and runs the task on the calling
     * thread.
     */
    private void runLocal(Syncable item, Counter complete) {
        ListenerGroup<StateListener> group = ListenerGroup.of(providers);
        newTask(item, group, complete).run();
    }

    private void runRemote(Syncable item, Counter complete) {
        ListenerGroup<StateListener> group = ListenerGroup.of(providers);
        newSyncTask(item, group, complete).run();
    }

    /**
     * Acts only when the service is installed and an override is active. The first call refreshes
     * the current cache and the second falls back to live. Later calls only keep incrementing the
     * counter, because neither branch matches.
     */
    void retryIfNeeded() {
        if (settings.getConfig().isServiceInstalled() && isUsingOverride()) {
            retryCount++;

            if (retryCount == 2) {
                fallbackToLive();
            } else if (retryCount == 1) {
                currentCache.refresh();
            }
        }
    }

    /**
     * The cache switch happens under the lock. Analytics and publishing run after the lock is
     * released, so a serialization failure is logged and reported but does not undo the switch.
     */
    public void sendState(Experiment experiment) {
        synchronized (this) {
            retryCount = 0;

            Log2.info(TAG, STRINGS[3]);
            currentCache = offlineCache;
            currentCache.refresh();
            currentCache.activate();

        }
        analytics.recordEventAsync(experiment, "", null, true);
        try {
            // Publishes the experiment's JSON as a map, together with a checksum computed at this
            // moment.
            bridge.publish(STRINGS[1], checksum(), JsonMapper.toMap(experiment.toJson()));
        } catch (JSONException e) {
            Log2.warningGated(TAG, STRINGS[2], e);
            settings.getErrorReporter().report(ErrorCode.UNEXPECTED, e);
        }
    }

    /**
     * Refreshes the outgoing cache before switching to live. The live cache's current event is
     * captured under the lock so that it can be recorded outside it.
     */
    public void fallbackToLive() {
        Syncable item = null;
        PendingEvent current;
        synchronized (this) {
            currentCache.refresh();
            currentCache = onlineCache;
            current = currentCache.getCurrent();
            if (current != null) {
                item = current.getItem();
            }
        }


        // instanceof is false for a null item, so current is non-null whenever its label and
        // detail are read.
        if (item instanceof Experiment) {
            analytics.recordEventAsync((Experiment) item, current.getLabel(), current.getDetail(), true);
        }

        // The cast passes null as a single argument value alongside the checksum.
        bridge.publish(STRINGS[4], checksum(), (Object) null);
    }


    /**
     * A null map means the override ended, so this returns to live. Otherwise the map is parsed
     * into an Experiment; parse errors are logged and reported, and nothing switches.
     */
    public void handleRemoteMap(Map<Object, Object> map) {
        if (map == null) {
            fallbackToLive();
        } else {
            Experiment experiment = null;
            try {
                experiment = Experiment.fromJson(JsonMapper.toJsonObject(map), settings);
            } catch (JSONException e) {
                Log2.warningGated(TAG, STRINGS[12], e);
                settings.getErrorReporter().report(ErrorCode.UNEXPECTED, e);
            }

            if (experiment != null) {
                sendState(experiment);
            }
        }
    }

    /**
     * Send a new experiment event
     *
     * @param experiment     target experiment
     * @param label          label of variant applied
     * @param trackingName   tracking name
     * @param overrideReason whether the experiment is re-evaluated regardless of the pending event
     * @param vars           variable state
     * @param ids            interactions
     * @param sessionVars    config snapshot
     */
    synchronized void sendEventInternal(Experiment experiment, String label, String trackingName,
                                        boolean overrideReason, VariableState vars,
                                        Set<Long> ids, ConfigSnapshot2 sessionVars) {

        // The new event always carries the last flag true, in contrast to the override path in
        // sendEvent.
        final PendingEvent previousEvent = currentCache.getCurrent();
        final PendingEvent event = new PendingEvent(deviceKey, label, trackingName, settings.getScheduler().now(), experiment, ids, FileUtil.getBuild(), true);
        //is it a different test

        if (overrideReason || hasChanged(previousEvent, event)) {
            // A forced or changed event runs the local task chain with a MetaDataUpdateTask
            // carrying the experiment's version. An unchanged one only replaces the stored event.
            runLocal(experiment, new MetaDataUpdateTask(this, experiment.getVersion(), event, experiment, vars, ids, sessionVars));
        } else {
            currentCache.update(event);
        }
    }

    /**
     * Serializes each value to its JSON map under the same key, giving the form that
     * applyLocalState publishes.
     */
    private static Map<String, Map<Object, Object>> toJsonMap(Map<String, ExperimentValue> values) throws JSONException {
        Map<String, Map<Object, Object>> map = new HashMap<>();
        for (Map.Entry<String, ExperimentValue> entry : values.entrySet()) {
            map.put(entry.getKey(), JsonMapper.toMap(entry.getValue().toJson()));
        }
        return map;
    }

    /**
     * Inverse of toJsonMap. A value that parses to some other Action3 type raises
     * ClassCastException, which is rethrown as JSONException so callers need only one handler.
     */
    private Map<String, ExperimentValue> fromJsonMap(Map<String, Map<Object, Object>> jsonMap) throws JSONException {
        Map<String, ExperimentValue> result = new HashMap<>();
        for (Map.Entry<String, Map<Object, Object>> entry : jsonMap.entrySet()) {
            Map<Object, Object> values = entry.getValue();
            try {
                ExperimentValue experimentValue = (ExperimentValue) Action3.fromJson(JsonMapper.toJsonObject(values), settings);
                result.put(entry.getKey(), experimentValue);
            } catch (ClassCastException e) {
                throw new JSONException(e.getMessage());
            }
        }
        return result;
    }


    /**
     * Rebuilds a snapshot from the serialized form that applyLocalState publishes and dispatches
     * it as REMOTE. The field is assigned only after construction succeeds, so on a JSON or
     * condition error the old snapshot stays.
     */
    private synchronized void applyRemoteState(Map<Object, Object> current, Map<String, Map<Object, Object>> values,
                                               Map<String, Map<Object, Object>> allValues, Map<String, Long> meta,
                                               Set<Long> ids, Set<String> keys,
                                               List<Object> bundles) {
        try {
            ExperimentSnapshot prev = this.snapshot;

            this.snapshot = new ExperimentSnapshot(PendingEvent.fromJson(JsonMapper.toJsonObject(current), settings), fromJsonMap(values), fromJsonMap(allValues),
                    meta, ids, keys, ExperimentBundle.fromJsonArray(JsonMapper.toJsonArray(bundles)));

            dispatchChange(prev, snapshot, UpdateReason.REMOTE); //publish the change
        } catch (JSONException e) {
            Log2.warningGated(TAG, STRINGS[7], e);
            settings.getErrorReporter().report(ErrorCode.UNEXPECTED, e);
        } catch (ConditionException e) {
            Log2.warningGated(TAG, STRINGS[6], e);
            settings.getErrorReporter().report(ErrorCode.UNEXPECTED, e);
        }
    }

    /**
     * The local snapshot is swapped and dispatched before publishing. A serialization failure is
     * reported but leaves the new snapshot in place.
     */
    private synchronized void applyLocalState(PendingEvent current, Map<String, ExperimentValue> values,
                                              Map<String, ExperimentValue> allValues, Map<String, Long> meta,
                                              Set<Long> ids, Set<String> keys,
                                              List<ExperimentBundle> bundles) {

        ExperimentSnapshot prev = this.snapshot;
        this.snapshot = new ExperimentSnapshot(current, values, allValues, meta, ids, keys, bundles);

        dispatchChange(prev, snapshot, UpdateReason.LOCAL); //publish the change

        try {
            // The checksum reflects the snapshot just assigned.
            bridge.publish(STRINGS[8], checksum(),
                    JsonMapper.toMap(current.toJson()),
                    toJsonMap(values),
                    toJsonMap(allValues),
                    meta, ids, keys, JsonMapper.toList(ExperimentBundle.toJsonArray(bundles)));
        } catch (JSONException e) {
            Log2.warningGated(TAG, STRINGS[9], e);
            settings.getErrorReporter().report(ErrorCode.UNEXPECTED, e);
        }
    }


    synchronized void applyExperiment(Experiment exp, VariableState payload, PendingEvent pending,
                                              Set<Long> interactions, ConfigSnapshot2 variables) {
        // Copied so that appending non-rejected variants does not mutate the payload's list.
        List<ConfigSnapshot> actions = new ArrayList<>(payload.getVariants());
        Map<Long, ConfigSnapshot> map = payload.getVariantsById();

        // The session store is updated with the experiment's bindings before the provider reads
        // its session, so flags reflect those bindings.
        sessionStore.update(exp.getBindings(), variables);
        ConfigSnapshot2 configProvider = variables.withFlags(sessionStore.getSession())
                .withTags(tagState.getEntries())
                .withVersion(exp.getVersion());

        Map<String, ExperimentValue> experimentValueMap = new HashMap<>();
        Map<String, ExperimentValue> allValues = new HashMap<>();
        Map<String, Long> meta = new HashMap<>();
        Map<Long, ConfigSnapshot> rejected = new HashMap<>();
        Set<Long> eligible = new HashSet<>();
        List<ExperimentBundle> unreverted = new ArrayList<>();

        Timing timing = Timing.create();

        // The audience filters are evaluated once and reused for every action below.
        boolean attributesMet = allConditionsMet(exp.getAudienceFilters(), configProvider);


        // The recording pipeline fills allValues only when no interaction ids were supplied.
        if (interactions.isEmpty()) {
            runPipeline(exp, allValues, meta, unreverted, configProvider, settings);
        }
        Set<String> keys = collectKeys(exp, interactions, configProvider);
        // Fills the payload's id map, rejected, experimentValueMap, eligible, meta and unreverted,
        // and records timing.
        buildPipeline(exp, map, rejected, experimentValueMap, eligible, meta, unreverted, timing, interactions, configProvider,
                apiKey, userId, settings);

        for (Style action : exp.getActions()) {
            // An action is kept if any of its any-conditions holds, or if all its all-conditions
            // and the audience hold. For example, an empty any-list, a null all-list and a met
            // audience still keep the action.
            if (anyConditionMet(action.getAnyConditions(), configProvider) || (allConditionsMet(action.getAllConditions(), configProvider) && attributesMet)) {
                unreverted.add(action.getBundle());
            }
        }

        // Variants not marked rejected by the pipeline are appended after the payload's original
        // list.
        for (Map.Entry<Long, ConfigSnapshot> entry : map.entrySet()) {
            if (!rejected.containsKey(entry.getKey())) {
                actions.add(entry.getValue());
            }
        }

        tracker.track(timing.getResult());

        // Applied with the pending event from the caller, not the cache's current one.
        applyLocalState(pending, experimentValueMap, allValues, meta, eligible, keys, unreverted);

        // -1L is passed as the third argument of the new VariableState built from rejected and the
        // merged actions.
        publishUpdate(new VariableState(rejected, actions, -1L));

        Log2.verboseGated(TAG, STRINGS[10] + keys);
        Log2.infoGated(TAG, STRINGS[11]);
    }

    //any met
    private static boolean anyConditionMet(List<Condition> conditions, ConfigSnapshot2 snapshot) {
        // A null evaluation counts as not met, and an empty list returns false.
        for (Condition condition : conditions) {
            Boolean result = condition.evaluate(snapshot);
            if (result != null && result) {
                return true;
            }
        }
        return false;
    }


    //all met
    static boolean allConditionsMet(List<Condition> conditions, ConfigSnapshot2 snapshot) {
        // A null list counts as met. A null or false evaluation fails the whole check.
        if (conditions == null) {
            return true;
        }
        for (Condition condition : conditions) {
            Boolean result = condition.evaluate(snapshot);
            if (result == null || !result) {
                return false;
            }
        }
        return true;
    }


    /**
     * One IdFilter and one ConfigWrapper are shared by the collector and the visitor, so both see
     * the same ids and config during the traversal.
     */
    private static Set<String> collectKeys(Experiment experiment, Set<Long> activeIDs, ConfigSnapshot2 configProvider) {
        KeyCollector collector = new KeyCollector();
        IdFilter tracker = new IdFilter(activeIDs);
        collector.setIdFilter(tracker);
        ConfigWrapper wrapper = new ConfigWrapper(configProvider);
        collector.setConfig(wrapper);

        CollectVisitor visitor = new CollectVisitor(collector);
        visitor.add(tracker);
        visitor.add(wrapper);
        experiment.accept(visitor);

        return collector.getKeys();
    }

    /**
     * Builds a visitor graph and traverses the experiment once. The value, snapshot and timing
     * visitors run in a nested chain. The AcceptorVisitor carries apiKey, userId and the helper
     * visitors, and every setter must run before exp.accept, which reads this wiring.
     */
    private static void buildPipeline(Experiment exp, Map<Long, ConfigSnapshot> output,
                                      Map<Long, ConfigSnapshot> rejected,
                                      Map<String, ExperimentValue> experimentValueMap,
                                      Set<Long> eligible, Map<String, Long> meta,
                                      List<ExperimentBundle> unreverted, Timing timing,
                                      Set<Long> activeIDs, ConfigSnapshot2 provider,
                                      String apiKey, String userId, SdkContext settings) {
        SnapshotVisitor snapshotWrapper = new SnapshotVisitor(output, rejected, eligible, experimentValueMap, meta, unreverted, settings);
        ValueVisitor valueWrapper = new ValueVisitor();

        TimingVisitor timingWrapper = new TimingVisitor(timing);

        ChainVisitor visitor = new ChainVisitor(valueWrapper, new ChainVisitor(snapshotWrapper, timingWrapper));

        ConfigWrapper configWrapper = new ConfigWrapper(provider);

        StateVisitor stateWrapper = new StateVisitor();

        LookupVisitor lookupWrapper = new LookupVisitor();

        IdFilter tracker = new IdFilter(activeIDs);

        ResultVisitor resultWrapper = new ResultVisitor();

        AcceptorVisitor wrapper = new AcceptorVisitor(apiKey, userId, visitor);
        wrapper.add(configWrapper);
        wrapper.add(tracker);
        wrapper.add(stateWrapper);
        wrapper.add(lookupWrapper);
        wrapper.add(resultWrapper);

        // The lookup visitor shares the acceptor's state, config and id filter instances rather
        // than its own copies.
        lookupWrapper.setTransformState(stateWrapper);
        lookupWrapper.setConfig(configWrapper);
        lookupWrapper.setIdFilter(tracker);

        // This links the state visitor back to the acceptor that owns it, so the two refer to each
        // other.
        stateWrapper.setAcceptor(wrapper);

        valueWrapper.setSnapshot(configWrapper);
        valueWrapper.setFilter(tracker);
        valueWrapper.setLookup(lookupWrapper);

        timingWrapper.setLookup(lookupWrapper);

        snapshotWrapper.setUnsynced(resultWrapper);
        snapshotWrapper.setState(lookupWrapper);
        exp.accept(wrapper);
    }

    /**
     * Records results into the caller's allValues, meta and unreverted, with the action filter and
     * config attached to both the recorder and the visitor.
     */
    private static void runPipeline(Experiment exp, Map<String, ExperimentValue> result,
                                    Map<String, Long> meta, List<ExperimentBundle> unreverted,
                                    ConfigSnapshot2 provider, SdkContext settings) {
        EventRecorder resultMap = new EventRecorder(result, meta, unreverted, settings);
        ActionVisitor actionFilter = new ActionVisitor();
        resultMap.setActionFilter(actionFilter);

        ConfigWrapper configWrapper = new ConfigWrapper(provider);

        resultMap.setConfig(configWrapper);

        exp.accept(new RecordVisitor(resultMap).add(configWrapper).add(actionFilter));
    }

    /**
     * Any one of these cases counts as a change: no previous event, a newer version, a previous
     * item that is not an Experiment, a different label, or a different key. For example, versions
     * 3 and 3 with equal label and key give false, while a version of 4 gives true.
     */
    private static boolean hasChanged(PendingEvent previousEvent, PendingEvent event) {
        boolean changed = false;

        if (previousEvent == null) {
            changed = true;
        } else if (event.getItem().getVersion() > previousEvent.getItem().getVersion()) {
            changed = true;
        } else if (!(previousEvent.getItem() instanceof Experiment)) {
            changed = true;
        } else if (!event.getLabel().equals(previousEvent.getLabel())) {
            changed = true;
        } else if (!event.getKey().equals(previousEvent.getKey())) {
            changed = true;
        }
        return changed;
    }

    public synchronized void addListener(ExperimentListener observer) {
        this.listeners.add(observer);
    }

    /**
     * Listeners receive the result on the worker executor. The checksum is published immediately,
     * from the current snapshot.
     */
    private synchronized void publishUpdate(final VariableState state) {
        settings.getScheduler().post(BackgroundExecutors.WORKER, new ResultsUpdateTask(this, state));

        bridge.publish(STRINGS[0], checksum());
    }

    private synchronized void scheduleRefresh() {
        settings.getScheduler().post(BackgroundExecutors.WORKER, new RefreshTask(this));
    }

    /**
     * Posted to the worker, so change tasks run outside the caller's lock.
     */
    private synchronized void dispatchChange(final ExperimentSnapshot previous, final ExperimentSnapshot next, final UpdateReason overrideReason) {
        settings.getScheduler().post(BackgroundExecutors.WORKER, new ExperimentTransitionTask(this, previous, next, overrideReason));
    }


    final synchronized boolean isUsingOverride() {
        return currentCache != onlineCache;
    }

    public synchronized PendingEvent currentState() {
        return currentCache.getCurrent();
    }

    /**
     * Returns an empty set when no snapshot exists yet.
     */
    public synchronized Set<Long> getActiveIds() {
        return snapshot != null ? snapshot.getEnrolledIds() : Collections.emptySet();
    }

    public synchronized ExperimentSnapshot getSnapshot() {
        return snapshot;
    }
}
