/*
 * A Runnable that passes its stored Counter and UserIdentity.logTag to Dispatcher2.dispatch when
 * run.
 */
package com.apptimize;

final class PostRunnable implements Runnable {
  final Counter runnable;

  PostRunnable(Counter runnable) {
    this.runnable = runnable;
  }

  @Override
  public void run() {
    Dispatcher2.dispatch(UserIdentity.logTag, this.runnable);
  }
}
