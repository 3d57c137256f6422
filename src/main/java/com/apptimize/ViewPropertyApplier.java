/*
 * Applies the tracker's stored property state to one view. A first pass collects each property the
 * factory resolves on this view from the state labels and hands that set to
 * tracker.applyAllValues. A second pass, for each state entry, records the view's value in
 * tracker.values the first time a property is seen, then sets the payload if it differs.
 * tracker.updating is raised around each read and write, and the view is asked to lay out again
 * only after a value changed.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

class ViewPropertyApplier extends Counter {
    final View view;
    final ViewTracker2 tracker;

    private static final String[] strings;

    static {
        String[] encoded = {"", "", ""};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Strings are stored XOR-encoded and decoded once when the class is loaded
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 86;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    ViewPropertyApplier(ViewTracker2 tracker2, View referredView) {
        tracker = tracker2;
        view = referredView;
    }

    @Override
    public void run() {
        int loopFlag = Counter.count;
        // A set, so a property matched by several state entries reaches applyAllValues once.
        Set<ViewProperty> propsOnCurrentView = new HashSet<>();
        for (JsonStateEntry stateEntry : tracker.state.getState()) {
            ViewProperty property = tracker.propertyFactory.findProperty(view, stateEntry.getLabel());
            if (property != null) {
                propsOnCurrentView.add(property);
            }
            if (loopFlag != 0) {
                break;
            }
        }
        tracker.applyAllValues(propsOnCurrentView);
        boolean requestLayout = false;
        for (JsonStateEntry stateEntry2 : tracker.state.getState()) {
            ViewProperty property2 = tracker.propertyFactory.findProperty(view, stateEntry2.getLabel());
            if (property2 == null) {
                Log2.warning(ViewTracker2.TAG, String.format(strings[0], view.toString(), stateEntry2.getLabel()));
                if (loopFlag == 0) {
                    continue;
                }
            }
            // The earlier flag is restored in finally rather than reset to false, so a run nested
            // inside an outer update leaves the outer flag set.
            boolean wasUpdating = tracker.updating;
            try {
                tracker.updating = true;
                Object currentValue = property2.getValue(view);
                // Only the first value seen is kept, so tracker.values holds the view's value from
                // before any payload was applied, even across repeated runs.
                if (!tracker.values.containsKey(property2)) {
                    tracker.values.put(property2, currentValue);
                }
                // Equal values are skipped, so no needless setValue or layout request happens; a
                // payload equal to the current value leaves requestLayout false.
                if (!JsonMapper.isEqual(currentValue, stateEntry2.getPayload())) {
                    property2.setValue(view, stateEntry2.getPayload());
                    requestLayout = true;
                }
            } catch (JSONException e) {
                Log2.warningGated(ViewTracker2.TAG, strings[1] + property2.getName(), e);
            } catch (ViewException e2) {
                Log2.warningGated(ViewTracker2.TAG, strings[2] + property2.getName(), e2);
            } finally {
                tracker.updating = wasUpdating;
            }
            if (loopFlag != 0) {
                break;
            }
        }
        // Layout is requested at most once per run, after every property has been set.
        if (!tracker.values.isEmpty() && requestLayout) {
            this.view.requestLayout();
        }
    }
}
