/*
 * Sets the SDK up through a loader that builds its parts and a startup task that runs them, then
 * hands back the loader's manager. The static fields hold the SDK context and the running manager,
 * which the disable path and the service read. Setting up and turning off both run here, so the
 * SDK context must exist before disabling does anything.
 */
package com.apptimize;

import android.content.Context;

import java.util.Properties;

/**
 * The SDK's start: setup creates the SDK's parts, joins them and starts them, and returns the
 * ApptimizeManager2 through which the app runs tests, reads variables and tracks events.
 */
public class Apptimize {
    private static final String TAG = Apptimize.class.getSimpleName();

    static boolean w;

    static SdkContext c;

    static ApptimizeManager2 manager;

    public static ApptimizeManager2 setup(Context context, String appKey) {
        // Uses default options and empty properties.
        return setup(context, appKey, new ApptimizeOptions(), new Properties());
    }

    /**
     * Synchronized, so two setups never build their parts at the same time.
     */
    public static synchronized ApptimizeManager2 setup(Context context, String appKey, ApptimizeOptions options, Properties properties) {
        // Trimmed before the loader is built, so every part sees the trimmed properties.
        ApptimizeManager2.trimProperties(properties);
        ComponentLoader loader = new ComponentLoader(context, appKey, options, properties);
        new ComponentStartupTask(loader).run();
        return loader.manager;
    }

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, IsFirstTestRun isFirstTestRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public enum IsFirstTestRun {
        YES, NO
    }

    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED, EXPERIMENT_STOPPED, EXPERIMENT_WINNER_SELECTED, VARIANT_CHANGED, OTHER
    }

    /** The SDK can't run here: logs why and turns it off. */
    static void a(String reason) {
        Log2.warning(TAG, reason);
        disable();
    }

    /** The kill switch changed: logs whether the SDK is now on. */
    static void b() {
        Log2.info(TAG, String.valueOf(c != null && c.getSettings().isEnabled()));
    }

    /** Turns the SDK off in this process and, through the service, in the app's other processes. */
    public static void disable() {
        // Before the SDK context exists there is nothing to turn off, and the call returns
        // quietly.
        if (c == null) {
            return;
        }
        // The setting is turned off first, so the steps after it already run with the SDK off.
        c.getSettings().setEnabled(false);
        // Read once into a local, so the null check and both calls act on the same manager even if
        // the field changes meanwhile.
        ApptimizeManager2 running = manager;
        if (running != null) {
            running.getDataStore().stop();
            running.getSyncManager().setDisabled(true);
        }
        c.getConfig().start();
    }
}
