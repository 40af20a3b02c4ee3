/*
 * Makes the same in-app payment calls as IAPAppHandler, but through the Retrofit iapService from
 * ServiceProvider. iap2FA and iapPay run their call synchronously, using the lowercased country
 * code, program id, user id and auth token from UserSession. An unsuccessful HTTP status goes to
 * WibmoApi.throwResponseError, and an empty successful body becomes an IOException.
 * doUpdateIAPStatus maps a cancel code to a status word and calls updateIAPStatus on a new thread.
 * That method sends an IapTransactionUpdate keyed by the transaction id and token from the init
 * response.
 */
package com.meltelix.wibmo.sdk.inapp;

import android.content.Context;

import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.backend.pojo.IapTransactionUpdate;
import com.meltelix.wibmo.backend.pojo.WibmoResponse;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.android.util.AnalyticsTracker;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faAuthRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faAuthResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faInitResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayAuthRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayAuthResponse;

import java.io.IOException;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Response;

public class IAPAppHandlerV2 {
    private static final String TAG = IAPAppHandlerV2.class.getSimpleName();

    public static W2faAuthResponse iap2FA(final Context context, final W2faAuthRequest w2faAuthRequest) throws Exception {
        W2faAuthResponse w2faAuthResponse = null;
        final Call<W2faAuthResponse> call = ServiceProvider.iapService().processW2fa(UserSession.getCountryCode(context).toLowerCase(), UserSession.getProgramIdValue(), w2faAuthRequest, UserSession.getUserId(), UserSession.getAuthToken());

        try {
            // execute blocks until the reply arrives, so this method must be called off the
            // Android main thread.
            final Response<W2faAuthResponse> response = call.execute();
            "isSuccessful: ".concat( String.valueOf(response.isSuccessful()));

            if (!response.isSuccessful()) {
                // throwResponseError is expected to throw, and the null return is reached only if
                // it returns normally.
                WibmoApi.throwResponseError(response);
                return null;
            } else {
                final W2faAuthResponse body = response.body();
                if (body == null) {
                    throw new IOException("Unable to do w2fa! null reply");
                }

                w2faAuthResponse = body;
            }
        } catch (WibmoException e) {
            throw e;
        }

        return w2faAuthResponse;
    }

    public static WPayAuthResponse iapPay(final Context context, final WPayAuthRequest wPayAuthRequest) throws Exception {
        WPayAuthResponse wPayAuthResponse = null;
        final Call<WPayAuthResponse> call = ServiceProvider.iapService().processWPay(UserSession.getCountryCode(context).toLowerCase(), UserSession.getProgramIdValue(), wPayAuthRequest, UserSession.getUserId(), UserSession.getAuthToken());

        try {
            final Response<WPayAuthResponse> response = call.execute();
            "isSuccessful: ".concat( String.valueOf(response.isSuccessful()));

            if (!response.isSuccessful()) {
                // Unsuccessful statuses are handled as in iap2FA.
                WibmoApi.throwResponseError(response);
                return null;
            } else {
                final WPayAuthResponse body = response.body();
                if (body == null) {
                    throw new IOException("Unable to do iapPay! null reply");
                }

                wPayAuthResponse = body;
            }
        } catch (WibmoException e) {
            throw e;
        }

        return wPayAuthResponse;
    }

    /**
     * Maps cancelCode to the status sent. 0 is "success" and also records last_iap_time as an
     * analytics user property. 1 is "abort", 2 is "timeout", 3 and 4 are both "internalError", and
     * 5 is "systemAbort". Any other code becomes "unknown " plus the code, so 7 gives "unknown 7".
     * Unlike the older handler, every code sends an update.
     */
    public static void doUpdateIAPStatus(final Context context, final int cancelCode, final W2faInitRequest w2faInitRequest, final W2faInitResponse w2faInitResponse, final long timeTaken, final String comments, final String breadCrumb) {
        final Thread thread = new Thread() {
            @Override
            public final void run() {
                final String cause;

                if (cancelCode == 0) {
                    cause = "success";

                    AnalyticsTracker.setUserDateProperty("last_iap_time", new Date());
                } else if (cancelCode == 1) {
                    cause = "abort";
                } else if (cancelCode == 2) {
                    cause = "timeout";
                } else if (cancelCode == 3) {
                    cause = "internalError";
                } else if (cancelCode == 4) {
                    cause = "internalError";
                } else if (cancelCode == 5) {
                    cause = "systemAbort";
                } else {
                    cause = "unknown " + cancelCode;
                }

                updateIAPStatus(context, w2faInitRequest, w2faInitResponse, cause, timeTaken, comments, breadCrumb);
            }
        };
        thread.setName("updateIAPStatusThread");
        thread.start();
    }

    /**
     * Runs synchronously on the caller's thread, which is why doUpdateIAPStatus calls it from its
     * own thread. The lowercased country code and transaction type, the transaction id and the
     * token from the init response go into the service call, and the remaining fields go into the
     * update body.
     */
    public static void updateIAPStatus(final Context context, final W2faInitRequest w2faInitRequest, W2faInitResponse w2faInitResponse, final String txnStatus, long timeInMilliSec, String comment, String breadCrumb) {
        final IapTransactionUpdate iapTxnUpdate = new IapTransactionUpdate();
        iapTxnUpdate.setComment(comment);
        iapTxnUpdate.setWibmoTxnStatus(txnStatus);
        iapTxnUpdate.setTimeInMilliSec(timeInMilliSec);
        iapTxnUpdate.setMerId(w2faInitRequest.getMerchantInfo().getMerId());
        iapTxnUpdate.setMerCountryCode(w2faInitRequest.getMerchantInfo().getMerCountryCode());
        iapTxnUpdate.setPcAccountNumber(UserSession.getPcAccountNumber2());
        iapTxnUpdate.setLoginDone(UserSession.isLoggedIn());
        iapTxnUpdate.setBreadCrumb(breadCrumb);

        final Call<WibmoResponse> call = ServiceProvider.iapService().updateIAP(UserSession.getCountryCode(context).toLowerCase(), w2faInitRequest.getTxnType().toLowerCase(), w2faInitResponse.getWibmoTxnId(), iapTxnUpdate, w2faInitResponse.getWibmoTxnToken());

        // Any exception during the call is caught, so a failed update is dropped quietly. The
        // reply is read only when the status is successful.
        try {
            final Response<WibmoResponse> response = call.execute();
            "isSuccessful: ".concat( String.valueOf(response.isSuccessful()));

            if (response.isSuccessful()) {
                final WibmoResponse wibmoResponse = response.body();

                "getResCode: ".concat( String.valueOf(wibmoResponse.getResCode()));

                "getResDesc: ".concat( String.valueOf(wibmoResponse.getResDesc()));
            }
        } catch(Exception e) {
            "Error: ".concat( String.valueOf(e));
        }
    }
}
