/*
 * Entry point for password login. It locks the orientation, starts the host's wait view, and
 * subscribes LoginCall on the io scheduler with a LoginObserver on the main thread. It holds the
 * state the handler classes share: the navigation inputs, selectBank, and the login start and end
 * times. Every subscription goes into one composite, which is returned so the caller can cancel
 * the whole chain.
 */
package com.meltelix.wibmo.core.android.handler;

import android.net.Uri;
import android.os.Bundle;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.main.MyApplication;
import com.google.android.gms.analytics.Tracker;

import rx.Observable;
import rx.Subscription;

public final class LoginTask {
    /**
     * BankSelectObserver reads callbackClass, extras, data and requestCode after login, so they
     * must be set before the result arrives.
     */
    public Class callbackClass = null;
    public Bundle extras = null;
    public Uri data = null;
    public int requestCode;
    public Subscription loginSubscription = null;
    WaitView host;
    /**
     * LoginObserver writes this from the login result and BankSelectObserver reads it.
     */
    boolean selectBank;
    /**
     * Both hold System.currentTimeMillis values written by LoginCall; endTime is -1 while the
     * login call is running.
     */
    long startTime = 0;
    long endTime = 0;
    private Tracker tracker;
    public rx.subscriptions.CompositeSubscription subscriptions;


    public LoginTask(WaitView host) {
        this.host = host;
        // The host activity's application must be a MyApplication, otherwise this cast throws
        // ClassCastException.
        this.tracker = ((MyApplication) host.getActivity().getApplication()).getTracker();
        subscriptions = new rx.subscriptions.CompositeSubscription();
    }

    public final rx.subscriptions.CompositeSubscription login(String password) {
        host.getActivity();
        host.getActivity();
        UiUtils.lockOrientation(host.getActivity());
        host.startWait();
        // The string passed to login reaches LoginCall as loginId and is the second argument to
        // loginWithPassword.
        this.loginSubscription = Observable.create(new LoginCall(this, password)).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new LoginObserver(this));
        subscriptions.add(loginSubscription);

        return subscriptions;
    }

}
