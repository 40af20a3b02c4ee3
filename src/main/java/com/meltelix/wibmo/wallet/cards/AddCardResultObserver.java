/*
 * Handles the add-card result for AddCardFragment. Both paths hide the fragment's wait view.
 * Success runs its pendingAction once and clears it, and errors go to UiUtils.handleError with the
 * activity given at construction.
 */
package com.meltelix.wibmo.wallet.cards;

import android.app.Activity;

import com.meltelix.wibmo.core.android.UiUtils;

import rx.Observer;

final class AddCardResultObserver implements Observer {
    final AddCardFragment fragment;
    final Activity activity;

    AddCardResultObserver(AddCardFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public final void onNext(Object o) {
        fragment.waitDialog.showWait(false);
        if (fragment.pendingAction!= null) {
            fragment.pendingAction.run();
            // Cleared so that the action runs only once.
            fragment.pendingAction = null;
        }
    }

    @Override
    public final void onCompleted() {

    }

    @Override
    public final void onError(Throwable e) {
        fragment.waitDialog.showWait(false);
        UiUtils.handleError(activity, e, true);
    }
}
