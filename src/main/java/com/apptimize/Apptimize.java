package com.apptimize;

/**
 * The SDK's start.
 */
public class Apptimize {

    static boolean w;

    static SdkContext c;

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

    static void a(String reason) {
    }

    static void b() {
    }

    public static void disable() {
    }
}
