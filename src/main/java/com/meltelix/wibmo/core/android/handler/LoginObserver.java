/*
 * Handles the login result on the main thread. On success it chains ProfilePicCheck on the io
 * scheduler into BankSelectObserver and adds that subscription to the task's composite. On failure
 * it shows the auth-failed alert. In both cases the finally block starts DelayedStopWait and
 * resets the orientation. onError chooses an alert message by exception type and stops the wait
 * view at once.
 */
package com.meltelix.wibmo.core.android.handler;

import android.app.Activity;

import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.hdfc.R;

import java.net.UnknownHostException;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import rx.Observable;
import rx.Observer;

final class LoginObserver implements Observer {
    final LoginTask task;

    LoginObserver(LoginTask task) {
        this.task = task;
    }

    @Override
    public final void onNext(Object val) {
        Map<String, Boolean> result = (Map<String, Boolean>) val;
        StringBuilder append = new StringBuilder("postLogin onNext ").append(result);
        try {
            // The unboxing assumes both keys exist; a missing key throws NullPointerException
            // here.
            task.selectBank = result.get("selectBank");
            final boolean loginFlag = result.get("loginFlag");

            WibmoEvent eventLog2 = new WibmoEvent();
            eventLog2.setEventType(WibmoEvent.TYPE_TIME);
            // For example, a startTime of 1000 and an endTime of 3500 log a duration of 2500 ms.
            eventLog2.setValue(task.endTime - task.startTime);
            eventLog2.setStatus(loginFlag ? "Pass" : "Failed");
            WibmoEventService.enqueueEvent(task.host.getActivity().getApplicationContext(), "Login", eventLog2);
            if (loginFlag) {
                final Activity executeFrom = task.host.getActivity();
                // loginSubscription now points at the profile-photo chain, and it is also added to
                // the composite, so unsubscribing the composite cancels both steps.
                task.loginSubscription = Observable.create(new ProfilePicCheck(task, executeFrom)).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new BankSelectObserver(task));
                task.subscriptions.add(task.loginSubscription);
                // The return still runs the finally block, so the wait view is stopped about a
                // second later even while the profile step is running.
                return;
            }
            UiUtils.showAlert(task.host.getActivity(), task.host.getActivity().getString(R.string.error_auth_failed));
        } finally {
            new DelayedStopWait(this).start();
            UiUtils.resetOrientation(task.host.getActivity());

        }
    }

    @Override
    public final void onCompleted() {
    }

    @Override
    public final void onError(Throwable e) {
        StringBuilder sb = new StringBuilder("Error: ");
        sb.append(e);
        final Activity sourceActivity = task.host.getActivity();
        String error = null;
        FinishOnFailRunnable onFail = null;
        // Only a WibmoException with retryable set gets the finish-and-go-to-login action; every
        // other case passes a null action to the alert.
        if (e instanceof WibmoException) {
            WibmoException wE = (WibmoException) e;
            error = wE.getMessage();
            if (wE.retryable) {
                onFail = new FinishOnFailRunnable(task, sourceActivity);
            }
        } else if (e instanceof SSLHandshakeException) {
            error = sourceActivity.getString(R.string.error_bad_cert_path);
        } else if (e instanceof UnknownHostException) {
            error = sourceActivity.getString(R.string.error_unknown_host);
        } else {
            error = sourceActivity.getString(com.telrovan.R.string.error_generic_try_after_st);
        }
        UiUtils.showAlert(sourceActivity, error, onFail);
        UiUtils.resetOrientation(task.host.getActivity());
        // Unlike onNext, the wait view is stopped immediately here, with no delay.
        task.host.stopWait();
    }
}
