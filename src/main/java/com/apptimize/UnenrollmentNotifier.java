/*
 * Adapts EnrollmentListener to ExperimentManager: each event goes straight to the matching notify
 * method, on the caller's thread.
 */
package com.apptimize;

/**
 * Hands ExperimentManager's enrollment changes to the app's enrollment listener.
 */
class UnenrollmentNotifier implements EnrollmentListener {
    final ExperimentManager manager;

    UnenrollmentNotifier(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onUnenrolled(Variant variant, Apptimize.UnenrollmentReason reason) {
        manager.notifyEnrollmentChanged(variant, reason);
    }

    @Override
    public void onEnrolled(Variant variant) {
        manager.notifyEnrollmentAdded(variant);
    }
}
