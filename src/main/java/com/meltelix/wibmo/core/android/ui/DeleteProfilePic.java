/*
 * Confirms with the user, then deletes the profile photo on a background thread, refetches the
 * profile and refreshes the photo in the navigation UI. The two background jobs are chained: the
 * second starts from the first one's onNext, and each reports back on the main thread. Both
 * subscriptions go into one holder so onDestroy can stop them. Choosing No or cancelling the
 * dialog only finishes the activity.
 */
package com.meltelix.wibmo.core.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.pojo.UserProfile;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.UserProfileApi;
import com.meltelix.wibmo.wallet.navdrawer.WalletCardLauncher;
import com.meltelix.wibmo.wallet.navdrawer.WalletHeaderState;

import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.Observable;
import rx.subscriptions.CompositeSubscription;

public class DeleteProfilePic extends AppCompatActivity {
    /**
     * Both subscriptions created below are handed to this holder. onDestroy unsubscribes it
     * before the activity goes away.
     */
    protected CompositeSubscription subscriptions;
    /**
     * Set to this in onCreate; the anonymous listeners use it as their context.
     */
    Activity activity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        // Created before the dialog is built, since the Yes handler adds subscriptions to it.
        subscriptions = new CompositeSubscription();

        AlertDialog.Builder delete_profile_dialog = new AlertDialog.Builder(activity);
        delete_profile_dialog.setMessage(getApplication().getString(R.string.confirm_delete))
                .setPositiveButton(getApplication().getString(com.telrovan.R.string.label_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The delete call runs on the io scheduler; anything it throws goes to
                        // onError, which calls UiUtils.handleError on the main thread.
                        Subscription subscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
                            public void call(final Subscriber<? super Boolean> subscriber) {
                                try {
                                    WibmoApi.deleteProfilePhoto(activity);
                                    subscriber.onNext(true);
                                } catch (Throwable e) {
                                    subscriber.onError(e);
                                } finally {
                                    subscriber.onCompleted();
                                }
                            }
                        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // Any failure of the delete arrives here, and the refetch job is
                                // then never started.
                                UiUtils.handleError(activity, e, true);
                            }

                            @Override
                            public void onNext(final Boolean isSuccess) {
                                {
                                    // Read once on the main thread and captured by the second job
                                    // and its observer: 3 or 4 select the card-launcher refresh
                                    // and a return home, any other value the header refresh and a
                                    // finish with result code 101099.
                                    final int flow = activity.getResources().getInteger(R.integer.ui_var_navigation);

                                    Subscription subscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
                                        @Override
                                        public void call(final Subscriber<? super Boolean> subscriber) {
                                            try {
                                                // The profile is fetched before
                                                // UserProfile.getUserPicKey is read, because that
                                                // key picks the branch below.
                                                UserProfileApi.fetchUserProfile(DeleteProfilePic.this);
                                                UserProfileApi.fetchUserProfile(activity);
                                                // A null key or the text "null" both count as no
                                                // photo: the stored photo URI is cleared and the
                                                // view redrawn; any other key has its photo fetched
                                                // again.
                                                if (UserProfile.getUserPicKey() == null || UserProfile.getUserPicKey().equalsIgnoreCase("null")) {
                                                    UserSession.setUserPicUri(activity, null);
                                                    if(flow == 3 || flow == 4){
                                                        WalletCardLauncher.refreshProfileImage(activity);
                                                    }else{
                                                        WalletHeaderState.loadProfileImage(activity);
                                                    }

                                                }else{
                                                    // For a remaining key, the photo is fetched in this
                                                    // same background job before success is reported.
                                                    WibmoApi.fetchProfilePhoto(activity);
                                                }
                                                // Success is signalled with true; a failure from any
                                                // call above goes through onError instead.
                                                subscriber.onNext(true);
                                            }catch (Throwable e) {
                                                subscriber.onError(e);
                                            } finally {
                                                subscriber.onCompleted();
                                            }
                                        }
                                    }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
                                        @Override
                                        public void onCompleted() {
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            UiUtils.handleError(activity, e, true);
                                        }

                                        @Override
                                        public void onNext(Boolean aBoolean) {
                                            if (aBoolean) {
                                                // The toast is shown before leaving, on either
                                                // navigation path.
                                                UiUtils.showLongToast(activity,  getString(R.string.label_profile_changed));
                                                if(flow == 3 || flow == 4){
                                                    UiUtils.goToHome(activity, "");
                                                }else{
                                                    // The caller receives result code 101099, not
                                                    // RESULT_OK.
                                                    activity.setResult(101099);
                                                    activity.finish();
                                                }
                                            }else{
                                                UiUtils.showAlert(activity, getString(com.telrovan.R.string.error_generic_try_after_st));
                                            }
                                        }
                                    });
                                    // Added to the same holder as the outer job, so onDestroy
                                    // stops this one too.
                                    subscriptions.add(subscription);
                                }
                            }

                        });
                        subscriptions.add(subscription);
                    }
                }).setNegativeButton(getApplication().getString(com.telrovan.R.string.label_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If dismiss throws IllegalArgumentException it is ignored, and finish is
                        // not reached in that case.
                        if ( dialog != null ){
                            try {
                                dialog.dismiss();
                                finish();
                            }catch (IllegalArgumentException e){
                            }

                        }
                    }
                });
        // Cancelling the dialog, for example with Back, closes the activity as well.
        delete_profile_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        Dialog deleteProfileDialog = delete_profile_dialog.create();

        // If show throws, the error is reported to Bugsnag and the activity finishes instead of
        // remaining with no dialog.
        try {
            deleteProfileDialog.show();
        } catch (Throwable e) {
            Bugsnag.notify(e);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing stops both observers from getting results after the activity is destroyed.
        if (subscriptions != null) subscriptions.unsubscribe();
        super.onDestroy();
    }
}
