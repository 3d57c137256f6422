/*
 * Keeps one ViewNode per View in a weak map and picks the node type for each view.
 * getOrCreateBinding chooses an adapter, group, leaf or general ViewTracker2 node, refreshes it on
 * creation and later only updates its provider; bindView does the same for item nodes. Most
 * helpers built in the constructor receive this tracker and reach the registry, scheduler, event
 * handler and view finder through the getters.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

public class ViewTracker {
    private final SdkContext analytics;
    /**
     * Static and shared across instances; any nonzero value switches getOrCreateBinding to the
     * general node type.
     */
    public static int createdCount = 0;

    public ViewTracker(ClassLoader classLoader, ModuleRegistry config, Scheduler scheduler, ViewEventHandler logger, SdkContext sdkContext) {
        this.config = config;
        this.scheduler = scheduler;
        this.logger = logger;
        this.adapterBinder = new AdapterBinder(this, sdkContext);
        this.groupBinder = new GroupBinder(sdkContext);
        this.viewBinder = new ViewBinder(this);
        this.dispatcher = new SetterHookListener(this);
        this.viewFinder = new ViewFinder(this, classLoader, sdkContext);
        analytics = sdkContext;

        // The count only rises when Counter.count is nonzero at construction time.
        if (Counter.count != 0) {
            createdCount++;
        }
    }


    public boolean isSupportedView(View view) {
        try {
            // Views that are instances of the class named by lookupStrings[0] are unsupported; if
            // that class cannot be loaded, every view counts as supported.
            Class<?> viewClass = Class.forName(lookupStrings[0]);
            return !viewClass.isInstance(view);
        } catch (ClassNotFoundException e) {
            Log2.warning(TAG, lookupStrings[1], e);
            return true;
        }
    }

    public ViewNode getOrCreateBinding(View view, ExperimentNode node, Integer index) {
        ViewNode binding;

        // Read once on entry, so a tracker created during this call does not change the path
        // taken.
        boolean updateEnabled = createdCount == 0;

        // Every call passes the view to the finder, whether or not a binding already exists.
        viewFinder.track(view);

        binding = getBinding(view);
        if (binding == null) {
            // Branches run in the order adapter, group, leaf, so a view matching several gets the
            // first. When updateEnabled is false each matching branch still builds its node, and
            // an adapter view is still bound to adapterBinder, but none is stored: with
            // createdCount 1 an AdapterView gets an AdapterViewNode, then ends up mapped to a
            // ViewTracker2 node.
            if (view instanceof AdapterView) {
                binding = new AdapterViewNode((AdapterView) view, node, index, this);
                adapterBinder.bind((AdapterView) view, (AdapterViewNode) binding);
                if (updateEnabled) {
                    putBinding(view, binding);
                    binding.refresh();
                    return binding;
                }
            }

            if (GroupBinder.isGroupView(view)) {
                binding = new GroupViewNode((ViewGroup) view, node, index, this);
                if (updateEnabled) {
                    putBinding(view, binding);
                    binding.refresh();
                    return binding;
                }
            }

            if (ViewFinder.isLeafView(view)) {
                binding = new LeafViewNode(view, node, index, this);
                if (updateEnabled) {
                    putBinding(view, binding);
                    binding.refresh();
                    return binding;
                }
            }

            // Reached for views no earlier branch returned for, which includes every view when
            // updateEnabled is false.
            binding = new ViewTracker2(view, node, index, this);
            putBinding(view, binding);
            binding.refresh();
        } else {
            // An existing binding of any type is kept; only its experiment node and index change,
            // with no refresh here.
            binding.updateProvider(node, index);
        }

        return binding;
    }

    /**
     * Returns the item binding for the view, creating it if the view has none yet.
     *
     * @param view  the view to bind
     * @param node  the experiment to bind
     * @param index the index for the item binding
     * @return the item binding for the view
     */
    public ViewNode bindView(View view, ExperimentNode node, Integer index) {
        ViewNode itemBinding = getBinding(view);
        // Any binding that is not an item node is replaced by a new ItemViewNode. Binding an item
        // on an adapter or group view is reported as an error but still goes ahead.
        if (itemBinding == null || !(itemBinding instanceof ItemViewNode)) {
            if (view instanceof AdapterView || GroupBinder.isGroupView(view)) {
                analytics.getErrorReporter().report(ErrorCode.ITEM_BINDING_ON_CONTAINER);
            }

            itemBinding = new ItemViewNode(view, node, index, this);
            putBinding(view, itemBinding);
            itemBinding.refresh();
        } else {
            // The provider gets a null index here, and the index is set separately through
            // setIndex.
            itemBinding.updateProvider(node, null);
            ((ItemViewNode) itemBinding).setIndex(index);
        }
        return itemBinding;
    }

    /**
     * Keys are held weakly, so an entry is removed once its View is otherwise unreachable; reads
     * and writes go through the synchronized methods below.
     */
    private final Map<View, ViewNode> bindings = new WeakHashMap<>();

    public synchronized void putBinding(View view, ViewNode binding) {
        bindings.put(view, binding);
    }

    public synchronized ViewNode getBinding(View view) {
        return bindings.get(view);
    }

    public ModuleRegistry getConfig() {
        return config;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public ViewEventHandler getLogger() {
        return logger;
    }

    public ViewFinder getViewFinder() {
        return viewFinder;
    }

    // Reverses the XOR obfuscation applied to string constants
    private static String decode(String value) {
        // Same per-index XOR scheme as the other classes with its own five keys; it runs at class
        // load to fill lookupStrings.
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String TAG = ViewTracker.class.getSimpleName();
    private final ModuleRegistry config;
    private final Scheduler scheduler;
    private final ViewEventHandler logger;
    private final AdapterBinder adapterBinder;
    private final GroupBinder groupBinder;
    final ViewBinder viewBinder;
    private final ViewFinder viewFinder;
    final SetterHookListener dispatcher;
    private static final String lookupStrings[] = new String[]{decode(""), decode("")};
}
