/*
 * Gets a sign-on URL from performSso on an IO thread before the web view loads, then posts the
 * inherited postData to that URL on the main thread. Zoom is turned off first. The subscription is
 * kept in a CompositeSubscription so that onDestroy can cancel a pending sign-on. onDestroy then
 * calls logout on a separate thread.
 */
package com.meltelix.wibmo.setting.masterpass;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.sdk.shell.GenericIAPShellActivity;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

/**
 * Customized shell activity for Masterpass-related settings.
 */
public class MasterpassSettingsShellActivity extends GenericIAPShellActivity {

    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();

    /**
     * The user already logged in within our wallet but signs in again within the MP
     * environment.
     */
    @Override
    protected void postInWebView() {
        supportZoom = false;
        builtInZoomControls = false;

        // The OnSubscribe runs performSso on the thread chosen by subscribeOn. It passes the URL
        // to onNext, or the failure to onError.
        Observable ssoObservable = Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                Subscriber subscriber = (Subscriber) o;
                try {
                    String postUrl = MasterpassSso.performSso(getApplicationContext());
                    subscriber.onNext(postUrl);
                } catch (Throwable e) {
                    subscriber.onError(e);
                } finally {
                    subscriber.onCompleted();
                }
            }
        });

        // The wait indicator is shown before subscribing, and both onNext and onError hide it.
        showWait(true);

        Subscription subscription = ssoObservable
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        new Observer() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                showWait(false);
                                // Errors, including an expired login from performSso, are reported
                                // and then the activity closes, so the page never loads.
                                UiUtils.handleError(MasterpassSettingsShellActivity.this, e, true);
                                // close ourselves
                                finish();
                            }

                            @Override
                            public void onNext(Object o) {
                                String postUrl = (String) o;
                                showWait(false);
                                // String.getBytes() without an argument encodes postData with the
                                // platform default charset.
                                webView.postUrl(postUrl, postData.toString().getBytes());
                            }
                        }
                );

        subscriptions.add(subscription);
    }

    @Override
    protected void onDestroy() {
        subscriptions.unsubscribe();

        // logout performs a network GET, so it runs on a new thread and stays off the main thread.
        new Thread() {
            @Override
            public void run() {
                MasterpassSso.logout();
            }
        }.start();

        super.onDestroy();
    }
}
