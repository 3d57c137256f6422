/*
 * Decides whether a developer mode is blocked on this device, in one case by running a background
 * request. The constructor returns early when a build flag or the options turn the check off,
 * marks it disabled for auto-tracking, a debuggable app or a stored flag, and otherwise submits a
 * GuidRequestTask when the timestamp ends with the first 12 characters of the device id.
 * awaitResult then waits on that task once, and if finished was set by then, records a disable
 * both in the field and in key-value storage.
 */
package com.apptimize;

import android.content.Context;

import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class DeveloperModeCheck {
    public static final String logTag = DeveloperModeCheck.class.getSimpleName();

    private final Context context;
    /**
     * Device id, or null when the check was skipped or disabled; after construction it only
     * appears in log lines.
     */
    final String cachedKey;

    private boolean disabled = false;

    private Future<?> pendingCheck = null;
    /**
     * Read only after the pending task has ended; true turns the outcome into a disable.
     */
    final AtomicBoolean finished = new AtomicBoolean(false);

    public DeveloperModeCheck(Context context, SdkContext sdkContext, String apptimizeKey, String timestamp, ResultListener resultListener, ApptimizeOptions options, Properties properties) {
        this.context = context;

        // Check skipped: no key, not disabled, nothing pending, so isBlocked returns false.
        if (BuildConfig.skipDeveloperMode || options.isDeveloperModeDisabled()) {
            cachedKey = null;
            return;
        }

        if (ApptimizeManager2.isAutoTrackEnabled(properties)
                || UserIdentity.isDebuggable(context, sdkContext)
                || KeyValueStorage.getInstance().getBoolean(context, lookupStrings[3], false)) {
            // Disabled without any request; isBlocked and awaitResult both return true without
            // waiting.
            disabled = true;
            cachedKey = null;
            return;
        }

        cachedKey = UserIdentity.getDeviceId(context);

        // An id shorter than 12 characters or a missing timestamp leaves nothing pending and
        // disabled false.
        if (cachedKey == null || cachedKey.length() < 12 || timestamp == null) {
            return;
        }

        // Example: for device id abcdef0123456789, a timestamp ending in abcdef012345 submits the
        // task, which receives this object.
        if (timestamp.endsWith(cachedKey.substring(0, 12))) {
            pendingCheck = BackgroundExecutors.executor.submit(new GuidRequestTask(this, resultListener, apptimizeKey));
        }
    }

    /**
     * Inert check with null context and key and nothing pending, so isBlocked and awaitResult both
     * return false.
     */
    public DeveloperModeCheck(boolean unsupportedVersion) {
        context = null;
        cachedKey = null;
    }

    public synchronized boolean isBlocked() {
        // A pending request counts as blocked until awaitResult has consumed it.
        return disabled || pendingCheck != null;
    }

    public synchronized boolean awaitResult() {
        if (pendingCheck != null) {
            try {
                // Blocks the caller, holding this object's lock, until the task ends; an
                // interruption or a task failure is logged and the finished flag below still
                // decides the outcome.
                pendingCheck.get();
            } catch (InterruptedException e) {
                Log2.error(logTag, lookupStrings[0], e);
            } catch (ExecutionException e) {
                Log2.error(logTag, lookupStrings[2], e);
            }
            // Cleared so later calls skip the wait and just return disabled.
            pendingCheck = null;

            if (finished.get()) {
                disabled = true;
                disableDeveloperMode(context);
                if (Flags.enabled) {
                    Log2.info(logTag, lookupStrings[1] + cachedKey);
                }
            } else {
                Log2.info(logTag, lookupStrings[1] + cachedKey);
            }
        }

        return disabled;
    }

    /**
     * Stores a boolean flag in key-value storage and logs the change.
     *
     * @param context Used to store the flag
     */
    public static void disableDeveloperMode(Context context) {
        // Writes true and never clears the flag.
        KeyValueStorage.getInstance().putBoolean(context, lookupStrings[5], true);

        Log2.debug(logTag, lookupStrings[4]);
    }

    // Reverses the XOR obfuscation applied to string constants
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 76;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String lookupStrings[] = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
}
