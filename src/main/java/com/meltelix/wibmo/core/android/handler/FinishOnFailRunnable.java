/*
 * Closes the given activity and then opens the login screen through UiUtils.goToLogin;
 * LoginObserver passes it to the alert for a retryable WibmoException.
 */
package com.meltelix.wibmo.core.android.handler;

import android.app.Activity;

import com.meltelix.wibmo.core.android.UiUtils;

final class FinishOnFailRunnable implements Runnable {
    final Activity activity;
    final LoginTask task;

    FinishOnFailRunnable(LoginTask task, Activity activity) {
        this.task = task;
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.finish();
        UiUtils.goToLogin(activity);
    }
}
