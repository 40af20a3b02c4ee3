package com.meltelix.wibmo.core.android.reg;

import android.app.Activity;

import com.meltelix.wibmo.core.android.UiUtils;

import rx.Observer;

/**
 * Subscribes to the output of {@link ProgramLoadOnSubscribe}. This runs on the
 * MainThread.
 * The corresponding UI updates are done in the onNext or onComplete of this.
 * In the error case, the error handler for this wil give an error dialog.
 */
    /* package */ final class RegistrationCheckSubscriber implements Observer {
    /**
     * Observes ProgramLoadOnSubscribe despite its name. The Boolean result is ignored.
     */
    final RegisterPreActivity owner;
    final Activity hostActivity;

    RegistrationCheckSubscriber(RegisterPreActivity registerPreActivity, Activity activity) {
        this.owner = registerPreActivity;
        this.hostActivity = activity;
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {
        owner.stopWait();
        UiUtils.handleError(hostActivity, e);
    }

    @Override public void onNext(Object result) {
        // Ends the wait started before the program load. Only the error path gives the user
        // feedback.
        owner.stopWait();
    }
}
