/*
 * Decides whether the user has linked cards, records the answer in UserSession's added-cards flag,
 * and then notifies a ResultCallback. checkCardsAndRemind first fetches the card list through
 * CardRepository on an io thread. A non-empty list sets the flag and completes at once. A null or
 * empty list hands over to checkLinkedCardFlag, which asks the server through WibmoApi and stores
 * its answer. Both stages add their subscriptions to the caller's CompositeSubscription and
 * deliver results on the Android main thread.
 */
package com.meltelix.wibmo.wallet.cards;

import android.content.Context;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.qco.QCOCardData;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public final class CardReminderHelper {
    private static String preCheckTag = "AddCardReminderPreCheck";

    /**
     * Looks up the user's cards; when there are none, asks the server for the linked-card flag
     * before notifying the callback.
     */
    public static void checkCardsAndRemind(final Context context, final CompositeSubscription subscriptions, final ResultCallback callback) {
        // When cards exist the flag is set and false is emitted so onNext calls back on the main
        // thread; a null or empty list emits true so the server flag is asked for next.
        subscriptions.add(Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                try {
                    // skipPrefered false keeps credit cards in the list; fetchCards itself already
                    // sets the added-cards flag for a non-empty list, so the set below repeats it.
                    List<QCOCardData> cardList = CardRepository.fetchCards(context, false);
                    if (cardList == null)
                    {
                        subscriber.onNext(new Boolean(true));
                    }
                    else if (cardList.isEmpty())
                    {
                        subscriber.onNext(new Boolean(true));
                    }
                    else
                    {
                        UserSession.setAddedCards(context, true);
                        subscriber.onNext(new Boolean(false));
                    }
                }
                catch (Throwable e)
                {
                    subscriber.onError(e);
                }
                finally
                {
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
            @Override
            public void onCompleted() {
            }

            // A failure ends the chain here and the callback is not called.
            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onNext(Object object) {
                // true means no local cards were found, so the server check runs and calls back
                // itself.
                if ((Boolean) object) {
                    checkLinkedCardFlag(context, subscriptions, callback);
                } else {
                    callback.onComplete();
                }
            }
        }));
    }


    /**
     * Fetches the linked-card flag from WibmoApi on an io thread, stores it in UserSession on the
     * main thread, then calls onComplete; being public, it can also run without the local card
     * lookup.
     */
    public static void checkLinkedCardFlag(final Context context, CompositeSubscription subscriptions, final ResultCallback callback) {
        subscriptions.add(Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                try {
                    Boolean isSucc = WibmoApi.fetchLinkedCards(context, false);
                    subscriber.onNext(isSucc);
                }
                catch (Throwable e)
                {
                    subscriber.onError(e);
                }
                finally
                {
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
            @Override
            public void onCompleted() {
            }

            // As in the first stage, an error ends the chain without calling the callback.
            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onNext(Object object) {
                Boolean isSuc = (Boolean) object;
                if (isSuc) {
                    UserSession.setAddedCards(context, true);
                } else {
                    UserSession.setAddedCards(context, false);
                }
                // Completion is signalled only after the flag has been written, so the callback
                // can read it.
                callback.onComplete();
            }
        }));
    }


}
