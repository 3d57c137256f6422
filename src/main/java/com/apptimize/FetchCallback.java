/*
 * Counts down a shared AtomicInteger of outstanding fetches. Each success applies its result
 * through the owning task, and the callback that brings the count to zero posts the completion
 * callback. Failures count only under the CONTINUE policy.
 */
package com.apptimize;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class FetchCallback implements FetchListener {
  final FetchTask owner;
  final AtomicInteger fetchesRemaining;
  final Counter completionCallback;
  final FailurePolicy failurePolicy;

  FetchCallback(FetchTask task,
                       AtomicInteger fetches,
                       Counter callback,
                       FailurePolicy policy) {
    owner = task;
    fetchesRemaining = fetches;
    completionCallback = callback;
    failurePolicy = policy;
  }

  @Override
  public void onFetched(String experiment, Set<String> variants) {
    owner.outer.applyFetch(experiment, variants);
    // decrementAndGet is atomic, so exactly one callback sees zero: with two fetches, the first
    // leaves 1 and the second reaches 0 and posts.
    if (fetchesRemaining.decrementAndGet() == 0) {
      owner.outer.callbacks.post(completionCallback);
    }
  }

  @Override
  public void onFailed(String experiment) {
    // Under this policy a failed fetch still counts towards completion.
    if (failurePolicy == FailurePolicy.CONTINUE) {
      Log2.warningGated(ConfigFetcher.TAG, TAG);
      if (fetchesRemaining.decrementAndGet() == 0) {
        owner.outer.callbacks.post(completionCallback);
      }
    }
  }

  private static final String TAG;
  static {
    TAG = new String(new char[] {}).intern();
  }
}
