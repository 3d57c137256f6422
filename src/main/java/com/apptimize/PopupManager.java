/*
 * Coordinates tracking of activities, popup views and arbitrary objects. Each kind has its own
 * NodeCache that maps the key to a RootNode and to a list of attribute bindings, both built on
 * first request. Lifecycle callbacks add bindings to the ExperimentManager or remove them as
 * things appear, pause, hide or detach, and they push work onto the Scheduler, whose checkThread
 * and checkActivity calls guard most accessors. Incoming JSON updates become ExperimentBundles
 * handed to the BatchSender. The ScreenshotReporter is told to update after bindings or listeners
 * change.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupManager {
    /**
     * Log tag used when JSON parsing fails in applyBindings.
     */
    static final String tag = PopupManager.class.getSimpleName();
    private final NodeCache<Activity> activityCache;
    BatchSender appHost;
    NodeCache<PopupView> viewCache;
    final NodeCache<Object> objectCache;
    final ViewTracker environment;
    final Scheduler dispatcher;
    IdGenerator idProvider;
    EventHub hub;
    private ModuleRegistry registry;
    /**
     * Static value read by the constructor and by the loops below. When it is nonzero the loops
     * stop after their first element and construction increments Counter.count.
     */
    public static int state;
    /**
     * When true, only activities that UserIdentity reports as explicitly enabled count as allowed.
     */
    final boolean filterByVisibility;
    /**
     * Weak keys let tracked objects be garbage-collected without being removed here. Each value is
     * the result of isActivityAllowed at the moment recordVisibility ran.
     */
    final Map<Object, Boolean> visibilityByObject;
    final ExperimentManager tracker;
    final ScreenshotReporter recorder;
    private final ViewEventHandler eventHandler;
    /**
     * Registers every view-related module with the registry. The tag and resource modules receive
     * the sender's Resources, and the resource and host modules also receive the sender itself.
     */
    private static void registerModules(ModuleRegistry registry,
                                        BatchSender batchSender) {
        Resources resources = batchSender.getResources();
        Tag.register(registry, resources);
        ResourceModule.register(registry, resources, batchSender);
        ViewModule.register(registry);
        TextModule.register(registry);
        ImageModule.register(registry);
        LayoutModule.register(registry);
        ColorModule.register(registry);
        VisibilityModule.register(registry);
        ListModule.register(registry);
        ButtonModule.register(registry);
        ScrollModule.register(registry);
        HostModule.register(registry, batchSender);
    }
    /**
     * Objects that depend on each other are built in order: the ViewTracker needs the registry and
     * the event handler, and the registry is given the tracker before the modules are registered.
     * The first refresh is scheduled only if the data store already has current experiments, and
     * the change listener is added afterwards for later changes. The application and messaging
     * hooks are skipped when null, but appHost and dataStore are dereferenced without a check.
     */
    public PopupManager(ClassLoader classLoader,
                        Application2 application, SyncManager messageSys, SdkContext config,
                        ExperimentManager dataStore, Scheduler dispatcher,
                        BatchSender appHost, boolean restrictToApptimizeEnabled) {
        int state = PopupManager.state;
        this.activityCache = new NodeCache<>(true);
        this.objectCache = new NodeCache<>(true);
        this.viewCache = new NodeCache<>(false);
        this.visibilityByObject = new WeakHashMap<>();
        this.idProvider = IdGenerator.create();
        this.dispatcher = dispatcher;
        this.appHost = appHost;
        this.tracker = dataStore;
        this.hub = new EventHub(dispatcher, config);
        this.hub.addListener(new HubListener(this));
        this.registry = new ModuleRegistry();
        this.eventHandler = new ViewEventHandler(this);
        this.environment = new ViewTracker(classLoader, this.registry, this.dispatcher, this.eventHandler, config);
        this.filterByVisibility = restrictToApptimizeEnabled;
        this.registry.setViewTracker(this.environment);
        registerModules(this.registry, appHost);
        this.recorder = new ScreenshotReporter(this, messageSys, config, dispatcher);
        if (application != null) {
            application.addListener(new PopupLifecycleListener(this));
        }
        if (messageSys != null) {
            messageSys.setCommandHandler(new MessageHandler(this));
        }
        appHost.addReporter(this.recorder);
        if (dataStore.getCurrentExperiments() != null) {
            refresh(false);
        }
        this.tracker.addChangeListener(new StoreListener(this));
        // Listeners added only when debugging is active: activity events from the application and
        // fragment events from the view finder.
        if (DeviceHooks.isDebugActive()) {
            if (application != null) {
                application.addListener(new DebugActivityListener(this));
            }
            this.environment.getViewFinder().addListener(new FragmentAdapter(this));
        }
        if (state != 0) {
            int i = Counter.count + 1;
            Counter.count = i;
        }
    }
    /**
     * Does not apply the config inline; it queues a ConfigApplyTask on the dispatcher that carries
     * the flush flag.
     */
    void refresh(final boolean flush) {
        this.dispatcher.schedule(new ConfigApplyTask(this, flush));
    }
    /**
     * Returns an empty array for an activity that is not allowed. Otherwise the activity's node
     * comes first, creating it if it was not cached yet, followed by the nodes of the cached popup
     * views (only the first one when state is nonzero).
     */
    public JSONArray buildActivityJson(Activity activity) {
        int i = PopupManager.state;
        this.dispatcher.checkActivity(activity);
        this.dispatcher.checkThread();
        JSONArray json = new JSONArray();
        if (isActivityAllowed(activity)) {
            json.put(getActivityData(activity).toJson());
            for (RootNode template : this.viewCache.nodes()) {
                json.put(template.toJson());
                if (i != 0) {
                    break;
                }
            }
        }
        return json;
    }
    /**
     * The node is built once per activity. The first call creates a RootNode from the id generator
     * and view tracker and stores it, and later calls return that same node.
     */
    final RootNode getActivityData(Activity activity) {
        this.dispatcher.checkActivity(activity);
        this.dispatcher.checkThread();
        RootNode rootNode = this.activityCache.getNode(activity);
        if (rootNode != null) {
            return rootNode;
        }
        RootNode created = RootNode.forActivity(activity, this.idProvider, this.environment);
        this.activityCache.putNode(activity, created);
        return created;
    }
    /**
     * Same look-up-or-create pattern, keyed by the popup view. The activity and view are used only
     * when the node has to be created.
     */
    RootNode getViewData(Activity activity, PopupView dialog, View view) {
        this.dispatcher.checkThread();
        RootNode rootNode = this.viewCache.getNode(dialog);
        if (rootNode != null) {
            return rootNode;
        }
        RootNode created = RootNode.forPopup(dialog, activity, view, this.idProvider, this.environment);
        this.viewCache.putNode(dialog, created);
        return created;
    }
    /**
     * Keyed by the object itself, and num reaches the node only when it is first created. A later
     * call with a different num still returns the original node.
     */
    RootNode getObjectData(Object obj, View view, Integer num) {
        this.dispatcher.checkThread();
        RootNode rootNode = this.objectCache.getNode(obj);
        if (rootNode != null) {
            return rootNode;
        }
        RootNode created = RootNode.forObject(obj, view, num, this.idProvider, this.environment);
        this.objectCache.putNode(obj, created);
        return created;
    }
    /**
     * Bindings are built once per activity from its class through ProxyCache and wrapped in
     * ScreenBindings. This cached list is what onActivityPaused looks up later.
     */
    List<AttributeSet> getActivityBindings(Activity activity) {
        this.dispatcher.checkActivity(activity);
        this.dispatcher.checkThread();
        List<AttributeSet> attributes = this.activityCache.getBindings(activity);
        if (attributes != null) {
            return attributes;
        }
        AttributeSet attrs = ProxyCache.getOrCreate(strings[0], activity.getClass(), null);
        ScreenBindings objectAttrGroup = new ScreenBindings(attrs);
        this.activityCache.putBindings(activity, objectAttrGroup);
        return objectAttrGroup;
    }
    List<AttributeSet> getViewBindings(Activity activity, PopupView dialog) {
        this.dispatcher.checkThread();
        List<AttributeSet> attributes = this.viewCache.getBindings(dialog);
        if (attributes != null) {
            return attributes;
        }
        // Both the popup's target class and the hosting activity's class feed the proxy lookup.
        AttributeSet attrs = ProxyCache.getOrCreate(strings[4], dialog.getTarget().getClass(), activity.getClass());
        ScreenBindings dialogAttrGroup = new ScreenBindings(attrs);
        this.viewCache.putBindings(dialog, dialogAttrGroup);
        return dialogAttrGroup;
    }
    /**
     * num reaches ProxyCache only on the first call for this object; after that the cached
     * bindings are returned unchanged.
     */
    List<AttributeSet> getObjectBindings(Object obj, Integer num) {
        this.dispatcher.checkThread();
        List<AttributeSet> attributes = this.objectCache.getBindings(obj);
        if (attributes != null) {
            return attributes;
        }
        AttributeSet attrs = ProxyCache.getOrCreate(strings[5], obj.getClass(), null, num);
        ScreenBindings objectAttrGroup = new ScreenBindings(attrs);
        this.objectCache.putBindings(obj, objectAttrGroup);
        return objectAttrGroup;
    }
    /**
     * Collects the targets of the popup views currently held in the view cache.
     */
    public List<Object> getTrackedObjects() {
        int i = PopupManager.state;
        ArrayList objects = new ArrayList();
        for (PopupView view : this.viewCache.keys()) {
            objects.add(view.getTarget());
            if (i != 0) {
                break;
            }
        }
        return objects;
    }
    /**
     * Returns a new list in a fixed order: activity nodes, then popup nodes, then object nodes.
     * Changing the returned list does not change the caches.
     */
    final List<RootNode> getAllData() {
        List<RootNode> result = new ArrayList<>();
        result.addAll(this.activityCache.nodes());
        result.addAll(this.viewCache.nodes());
        result.addAll(this.objectCache.nodes());
        return result;
    }
    /**
     * Resets the dispatcher first, then queues a refresh with flush set.
     */
    final void resetCaches() {
        this.dispatcher.reset();
        refresh(true);
    }
    final void postUpdate() {
        this.dispatcher.post(new PopupRefreshTask(this));
    }
    /**
     * The recorder's source comes from an optional field, so a missing key does not stop
     * processing. If the updates array is missing or malformed, the JSONException is logged and no
     * bundles are applied, but the recorder is still updated. The screen id is captured now, so
     * the StyleUpdateTask refers to the screen that was current when the update arrived.
     */
    void applyBindings(Activity activity, JSONObject json) {
        this.dispatcher.checkActivity(activity);
        this.dispatcher.checkThread();
        this.recorder.setSource(json.optString(strings[2]));
        try {
            JSONArray updates = json.getJSONArray(strings[3]);
            List<ExperimentBundle> variants = ExperimentBundle.fromJsonArray(updates);
            Integer screenId = this.idProvider.getCurrentId();
            this.appHost.applyBundles(variants, new StyleUpdateTask(this, screenId, variants));
        } catch (JSONException e) {
            Log2.debugGatedError(tag, strings[1], e);
        }
        this.recorder.update();
    }
    void applyEvents(JSONObject patches) {
        this.recorder.process(patches);
    }
    /**
     * Each call registers a new layout listener and a new scroll listener, so calling it twice for
     * one view registers both twice. When a node is given, its ids are refreshed from the id
     * generator.
     */
    void attachListeners(RootNode rootNode, final View view) {
        this.dispatcher.checkThread();
        ViewTreeObserver observer = view.getViewTreeObserver();
        if (observer != null) {
            observer.addOnGlobalLayoutListener(new LayoutListener(this));
            observer.addOnScrollChangedListener(new ScrollListener(this));
        }
        if (rootNode != null) {
            rootNode.updateIds(this.idProvider);
        }
        this.recorder.update();
    }
    final void flushChanges() {
        this.recorder.update();
    }
    /**
     * Records the activity as current before the dispatcher runs the screen-change callback.
     */
    final void onActivityResumed(Activity activity) {
        this.dispatcher.setCurrentActivity(activity);
        this.dispatcher.execute(new ScreenChangeCallback(this));
    }
    /**
     * Only bindings already cached for the activity are removed from tracking. An activity that
     * was never bound is ignored, and nothing is created for it.
     */
    final void onActivityPaused(Activity activity) {
        List<AttributeSet> bindings = this.activityCache.getBindings(activity);
        if (bindings != null) {
            this.tracker.removeTrackingEvents(bindings);
        }
    }
    void onActivityDestroyed(Activity activity) {
        this.dispatcher.clearActivity(activity);
    }
    /**
     * Stores whether the hosting activity was allowed at this moment; the value is not recomputed
     * later.
     */
    void recordVisibility(Object view, Activity activity) {
        this.visibilityByObject.put(view, isActivityAllowed(activity));
    }
    /**
     * Pairs with onObjectHidden: tracking events are added or removed only if bindings were
     * already cached for this object.
     */
    void onObjectAppeared(Object view) {
        List<AttributeSet> bindings = this.objectCache.getBindings(view);
        if (bindings != null) {
            this.tracker.addTrackingEvents(bindings);
        }
    }
    /**
     * Posts the visibility check to the dispatcher instead of running it during layout.
     */
    final void onObjectLayout(Object view, View anchor, Integer inheritedId) {
        this.dispatcher.post(new FragmentVisibilityTask(this, view, anchor, inheritedId));
    }
    void onObjectHidden(Object view) {
        List<AttributeSet> bindings = this.objectCache.getBindings(view);
        if (bindings != null) {
            this.tracker.removeTrackingEvents(bindings);
        }
    }
    void onViewAttached(PopupView dialog, final View view) {
        this.dispatcher.execute(new PopupShowCallback(this, dialog, view));
    }
    /**
     * Tracking for the popup stops at once, before the dismiss callback is handed to the
     * dispatcher.
     */
    void onViewDetached(final PopupView dialog) {
        List<AttributeSet> bindings = this.viewCache.getBindings(dialog);
        if (bindings != null) {
            this.tracker.removeTrackingEvents(bindings);
        }
        this.dispatcher.execute(new DismissPopupCallback(this, dialog));
    }
    /**
     * With filtering off every activity is allowed; with it on, UserIdentity decides.
     */
    final boolean isActivityAllowed(Activity activity) {
        return !this.filterByVisibility || UserIdentity.isExplicitlyEnabled(activity);
    }
    static final String[] strings;
    // Decodes the XOR-obfuscated string table.
    static {
        // Decoded like the other tables, using a five-value key chosen by character position
        // modulo 5.
        String[] encoded = {"", "", "", "", "", ""};
        String[] temp = new String[encoded.length];
        for (int str_index = 0; str_index < encoded.length; str_index++) {
            char[] buf = encoded[str_index].toCharArray();
            int index = 0;
            while (index < buf.length) {
                int value;
                switch (index % 5) {
                    case 0:
                        value = 66;
                        break;
                    case 1:
                        value = 107;
                        break;
                    case 2:
                        value = 15;
                        break;
                    case 3:
                        value = 108;
                        break;
                    default:
                        value = 56;
                        break;
                }
                buf[index] = (char) (buf[index] ^ value);
                index++;
            }
            temp[str_index] = new String(buf).intern();
        }
        strings = temp;
    }
}
