/*
 * Runs on the io scheduler after a successful login. It fetches the profile photo when a picture
 * key is stored, and otherwise clears the saved picture URI. It then emits true. Failures go to
 * onError, which BankSelectObserver handles the same way as true.
 */
package com.meltelix.wibmo.core.android.handler;

import android.app.Activity;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.pojo.UserProfile;

import rx.Observable;
import rx.Subscriber;

final class ProfilePicCheck implements Observable.OnSubscribe {
    final Activity activity;
    final LoginTask task;

    ProfilePicCheck(LoginTask task, Activity activity) {
        this.task = task;
        this.activity = activity;
    }

    @Override
    public final void call(Object val) {
        Subscriber subscriber = (Subscriber) val;
        try {
            // A key equal to the text null in any letter case is treated the same as a missing
            // key.
            if (UserProfile.getUserPicKey() != null && !UserProfile.getUserPicKey().equalsIgnoreCase("null")) {
                WibmoApi.fetchProfilePhoto(activity);
            } else {
                UserSession.setUserPicUri(activity, null);
            }
            subscriber.onNext(new Boolean(true));
        } catch (Throwable t) {
            StringBuilder sb = new StringBuilder("Error: ");
            sb.append(t);
            subscriber.onError(t);
        } finally {
            // onCompleted is sent in every case, including after onError.
            subscriber.onCompleted();
        }
    }
}
