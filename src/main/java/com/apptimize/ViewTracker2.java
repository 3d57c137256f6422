/*
 * Binds one Android view, held weakly, to an ExperimentNode provider, and keeps a tree of such
 * bindings for its child views. applyState builds a ViewState from the provider's state and this
 * view's info, stores it, pushes state down to the children, runs each change's action through the
 * logger, and schedules a ViewPropertyApplier for the view. The values map holds property values
 * to force onto the view: applyAllValues writes them back, and onMethodInvoked schedules a rewrite
 * when a tracked method runs, with the updating flag and pendingMethods keeping those writes from
 * setting off further passes. toJson serializes geometry, properties and the whole child subtree,
 * and checks the scheduler's thread first.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker2 implements ViewNode
{
    /**
     * Log tag for the verbose and warning messages below.
     */
    static final String TAG = ViewTracker2.class.getSimpleName();
    /**
     * The view factory's logger; each change action and each matching start or end action is
     * passed to its run method.
     */
    private final ViewEventHandler actionSink;

    /**
     * Position key from the creator or from updateProvider; it goes into createViewInfo and the
     * apply log line.
     */
    private Integer viewId;
    /**
     * Source of this node's state and of the view-info chain for its ancestors; replaced by
     * updateProvider unless paused.
     */
    private ExperimentNode provider;

    // weak reference to the view being tracked
    // may be null if the view has been collected
    private final WeakReference<View> viewRef;

    /**
     * Property values to force onto the view. The same map is handed to every PropertyBinder built
     * in buildState, and applyAllValues, applyValues and applyValue read it.
     */
    Map<ViewProperty<?, ?, ?>, Object> values;
    /**
     * Last applied state; it starts empty so that an empty first build changes nothing.
     */
    ViewState state;

    final ModuleRegistry propertyFactory;

    private boolean paused = false;
    private List<ViewNode> children;
    /**
     * Id of the most recently applied state; it stays null while every build has been empty.
     */
    private Integer stateId = null;
    /**
     * Event actions from the current state; fireStartActions and fireEndActions filter them by
     * trigger.
     */
    private List<BaseEvent2> actions = new ArrayList<>();
    private final Scheduler scheduler;
    private final ViewTracker viewFactory;

    /**
     * True while applyAllValues is writing properties, so onMethodInvoked ignores callbacks caused
     * by those writes.
     */
    boolean updating = false;
    /**
     * Properties whose onMethodInvoked handling is in progress, so that a nested callback for the
     * same property returns at once.
     */
    private Set<ViewProperty<?,?,?>> pendingMethods = new HashSet<>();

    // Encoded strings, decoded in the static initializer
    static final String[] STRINGS;

    static {
        // Builds STRINGS one entry per outer pass: the current text is split into chars, each char
        // is XORed with a key chosen by its position modulo 5, and the result is interned and
        // stored at index.
        String[] decoded = new String[26];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        // The first pass, with next at -1, takes the default case and fills slot 0; cases 0 to 23
        // fill slots 1 to 24, and case 24 fills slot 25 and publishes the array, so all 26 slots
        // are set once.
        outer: while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int phase;
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int at = pos;
                    // Phase 0 runs only while pos is below end, so end is non-zero and this loop
                    // transforms exactly one char per entry.
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 76;
                                break;
                            case 1:
                                key = 73;
                                break;
                            case 2:
                                key = 67;
                                break;
                            case 3:
                                key = 71;
                                break;
                            default:
                                key = 15;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    phase = 1;
                    continue;
                }
                if (end <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue outer;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue outer;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            next = 6;
                            continue outer;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            next = 7;
                            continue outer;
                        case 7:
                            target[index] = value;
                            target = decoded;
                            index = 9;
                            encoded = "";
                            next = 8;
                            continue outer;
                        case 8:
                            target[index] = value;
                            target = decoded;
                            index = 10;
                            encoded = "";
                            next = 9;
                            continue outer;
                        case 9:
                            target[index] = value;
                            target = decoded;
                            index = 11;
                            encoded = "";
                            next = 10;
                            continue outer;
                        case 10:
                            target[index] = value;
                            target = decoded;
                            index = 12;
                            encoded = "";
                            next = 11;
                            continue outer;
                        case 11:
                            target[index] = value;
                            target = decoded;
                            index = 13;
                            encoded = "";
                            next = 12;
                            continue outer;
                        case 12:
                            target[index] = value;
                            target = decoded;
                            index = 14;
                            encoded = "";
                            next = 13;
                            continue outer;
                        case 13:
                            target[index] = value;
                            target = decoded;
                            index = 15;
                            encoded = "";
                            next = 14;
                            continue outer;
                        case 14:
                            target[index] = value;
                            target = decoded;
                            index = 16;
                            encoded = "";
                            next = 15;
                            continue outer;
                        case 15:
                            target[index] = value;
                            target = decoded;
                            index = 17;
                            encoded = "";
                            next = 16;
                            continue outer;
                        case 16:
                            target[index] = value;
                            target = decoded;
                            index = 18;
                            encoded = "";
                            next = 17;
                            continue outer;
                        case 17:
                            target[index] = value;
                            target = decoded;
                            index = 19;
                            encoded = "";
                            next = 18;
                            continue outer;
                        case 18:
                            target[index] = value;
                            target = decoded;
                            index = 20;
                            encoded = "";
                            next = 19;
                            continue outer;
                        case 19:
                            target[index] = value;
                            target = decoded;
                            index = 21;
                            encoded = "";
                            next = 20;
                            continue outer;
                        case 20:
                            target[index] = value;
                            target = decoded;
                            index = 22;
                            encoded = "";
                            next = 21;
                            continue outer;
                        case 21:
                            target[index] = value;
                            target = decoded;
                            index = 23;
                            encoded = "";
                            next = 22;
                            continue outer;
                        case 22:
                            target[index] = value;
                            target = decoded;
                            index = 24;
                            encoded = "";
                            next = 23;
                            continue outer;
                        case 23:
                            target[index] = value;
                            target = decoded;
                            index = 25;
                            encoded = "";
                            next = 24;
                            continue outer;
                        case 24:
                            target[index] = value;
                            // STRINGS is assigned only after its last slot is filled.
                            STRINGS = decoded;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue outer;
                    }
                }
                phase = 0;
            }
        }
    }

    public ViewTracker2(View view, ExperimentNode provider, Integer viewId, ViewTracker viewFactory) {
        // A weak reference, so the binding does not keep a removed view alive; every method checks
        // for a collected view and then does nothing or returns an empty result.
        this.viewRef = new WeakReference<>(view);
        this.provider = provider;
        this.viewId = viewId;

        values = new HashMap<>();

        this.viewFactory = viewFactory;
        // Config, scheduler and logger all come from viewFactory, so it must be fully set up
        // before bindings are made.
        propertyFactory = viewFactory.getConfig();
        scheduler = viewFactory.getScheduler();
        actionSink = viewFactory.getLogger();

        // Children stay empty until refresh or updateChildren collects them.
        this.children = new ArrayList<>();
        this.state = ViewState.empty();
    }

    /**
     * Applies the state, then collects the child bindings.
     */
    @Override
    public void refresh() {
        // Order matters: the state is applied while children still holds the previous list, so the
        // child pass inside applyNewState reaches the old bindings, and the new list is only
        // collected afterwards.
        applyState();
        children = collectChildren();
    }

    /**
     * Sets a new provider for this binding unless it is paused, then
     * refreshes the binding.
     */
    @Override
    public void updateProvider(ExperimentNode provider, Integer viewId) {
        // When paused, the old provider and viewId stay, but the state is still rebuilt from them.
        if (!paused) {
            this.provider = provider;
            this.viewId = viewId;
        }
        this.applyState();
    }

    /**
     * Pause this view binding.  Once paused, the binding keeps its provider.
     */
    @Override
    public void pause() {
        paused = true;
    }

    /**
     * Build a new state for the represented view.  This method does
     * not apply the state, that is done through applyState().
     */
    private ViewState buildState() {
        View v = viewRef.get();
        if (v == null) {
            return ViewState.empty();
        }
        // Combines the provider's current state with this view's info; the PropertyBinder gets the
        // live values map, not a copy made here.
        return provider.getState().forView(createViewInfo(v), new PropertyBinder(propertyFactory, v, values));

    }

    /**
     * Apply state to this view.
     */
    @Override
    public void applyState() {
        applyNewState(buildState());
    }

    private void applyNewState(ViewState newState) {
        // Two empty states in a row return at once, without logging, child updates, action runs,
        // layout scheduling or a stateId change.
        if (state.isEmpty() && newState.isEmpty()) {
            return;
        }
        // The change count logged is that of the state being replaced, because the assignment
        // comes after this line.
        LogWriter.logKeyValueWithStack(STRINGS[16] + viewId + STRINGS[18] + state.getChanges().size(), viewRef.get());
        this.state = newState;
        // Children are updated only after this.state is replaced, so a child whose provider is
        // this node builds from the new state.
        for (ViewNode child : children) {
            child.applyState();
        }
        // Every change's action runs on each apply, so applying the same non-empty state twice
        // runs its actions twice.
        for (JsonEntity change : state.getChanges()) {
            LogWriter.logKeyValue(STRINGS[17], change);
            actionSink.run(change.getAction());
        }
        actions = state.getActions();
        // Schedules a ViewPropertyApplier for the view; it does not apply anything inline.
        notifyLayout();

        this.stateId = newState.getId();
    }

    @Override
    public JSONObject toJson() {
        return buildJson();
    }

    /**
     * Collects the bindings of the child views the view factory accepts.
     */
    protected List<ViewNode> collectChildren() {
        // A new list is built on every call; a collected view or one that is not a ViewGroup gives
        // an empty list.
        List<ViewNode> cache = new ArrayList<>();
        View view = viewRef.get();
        if (view == null) {
            return cache;
        }

        if (view instanceof ViewGroup == false) {
            return cache;
        }

        ViewGroup group = (ViewGroup) view;
        int childCount = group.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View v = group.getChildAt(i);

            // only views accepted by the view factory get a binding
            if (viewFactory.isSupportedView(v)) {
                // The child's index within the group becomes its id, so ids follow child order and
                // shift if children are inserted or reordered.
                ViewNode binding = viewFactory.getOrCreateBinding(v, this, Integer.valueOf(i));
                cache.add(binding);
            }
        }
        return cache;
    }

    @Override
    public void updateChildren() {
        // The old list is kept so that bindings which dropped out can still be reached below.
        List<ViewNode> original = children;

        children = collectChildren();

        // gather all nodes below the new children
        Set<ExperimentNode> p = new HashSet<>();
        // Gathers every node under the new children, the active set.
        collectChildTrackers(p);

        for (ViewNode child : original) {
            // Each old child walks its subtree and reapplies values on nodes missing from the
            // active set. For example, old children A and B and new children A and C: B is not in
            // the set, so B (unless paused) and its descendants not in the set reapply their
            // values, while A is left alone.
            child.applyChildChanges(false, p);
        }
    }

    /**
     * Adds our children and, recursively, the children beneath them.
     */
    @Override
    public void collectChildTrackers(Set<ExperimentNode> p) {
        // Depth-first; because p is a set, a node reached twice is stored once.
        for (ViewNode child : children) {
            p.add(child);
            child.collectChildTrackers(p);
        }
    }

    private JSONObject buildJson() {
        // Checked before any view access, since the view is read from here on.
        scheduler.checkThread();

        View v = viewRef.get();
        if (v == null) {
            return new JSONObject();
        }

        // Build up the json object for this view
        JSONObject vj = buildViewJson(v);

        // Describes the view's properties, and applyValues then fills in the value each one
        // currently has.
        JSONArray valueJson = propertyFactory.describeProperties(v);

        // Fill in the current values
        applyValues(v, valueJson);

        // Log a message if we found no values for this view
        if (valueJson.length() == 0) {
            Log2.verboseGated(TAG, STRINGS[22] + v.getClass().getName());
        }

        JSONArray cj = new JSONArray();
        // Each child serializes its own subtree, so the result covers every binding below this
        // one.
        for (ExperimentNode child : children) {
            JSONObject json = child.toJson();
            cj.put(json);
        }
        vj.put(STRINGS[23], cj);
        vj.put(STRINGS[21], valueJson);

        return vj;
    }

    private void applyValues(View view, JSONArray valueJson) {
        for (int i = 0; i < valueJson.length(); i++) {
            JSONObject value = valueJson.getJSONObject(i);
            // Each described entry is matched back to its property by id before its value is
            // chosen.
            String propertyId = value.getString(STRINGS[12]);
            ViewProperty<?,?,?> property = this.propertyFactory.findProperty(view, propertyId);

            Object baseline;
            // A stored value in values takes priority; only without one is the entry's own value
            // under the other key copied over. For example, with 0.5 stored for a property, 0.5 is
            // written even if the entry already holds 1.0.
            if (values.containsKey(property)) {
                baseline = values.get(property);
            }
            else {
                baseline = value.get(STRINGS[14]);
            }
            value.put(STRINGS[13], baseline);
        }
    }

    @Override
    public ViewState getState() {
        return state;
    }

    @Override
    public List<AttributeSet> getViewInfos() {
        View v = viewRef.get();
        if (v == null) {
            return new ArrayList<>();
        }
        // The provider's list gets this view's info appended to it directly, giving a chain that
        // ends with this view.
        List<AttributeSet> vl = provider.getViewInfos();
        AttributeSet vi = createViewInfo(v);
        vl.add(vi);
        return vl;
    }

    protected AttributeSet createViewInfo(View v) {
        // The info is built from the view's class and this node's viewId.
        return ProxyCache.getOrCreate(STRINGS[19], v.getClass(), null, this.viewId);
    }

    private JSONObject buildViewJson(View view) {
        // The offset is added to getLeft and getTop below, so the x and y written are shifted by
        // it and are not the raw layout positions.
        Point offset = ViewGeometry.getOffset(view);
        JSONObject json = new JSONObject();
        json.put(STRINGS[3], view.getLeft() + offset.x);
        json.put(STRINGS[8], view.getClass().getName());
        json.put(STRINGS[9], AttributeSet.toJsonArray(getViewInfos()));
        json.put(STRINGS[2], getClickableTypes(view));
        json.put(STRINGS[5], createChildJson(view));
        json.put(STRINGS[6], view.getWidth());
        json.put(STRINGS[7], view.getTop() + offset.y);
        json.put(STRINGS[10], view.getHeight());
        json.put(STRINGS[11], ViewGeometry.getVisibility(view));

        // The group description is only added on API level 18 (JELLY_BEAN_MR2) or higher.
        if (view instanceof ViewGroup && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            json.put(STRINGS[4], ViewGroupDescriber.describe((ViewGroup) view));
        }
        return json;
    }

    private JSONObject createChildJson(View view) {
        return new ViewDetailsJson(this, view);
    }

    protected JSONArray getClickableTypes(View view) {
        JSONArray array = new JSONArray();
        // The array holds one entry for a clickable view and stays empty otherwise.
        if (view.isClickable()) {
            array.put(STRINGS[20]);
        }
        return array;
    }

    @Override
    public void applyChildChanges(boolean onlyWhenPaused, Set<ExperimentNode> activeNodes) {
        // A paused node ignores the call, and so does its whole subtree, unless onlyWhenPaused is
        // true; children are always called with false.
        if (paused && !onlyWhenPaused) {
            return;
        }

        // reset the values if this node is no longer among the active ones
        if (!activeNodes.contains(this)) {
            // Nodes outside the active set reapply their stored values.
            clearValues();
        }

        for (ExperimentNode child : children) {
            child.applyChildChanges(false, activeNodes);
        }
    }

    private void clearValues() {
        // An empty skip set means no property is skipped; the values map itself is not emptied.
        Set<ViewProperty> set = Collections.emptySet();
        applyAllValues(set);
    }

    void applyAllValues(Collection<ViewProperty> skipKeys) {
        // Thread check before reading the view or writing any property.
        scheduler.checkThread();
        View view = viewRef.get();
        if (view == null) {
            return;
        }

        // Support recursion
        // So that the change applied to the property does not trigger re-applying the state
        // we flag ourselves as updating
        boolean oldUpdating = updating;
        updating = true;
        try {

            // Apply each attribute if it has been changed
            if (values.isEmpty() == false) {
                for (Map.Entry<ViewProperty<?, ?, ?>, Object> entry : values.entrySet()) {
                    ViewProperty property = entry.getKey();

                    if (skipKeys.contains(property)) {
                        continue;
                    }

                    // we need to know if we really need to apply the value
                    // so grab the baseline
                    boolean needsSetting = true;
                    try {
                        Object baseline = property.getValue(view);
                        // A value is written only when JsonMapper.isEqual finds it differs from
                        // what the view holds. For example, the view holds 1.0 and 1.0 is stored,
                        // so no setter runs.
                        needsSetting = !JsonMapper.isEqual(baseline, entry.getValue());
                        if (needsSetting) {
                            property.setValue(view, entry.getValue());
                        }
                    } catch (ViewException e) {
                        Log2.warning(TAG, STRINGS[1] + property.getName(), e);
                    } catch (JSONException e) {
                        Log2.warning(TAG, STRINGS[0] + property.getName(), e);
                    }
                }
            }
        }

        // Always clean up our updating flag if this throws
        finally {
            updating = oldUpdating;
        }
    }

    private void applyValue(ViewProperty property) {
        // Must run on the main thread; any other thread gets an IllegalStateException.
        if (!UserIdentity.isOnMainThread()) {
            throw new IllegalStateException(STRINGS[25]);
        }

        // Only properties with a stored value are reapplied
        if (!values.containsKey(property)) {
            return;
        }

        View view = viewRef.get();
        if (view == null) {
            return;
        }
        // The write is scheduled as a PropertyValueTask, not done inline.
        PropertyValueTask task = new PropertyValueTask(this, property, view);
        scheduler.schedule(task);
    }

    private void notifyLayout() {
        View view = viewRef.get();
        if (view == null) {
            return;
        }
        ViewPropertyApplier applier = new ViewPropertyApplier(this, view);
        // The applier is scheduled against this specific view.
        scheduler.scheduleForView(view, applier);
    }

    @Override
    public void onMethodInvoked(final ViewProperty<?,?,?> property, Method method) {
        // Callbacks caused by applyAllValues' own writes are ignored.
        if (updating) {
            return;
        }
        if (pendingMethods.contains(property)) {
            return;
        }

        try {
            // The property is marked before any work and unmarked in finally, so the guard is
            // released even when applyValue throws off the main thread.
            pendingMethods.add(property);
            if (BuildConfig.DEBUG) {
                MethodTracer.trace(property, method);
            }
            applyValue(property);

            // as a method has been run, we would like to reapply state
            applyState();
        }
        finally {
            pendingMethods.remove(property);
        }
    }

    protected WeakReference<View> getViewRef() {
        // Gives subclasses the same weak reference, which may already be cleared.
        return viewRef;
    }

    @Override
    public void fireStartActions() {
        // Only actions whose trigger equals the start string run; before a non-empty state is
        // applied, the list is empty and nothing runs.
        for (BaseEvent2 action : actions) {
            if (action.getTrigger().equals(STRINGS[24])) {
                actionSink.run(action.getAction());
            }
        }
    }

    @Override
    public void fireEndActions() {
        // Same as fireStartActions, filtered on the end string.
        for (BaseEvent2 action : actions) {
            if (action.getTrigger().equals(STRINGS[15])) {
                actionSink.run(action.getAction());
            }
        }
    }
}
