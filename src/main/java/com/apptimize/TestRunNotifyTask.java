/*
 * Turns the boolean firstRun into the listener's IsFirstTestRun value, YES for true and NO for
 * false, and passes it with the test info to the test-run listener when run.
 */
package com.apptimize;

class TestRunNotifyTask extends Counter {
    final ExperimentManager dataStore;
    final Apptimize.OnTestRunListener listener;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;

    TestRunNotifyTask(ExperimentManager dataStore, Apptimize.OnTestRunListener listener, ApptimizeTestInfo testInfo, boolean firstRun) {
        this.dataStore = dataStore;
        this.listener = listener;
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
        listener.onTestRun(testInfo, isFirstTestRun);
    }
}
