/*
 * Background thread that sleeps about one second and then posts a StopWaitRunnable to the login
 * host's UI thread, so the wait view stops shortly after LoginObserver.onNext ends.
 */
package com.meltelix.wibmo.core.android.handler;

final class DelayedStopWait extends Thread {
    final LoginObserver observer;


    DelayedStopWait(LoginObserver observer) {
        this.observer = observer;

    }

    @Override
    public final void run() {
        try {
            Thread.currentThread();
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            StringBuilder sb = new StringBuilder("Error: ");
            sb.append(e);
        }
        observer.task.host.getActivity().runOnUiThread(new StopWaitRunnable(this));
    }
}
