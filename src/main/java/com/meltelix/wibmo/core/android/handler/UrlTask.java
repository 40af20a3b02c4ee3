/*
 * Runs UrlLoadCall on the io scheduler and handles its result on the main thread. loadUrl turns
 * the loading state on, shows the resolved string as a centered toast, and can finish the activity
 * on success. setLoading pairs an orientation lock with an optional progress dialog. The
 * one-argument constructor shows progress and keeps the activity open, while the byte constructor
 * hides progress and finishes it.
 */
package com.meltelix.wibmo.core.android.handler;

import android.app.Activity;
import android.app.ProgressDialog;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

public final class UrlTask {

    boolean finishOnSuccess;
    Activity activity = null;
    private boolean finished = false;
    private ProgressDialog progressDialog;
    private boolean cancelled = false;
    private boolean showProgress = true;
    Subscription subscription = null;

    public UrlTask(Activity activity) {
        this.activity = activity;
        this.finishOnSuccess = false;
    }

    /**
     * The byte value is ignored; passing it only selects this mode, with no progress dialog and a
     * finish on success.
     */
    public UrlTask(Activity activity, byte ignored) {
        this.activity = activity;
        this.finishOnSuccess = true;
        this.showProgress = false;
    }

    public final Subscription loadUrl(String s) {
        setLoading(true);
        subscription = Observable.create(new UrlLoadCall(this, s)).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer() {
            @Override
            public final void onNext(Object val) {
                String result = (String) val;
                setLoading(false);
                UiUtils.showCenteredToast(activity, result);
                if (finishOnSuccess) {
                    activity.finish();
                }
            }

            @Override
            public final void onCompleted() {
                subscription.unsubscribe();
            }

            @Override
            public final void onError(Throwable e) {
                setLoading(false);
                UiUtils.handleError(activity, e);
            }
        });

        return subscription;
    }

    public final void setLoading(boolean wait) {
        if (wait) {
            UiUtils.lockOrientation(activity);
            if (showProgress) {
                this.progressDialog = UiUtils.showProgressDialog(activity, "", activity.getString(R.string.label_progress_wait));
            }
        } else {
            // The dialog is dismissed only while it is showing; clearing the field means a second
            // call skips the dialog but still resets the orientation.
            if (showProgress && this.progressDialog != null && progressDialog.isShowing()) {
                try {
                    this.progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    StringBuilder sb = new StringBuilder("Error: ");
                    sb.append(e);
                }
                this.progressDialog = null;
            }
            UiUtils.resetOrientation(activity);
        }
    }
}
