/*
 * Carries read-only facts about one test enrollment: the test, the chosen variant, when it started
 * and when the user enrolled, and whether the user has taken part. Only the SDK's package can
 * create it. The getters show a subset of the fields.
 */
package com.apptimize;

import java.util.Date;

/**
 * What the SDK knows of one test that the user is enrolled in.
 */
public class ApptimizeTestInfo {
    private final String testName;
    private final long testId;
    private final String testType;
    private final String enrolledVariantName;
    private final long enrolledVariantId;
    private final Date testStartedDate;
    private final Date testEnrolledDate;
    private final boolean participated;
    private final long variationKey;
    private final int range;
    /**
     * Boxed, so it can be null when there is no count.
     */
    private final Integer lifetimeParticipations;
    private final String userId;
    private final String appKey;

    /**
     * The Date objects are stored as given.
     */
    ApptimizeTestInfo(String testName, long testId, String testType, String enrolledVariantName, long enrolledVariantId,
                      Date testStartedDate, Date testEnrolledDate, boolean participated, long variationKey, int range,
                      Integer lifetimeParticipations, String userId, String appKey) {
        this.testName = testName;
        this.testId = testId;
        this.testType = testType;
        this.enrolledVariantName = enrolledVariantName;
        this.enrolledVariantId = enrolledVariantId;
        this.testStartedDate = testStartedDate;
        this.testEnrolledDate = testEnrolledDate;
        this.participated = participated;
        this.variationKey = variationKey;
        this.range = range;
        this.lifetimeParticipations = lifetimeParticipations;
        this.userId = userId;
        this.appKey = appKey;
    }

    public String getTestName() {
        return testName;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    public boolean userHasParticipated() {
        return participated;
    }
}
