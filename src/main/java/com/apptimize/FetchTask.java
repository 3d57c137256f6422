/*
 * Runs one fetch of a group. run starts ConfigFetcher.fetch for its URL with a FetchCallback that
 * shares the group's remaining count, the done task and the failure policy.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fetches one config URL of a group of fetches; its {@link FetchCallback} counts the group down.
 */
class FetchTask extends Counter {
    final ConfigFetcher outer;
    final String url;
    final AtomicInteger remaining;
    final Counter done;
    final FailurePolicy policy;

    FetchTask(ConfigFetcher outer, String url, AtomicInteger remaining, Counter done, FailurePolicy policy) {
        this.outer = outer;
        this.url = url;
        this.remaining = remaining;
        this.done = done;
        this.policy = policy;
    }

    @Override
    public void run() {
        outer.fetch(url, new FetchCallback(this, remaining, done, policy));
    }
}
