package com.apptimize;

class TestRunNotifyTask extends Counter {
    final ExperimentManager dataStore;
    final Apptimize.OnTestRunListener onTestRunListenerCopy;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;

    TestRunNotifyTask(ExperimentManager dataStore, Apptimize.OnTestRunListener onTestRunListenerCopy, ApptimizeTestInfo testInfo, boolean firstRun) {
        this.dataStore = dataStore;
        this.onTestRunListenerCopy = onTestRunListenerCopy;
        this.testInfo = testInfo;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        Apptimize.IsFirstTestRun isFirstTestRun;
        if (firstRun) {
            isFirstTestRun = Apptimize.IsFirstTestRun.YES;
        } else {
            isFirstTestRun = Apptimize.IsFirstTestRun.NO;
        }
        onTestRunListenerCopy.onTestRun(testInfo, isFirstTestRun);
    }
}
