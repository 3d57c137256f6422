/*
 * Calls the experiment-run listener with the test name and variant name taken from the stored
 * variant, passing firstRun through unchanged, so the callback happens on whichever thread runs
 * this task.
 */
package com.apptimize;

class ExperimentRunNotifyTask extends Counter {
    final ExperimentManager dataStore;
    final Apptimize.OnExperimentRunListener listener;
    final Variant abVariant;
    final boolean firstRun;

    ExperimentRunNotifyTask(ExperimentManager dataStore, Apptimize.OnExperimentRunListener listener, Variant abVariant, boolean firstRun) {
        this.dataStore = dataStore;
        this.listener = listener;
        this.abVariant = abVariant;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        String experimentName = abVariant.getTestName();
        String variantName = abVariant.getVariantName();
        listener.onExperimentRun(experimentName, variantName, firstRun);
    }
}
