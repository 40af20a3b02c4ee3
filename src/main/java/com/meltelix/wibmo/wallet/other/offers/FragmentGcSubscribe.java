/*
 * OnSubscribe for DealsFragment's icon load: when subscribed, it calls System.gc, emits true and
 * then completes, and any Throwable from those steps goes to onError before onCompleted.
 */
package com.meltelix.wibmo.wallet.other.offers;

import rx.Observable;
import rx.Subscriber;

final class FragmentGcSubscribe implements Observable.OnSubscribe {

    final DealsFragment fragment;

    FragmentGcSubscribe(DealsFragment fragment) {
        this.fragment = fragment;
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
