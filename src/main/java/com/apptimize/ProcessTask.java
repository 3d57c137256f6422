/*
 * Holds the arguments of one syncer call until the task runs. It then has the syncer process the
 * item against the state, the pending event, the interaction ids and the variables, and runs the
 * completion task after that.
 */
package com.apptimize;

import java.util.Set;

/**
 * Evaluates a config item once the value providers are ready, then runs the completion task.
 */
class ProcessTask extends Counter {
    private final ConfigSyncer syncer;
    private final Syncable item;
    private final VariableState vars;
    private final PendingEvent pending;
    private final Set<Long> interactions;
    private final ConfigSnapshot2 variables;
    private final Counter complete;

    ProcessTask(ConfigSyncer syncer, Syncable item, VariableState vars, PendingEvent pending,
                Set<Long> interactions, ConfigSnapshot2 variables, Counter complete) {
        this.syncer = syncer;
        this.item = item;
        this.vars = vars;
        this.pending = pending;
        this.interactions = interactions;
        this.variables = variables;
        this.complete = complete;
    }

    @Override
    public void run() {
        syncer.processEvent(item, vars, pending, interactions, variables);
        // This runs only after processEvent returns; if processEvent throws, complete is not run.
        complete.run();
    }
}
