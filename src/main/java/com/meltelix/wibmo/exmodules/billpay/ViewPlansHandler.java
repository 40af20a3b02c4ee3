package com.meltelix.wibmo.exmodules.billpay;

import android.app.Activity;

import com.meltelix.wibmo.core.android.util.MainThreadBus;
import com.meltelix.wibmo.exmodules.billpay.pojo.PlansResult;
import com.meltelix.wibmo.exmodules.billpay.pojo.RechargePlans;

import java.util.LinkedHashMap;

import rx.d_2;
import rx.e_2;
import rx.i;

public final class ViewPlansHandler {

    private static String TAG = "ViewPlansHandler";
    public static String lastMessage = "";

    /**
     * Fetches plans through fetchPlans and posts one PlansResult to MainThreadBus. On success it
     * carries the map and a null error; on failure it carries a null map and the throwable.
     */
    public static void loadPlans(final Activity activity, rx.subscriptions.b subscription, final String serviceName, final String operatorId, final String circlePrefix, final int withCategory) {
        d_2<LinkedHashMap<String, LinkedHashMap<String, RechargePlans>>> onSubscribe = d_2
                .a(new d_2.a<LinkedHashMap<String, LinkedHashMap<String, RechargePlans>>>() {
                    @Override
                    public void call(i<? super LinkedHashMap<String, LinkedHashMap<String, RechargePlans>>> subscriber) {
                        try {
                            LinkedHashMap<String, LinkedHashMap<String, RechargePlans>> result = RetailOperatorClient
                                    .fetchPlans(activity, serviceName, operatorId, circlePrefix, withCategory);
                            subscriber.onNext(result);
                        } catch (Throwable e) {
                            subscriber.onError(e);
                        } finally {
                            // Runs after onError as well. The observer's onCompleted does nothing,
                            // so no second result is posted.
                            subscriber.onCompleted();
                        }
                    }
                });

        e_2<LinkedHashMap<String, LinkedHashMap<String, RechargePlans>>> apiObserver = new e_2<LinkedHashMap<String, LinkedHashMap<String, RechargePlans>>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                MainThreadBus.getInstance().postToMain(new PlansResult(null, e));
            }

            @Override
            public void onNext(LinkedHashMap<String, LinkedHashMap<String, RechargePlans>> result) {
                try {
                    MainThreadBus.getInstance().postToMain(new PlansResult(result, null));
                } catch (Exception e) {
                    // a failed post is ignored
                }
            }
        };

        subscription.a(onSubscribe
                .b(rx.e.a.b())
                .a(rx.a.b.a.a())
                .a(apiObserver));
    }
}
