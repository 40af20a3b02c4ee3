/*
 * OnSubscribe for DealsActivity's icon load: it calls System.gc, emits true and completes, and any
 * Throwable from those steps goes to onError before onCompleted.
 */
package com.meltelix.wibmo.wallet.other.offers;

import rx.Observable;
import rx.Subscriber;

final class GcSubscribe implements Observable.OnSubscribe {

    final DealsActivity activity;

    GcSubscribe(DealsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object o) {
        Subscriber subscriber = (Subscriber) o;
        try {
            System.gc();
            subscriber.onNext(true);
        } catch (Throwable e) {
            subscriber.onError(e);
        } finally {
            subscriber.onCompleted();
        }
    }
}
