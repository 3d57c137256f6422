/*
 * Flushes the persister when run, but only if the SDK settings report enabled at that moment;
 * otherwise it does nothing.
 */
package com.apptimize;

final class PersisterFlushTask extends Counter {
    final SdkContext env;
    final Persister persister;

    PersisterFlushTask(SdkContext env, Persister persister) {
        this.env = env;
        this.persister = persister;
    }

    @Override
    public void run() {
        if (env.getSettings().isEnabled()) persister.flush();
    }
}
