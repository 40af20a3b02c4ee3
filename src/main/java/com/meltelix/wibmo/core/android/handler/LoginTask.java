package com.meltelix.wibmo.core.android.handler;

import android.net.Uri;
import android.os.Bundle;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.main.MyApplication;
import com.google.android.gms.analytics.Tracker;

import rx.d_2;
import rx.j;

public final class LoginTask {
    public Class callbackClass = null;
    public Bundle extras = null;
    public Uri data = null;
    public int requestCode;
    public j loginSubscription = null;
    WaitView host;
    boolean selectBank;
    long startTime = 0;
    long endTime = 0;
    private Tracker tracker;
    rx.subscriptions.b subscriptions;


    public LoginTask(WaitView host) {
        this.host = host;
        this.tracker = ((MyApplication) host.getActivity().getApplication()).getTracker();
        subscriptions = new rx.subscriptions.b();
    }

    /**
     * Locks orientation and shows the wait view before the call. LoginObserver undoes both on
     * every outcome.
     */
    public final rx.subscriptions.b login(String password) {
        host.getActivity();
        host.getActivity();
        UiUtils.lockOrientation(host.getActivity());
        host.startWait();
        // The password goes to LoginCall, which passes it to WibmoApi.loginWithPassword.
        this.loginSubscription = d_2.a(new LoginCall(this, password)).b(rx.e.a.b()).a(rx.a.b.a.a()).a(new LoginObserver(this));
        subscriptions.a(loginSubscription);

        // The same container later also gets the profile-photo subscription that LoginObserver
        // adds.
        return subscriptions;
    }

}
