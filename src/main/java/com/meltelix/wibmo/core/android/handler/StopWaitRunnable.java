/*
 * Runs on the UI thread and stops the wait view of the login task's host, which it reaches through
 * the DelayedStopWait observer.
 */
package com.meltelix.wibmo.core.android.handler;

final class StopWaitRunnable implements Runnable {
    final DelayedStopWait waiter;

    StopWaitRunnable(DelayedStopWait waiter) {
        this.waiter = waiter;
    }

    @Override
    public final void run() {
        this.waiter.observer.task.host.stopWait();

    }
}
