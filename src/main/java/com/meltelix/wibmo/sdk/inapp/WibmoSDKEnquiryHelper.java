package com.meltelix.wibmo.sdk.inapp;

import android.app.Activity;
import android.content.Intent;

import com.meltelix.wibmo.core.WibmoAuthExpiredException;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faInitResponse;

import rx.subscriptions.CompositeSubscription;

/**
 * Handles a failed authorisation call of the payment screens. An expired session ends the
 * payment with ResCode 051 (the merchant gets its ids back); any other error is shown and the
 * screen stays, so the user can retry or abort.
 */
public class WibmoSDKEnquiryHelper {

    public static void doIAPEnquiry(WaitView waitView, CompositeSubscription compositeSubscription, Throwable error,
                                    W2faInitRequest initRequest, W2faInitResponse initResponse) {
        Activity activity = waitView.getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (error instanceof WibmoAuthExpiredException) {
            Intent intent = new Intent();
            intent.putExtra("ResCode", "051");
            intent.putExtra("ResDesc", activity.getClass().getSimpleName() + " - " + error.getMessage());
            if (initResponse != null) {
                intent.putExtra("WibmoTxnId", initResponse.getWibmoTxnId());
                if (initResponse.getTransactionInfo() != null) {
                    intent.putExtra("MerTxnId", initResponse.getTransactionInfo().getMerTxnId());
                    intent.putExtra("MerAppData", initResponse.getTransactionInfo().getMerAppData());
                }
            }
            activity.setResult(Activity.RESULT_CANCELED, intent);
            activity.finish();
        } else {
            UiUtils.handleError(activity, error, false, false);
        }
    }
}
