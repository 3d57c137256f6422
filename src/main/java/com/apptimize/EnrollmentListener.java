/*
 * Callbacks fired for each variant whose enrollment changes, with a reason for each unenrollment.
 */
package com.apptimize;

/**
 * Hears of the variants a user leaves and enters between two experiment snapshots.
 */
public interface EnrollmentListener {
    void onUnenrolled(Variant variant, Apptimize.UnenrollmentReason reason);

    void onEnrolled(Variant variant);
}
