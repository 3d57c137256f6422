/*
 * Runs as a task that asks the manager's app host whether the tracker's active experiments are
 * allowed, and if not only logs a message and stops. When allowed, the id provider assigns ids to
 * the active experiments, and if the task was built with applyImmediately it then posts an
 * ApplyRunnable wrapping itself to the manager's dispatcher. Tracker, appHost, idProvider and
 * dispatcher are all read from the shared manager at run time, not captured at construction.
 */
package com.apptimize;

import java.util.List;

class ConfigApplyTask extends Counter {
    final boolean applyImmediately;
    final PopupManager manager;

    private static final String message = decode("");

    // Strings are stored XOR-encoded and decoded once when the class is loaded
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    ConfigApplyTask(PopupManager bindingManager, boolean applyImmediately) {
        manager = bindingManager;
        this.applyImmediately = applyImmediately;
    }

    @Override
    public void run() {
        List targeting = manager.tracker.getActiveExperiments();
        if (!manager.appHost.isAllowed(targeting)) {
            Log2.infoGated(PopupManager.tag, message);
            return;
        }
        // The active list is fetched again rather than reusing targeting, so ids go to whatever
        // the tracker reports at this moment.
        manager.idProvider.assignIds(manager.tracker.getActiveExperiments());
        if (applyImmediately) {
            manager.dispatcher.post(new ApplyRunnable(this));
        }
    }

}
