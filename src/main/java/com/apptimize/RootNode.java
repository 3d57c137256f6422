/*
 * Each factory builds the first binding from ProxyCache with a key string and the screen's
 * classes. The node holds the root view weakly, so the tree does not keep a closed screen alive.
 * updateIds recomputes state from the generator's style version, the bindings and the bundles,
 * then makes sure the root view has a binding in the tracker. The tree calls toJson,
 * applyChildChanges and collectChildTrackers go to that view's node and do nothing once the view
 * has been collected.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * The root of one screen's node tree (an activity, a popup or a fragment's view): it holds the
 * screen's bindings, which begin the path of every view below it, and hands the bundles in force
 * down to the node of its root view.
 */
class RootNode implements ExperimentNode {
    private final WeakReference<View> viewRef;
    private final ViewTracker viewTracker;
    private final List<AttributeSet> bindings = new ArrayList<>();
    /**
     * Empty until the first updateIds call; the factories never call it, so a new node reports
     * empty state.
     */
    private ViewState state = ViewState.empty();

    private RootNode(View view, AttributeSet screen, ViewTracker viewTracker) {
        this.viewRef = new WeakReference<>(view);
        this.viewTracker = viewTracker;
        this.bindings.add(screen);
    }

    static RootNode forActivity(Activity activity, IdGenerator ids, ViewTracker viewTracker) {
        AttributeSet screen = ProxyCache.getOrCreate(PopupManager.strings[0], activity.getClass(), null);
        return new RootNode(ViewUtils.getRootView(activity), screen, viewTracker);
    }

    static RootNode forPopup(PopupView popup, Activity activity, View view, IdGenerator ids, ViewTracker viewTracker) {
        AttributeSet screen = ProxyCache.getOrCreate(PopupManager.strings[4], popup.getTarget().getClass(), activity.getClass());
        return new RootNode(view, screen, viewTracker);
    }

    static RootNode forObject(Object object, View view, Integer position, IdGenerator ids, ViewTracker viewTracker) {
        AttributeSet screen = ProxyCache.getOrCreate(PopupManager.strings[5], object.getClass(), null, position);
        return new RootNode(view, screen, viewTracker);
    }

    /** Takes the bundles in force from the generator and applies them to the screen's views. */
    void updateIds(IdGenerator ids) {
        // The bindings are copied through getViewInfos, so a later attach does not change the list
        // that this state was built from.
        state = ViewState.forRoot(ids.getStyleVersion(), getViewInfos(), ids.getBundles());
        View view = viewRef.get();
        // A collected view skips the tracker call, but the state is still updated.
        if (view != null) {
            viewTracker.getOrCreateBinding(view, this, null);
        }
    }

    void applyStyles(IdGenerator ids) {
        updateIds(ids);
    }

    /** Adds a binding (a fragment's page), then applies the bundles again. */
    void attach(AttributeSet binding, IdGenerator ids) {
        bindings.add(binding);
        updateIds(ids);
    }

    /**
     * Returns the live list, unlike getViewInfos, which returns a copy; adding to it directly does
     * not re-run updateIds.
     */
    List<AttributeSet> getBindings() {
        return bindings;
    }

    private ViewNode getChild() {
        View view = viewRef.get();
        return view == null ? null : viewTracker.getBinding(view);
    }

    @Override
    public JSONObject toJson() {
        ViewNode child = getChild();
        // With no view or no binding, this gives an empty object rather than null.
        return child == null ? new JSONObject() : child.toJson();
    }

    @Override
    public List<AttributeSet> getViewInfos() {
        return new ArrayList<>(bindings);
    }

    @Override
    public void applyChildChanges(boolean fromResume, Set<ExperimentNode> updatedModels) {
        ViewNode child = getChild();
        if (child != null) {
            child.applyChildChanges(fromResume, updatedModels);
        }
    }

    @Override
    public ViewState getState() {
        return state;
    }

    @Override
    public void collectChildTrackers(Set<ExperimentNode> targets) {
        ViewNode child = getChild();
        if (child != null) {
            // The child is added before its own subtree is walked.
            targets.add(child);
            child.collectChildTrackers(targets);
        }
    }
}
