package com.apptimize;

class ExperimentRunNotifyTask extends Counter {
    final ExperimentManager dataStore;
    final Apptimize.OnExperimentRunListener onExperimentRunListenerCopy;
    final Variant abVariant;
    final boolean firstRun;

    ExperimentRunNotifyTask(ExperimentManager dataStore, Apptimize.OnExperimentRunListener onExperimentRunListenerCopy, Variant abVariant, boolean firstRun) {
        this.dataStore = dataStore;
        this.onExperimentRunListenerCopy = onExperimentRunListenerCopy;
        this.abVariant = abVariant;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        String experimentName = abVariant.getTestName();
        String variantName = abVariant.getVariantName();
        onExperimentRunListenerCopy.onExperimentRun(experimentName, variantName, firstRun);
    }
}
