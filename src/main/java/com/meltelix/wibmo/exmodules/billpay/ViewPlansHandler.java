/*
 * Runs RetailOperatorClient.fetchPlans on an RxJava io thread and delivers the outcome on the main
 * thread as a PlansResult posted to MainThreadBus. Success posts the plans with a null error, and
 * failure posts a null map with the throwable. Listeners on the bus receive the result, not the
 * caller. The subscription joins the caller's CompositeSubscription, so unsubscribing it cancels
 * the delivery.
 */
package com.meltelix.wibmo.exmodules.billpay;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;
import android.app.Activity;

import com.meltelix.wibmo.core.android.util.MainThreadBus;
import com.meltelix.wibmo.exmodules.billpay.pojo.PlansResult;
import com.meltelix.wibmo.exmodules.billpay.pojo.RechargePlans;

import java.util.LinkedHashMap;


public final class ViewPlansHandler {

    private static String TAG = "ViewPlansHandler";
    public static String lastOperatorId = "";

    /**
     * Returns at once; Observable.create defers the fetch until the subscribe call below.
     */
    public static void loadPlans(final Activity activity, CompositeSubscription subscription, final String serviceName, final String operatorId, final String circlePrefix, final int withCategory) {
        Observable<LinkedHashMap<String, LinkedHashMap<String, RechargePlans>>> onSubscribe = Observable
                .create(new Observable.OnSubscribe<LinkedHashMap<String, LinkedHashMap<String, RechargePlans>>>() {
                    @Override
                    public void call(Subscriber<? super LinkedHashMap<String, LinkedHashMap<String, RechargePlans>>> subscriber) {
                        try {
                            LinkedHashMap<String, LinkedHashMap<String, RechargePlans>> result = RetailOperatorClient
                                    .fetchPlans(activity, serviceName, operatorId, circlePrefix, withCategory);
                            subscriber.onNext(result);
                        } catch (Throwable e) {
                            subscriber.onError(e);
                        } finally {
                            // onCompleted is sent from finally after either onNext or onError; the
                            // observer's onCompleted is empty, so only those two carry the
                            // outcome.
                            subscriber.onCompleted();
                        }
                    }
                });

        Observer<LinkedHashMap<String, LinkedHashMap<String, RechargePlans>>> apiObserver = new Observer<LinkedHashMap<String, LinkedHashMap<String, RechargePlans>>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                MainThreadBus.getInstance().postToMain(new PlansResult(null, e));
            }

            @Override
            public void onNext(LinkedHashMap<String, LinkedHashMap<String, RechargePlans>> result) {
                // A failure while posting a success result is swallowed, so no PlansResult reaches
                // the bus for it.
                try {
                    MainThreadBus.getInstance().postToMain(new PlansResult(result, null));
                } catch (Exception e) {
                    // a failed post is ignored
                }
            }
        };

        // subscribeOn runs fetchPlans and its blocking POST on the io scheduler; observeOn moves
        // onNext and onError to the Android main thread before they post.
        subscription.add(onSubscribe
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(apiObserver));
    }
}
