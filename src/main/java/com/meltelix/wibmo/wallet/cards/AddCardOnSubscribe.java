/*
 * Adds a card through CardRepository for AddCardFragment's activity when subscribed. On success it
 * emits true and then completes; any thrown error goes to onError instead.
 */
package com.meltelix.wibmo.wallet.cards;

import com.meltelix.wibmo.core.android.qco.QCOCardData;

import rx.Observable;
import rx.Subscriber;

final class AddCardOnSubscribe implements Observable.OnSubscribe {
    final AddCardFragment fragment;
    final QCOCardData cardData;

    AddCardOnSubscribe(AddCardFragment fragment, QCOCardData cardData) {
        this.fragment = fragment;
        this.cardData = cardData;
    }

    @Override
    public final void call(Object o) {
        Subscriber subscriber = (Subscriber) o;
        try {
            // Runs on whatever scheduler the subscription uses, and getActivity is read at that
            // moment.
            CardRepository.addCard(fragment.getActivity(), cardData);
            subscriber.onNext(new Boolean(true));
            subscriber.onCompleted();
        } catch (Throwable e) {
            subscriber.onError(e);
        }
    }
}
