/*
 * Holds the shared services of one SDK instance. Settings, timers and the experiment store come
 * from the constructor. The event reporter, error reporter and manager are built in field order,
 * each from the one before, so the error reporter sends through this event reporter. The scheduler
 * is not held: getScheduler returns the process-wide Scheduler2, creating and starting its thread
 * on the first call.
 */
package com.apptimize;

/**
 * The SDK's context: the settings, reporters, runtime, scheduler and timers that every part of one
 * SDK instance reaches through one handle.
 */
class SdkContext {
    private final Config settings;
    private final EventReporter eventReporter = new EventReporter();
    private final ErrorReporter errorReporter = new ErrorReporter(eventReporter);
    private final ApptimizeManager config = new ApptimizeManager(errorReporter);
    private final Timers timers;
    private final ExperimentStore experimentStore;

    SdkContext(Config settings, Timers timers, ExperimentStore experimentStore) {
        this.settings = settings;
        this.timers = timers;
        this.experimentStore = experimentStore;
    }

    Config getSettings() {
        return settings;
    }

    ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    EventReporter getEventReporter() {
        return eventReporter;
    }

    /** The process manager: cross-process calls, the service connection and the storage lock. */
    ApptimizeManager getConfig() {
        return config;
    }

    Scheduler2 getScheduler() {
        return Scheduler2.getInstance();
    }

    Timers getTimers() {
        return timers;
    }

    ExperimentStore getExperimentStore() {
        return experimentStore;
    }
}
