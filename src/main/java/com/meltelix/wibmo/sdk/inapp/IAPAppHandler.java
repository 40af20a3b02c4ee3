/*
 * Sends in-app payment requests to the backend as plain posts through ServiceApiClient. The 2FA
 * and pay helpers turn a request into JSON with the shared Gson and post it as UTF-8 bytes to the
 * configured domain plus a path resource. They parse the reply and turn a null reply into an
 * IOException. doUpdateIAPStatus reports an aborted or timed-out transaction on a background
 * thread through updateIAPStatus, which form-encodes the transaction fields and posts them to the
 * update endpoint.
 */
package com.meltelix.wibmo.sdk.inapp;

import android.app.Activity;
import android.content.Context;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faAuthRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faAuthResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faInitResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayAuthRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayAuthResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLEncoder;

public class IAPAppHandler {
    private static final String TAG = IAPAppHandler.class.getSimpleName();

    /**
     * One-character codes, one for each in-app step, from "2" to "9", plus "Y" for a confirmed
     * yes.
     */
    public static final String BREADCRUMB_InAppActivity = "2";
    public static final String BREADCRUMB_InAppLogin = "3";
    public static final String BREADCRUMB_InAppPVC = "4";
    public static final String BREADCRUMB_InAppDVC = "5";
    public static final String BREADCRUMB_InAppConfirm = "6";
    public static final String BREADCRUMB_InAppMoreDataActivity = "7";
    public static final String BREADCRUMB_InAppWebDataActivity = "8";
    public static final String BREADCRUMB_InAppPromoCode = "9";
    public static final String BREADCRUMB_InAppConfirmYes = "Y";
    /**
     * Shared with ServiceApiClient so that request JSON uses the same Gson settings as other
     * service calls.
     */
    private static Gson gson = ServiceApiClient.getGson();

    /**
     * The URL is the domain string followed directly by the path string with no separator added,
     * so the two resources must already agree on the slash between them.
     */
    private static String getIAP2FAPostUrl(final Context context) {
        final String postUrl = context.getString(R.string.iap_domain_to_post);
        return postUrl + context.getString(R.string.uri_to_iap_2fa);
    }

    private static String getIAPPayPostUrl(final Context context) {
        final String postUrl = context.getString(R.string.iap_domain_to_post);
        return postUrl + context.getString(R.string.uri_to_iap_pay);
    }

    /**
     * Posts the 2FA auth request as JSON and maps the reply to W2faAuthResponse. The catch
     * rethrows every exception unchanged, so all failures reach the caller.
     */
    private static W2faAuthResponse iap2FA(final Activity activity, final W2faAuthRequest w2faAuthRequest) throws Exception {
        W2faAuthResponse w2faAuthResponse = null;

        try {
            final String postUrl = getIAP2FAPostUrl(activity);

            final String wibmoRequest = gson.toJson(w2faAuthRequest);

            final byte[] requestBytes = wibmoRequest.getBytes("utf-8");
            final String resp = ServiceApiClient.postRequestWithType(postUrl, requestBytes, false, true);

            // A null reply counts as a failure instead of being passed to Gson.
            if (resp == null) {
                throw new IOException("Unable to do auth2FA!");
            }

            w2faAuthResponse = gson.fromJson(resp, W2faAuthResponse.class);

        } catch (Exception e) {
            String.valueOf(e);

            throw e;
        }

        return w2faAuthResponse;
    }

    /**
     * Works like iap2FA, but for the pay request: it posts to the pay path and parses a
     * WPayAuthResponse.
     */
    private static WPayAuthResponse iapPay(final Activity activity, final WPayAuthRequest wPayAuthRequest) throws Exception {
        WPayAuthResponse wibmoResponse;

        try {
            final String postUrl = getIAPPayPostUrl(activity);

            final String wibmoRequest = gson.toJson(wPayAuthRequest);

            final byte[] requestBytes = wibmoRequest.getBytes("utf-8");
            final String resp = ServiceApiClient.postRequestWithType(postUrl, requestBytes, false, true);

            if (resp == null) {
                throw new IOException("Unable to do iapPay! null reply");
            }

            wibmoResponse = gson.fromJson(resp, WPayAuthResponse.class);
        } catch (Exception e) {
            String.valueOf(e);

            throw e;
        }
        return wibmoResponse;
    }

    /**
     * Runs the status post on a new named thread so the caller is not blocked. Only cancelCode 1
     * (sent as "abort") and 2 (sent as "timeout") post anything. For any other code the thread
     * ends without a request.
     */
    private static void doUpdateIAPStatus(final Context context, final int cancelCode, final W2faInitRequest w2faInitRequest, final W2faInitResponse w2faInitResponse, final long timeTaken, final String comments) {
        final Thread thread = new Thread() {
            @Override
            public final void run() {
                if (cancelCode == 1) {
                    updateIAPStatus(context, w2faInitResponse.getWibmoTxnId(), "abort", w2faInitRequest.getMerchantInfo().getMerId(), w2faInitRequest.getMerchantInfo().getMerCountryCode(), timeTaken, comments);
                } else if (cancelCode == 2) {
                    updateIAPStatus(context, w2faInitResponse.getWibmoTxnId(), "timeout", w2faInitRequest.getMerchantInfo().getMerId(), w2faInitRequest.getMerchantInfo().getMerCountryCode(), timeTaken, comments);
                }

            }
        };
        thread.setName("updateIAPStatusThread");
        thread.start();
    }

    /**
     * Builds a form body of name=value pairs joined by "&", with each name and value URL-encoded
     * as UTF-8. For example, merId "M 1" becomes "merId=M+1". The body is posted to the domain
     * plus "/v1/wPay/update".
     */
    private static void updateIAPStatus(final Context context, final String wibmoTxnId, final String wibmoTxnStatus, final String merId, final String merCountryCode, final long timeInMilliSec, final String comment) {
        final String postUrl = context.getString(R.string.iap_domain_to_post) + "/v1/wPay/update";

        final StringBuilder sb = new StringBuilder();

        String resp;

        try {
            sb.append(URLEncoder.encode("wibmoTxnId", "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(wibmoTxnId, "UTF-8"));
            sb.append("&");

            sb.append(URLEncoder.encode("wibmoTxnStatus", "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(wibmoTxnStatus, "UTF-8"));
            sb.append("&");

            sb.append(URLEncoder.encode("merId", "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(merId, "UTF-8"));
            sb.append("&");

            sb.append(URLEncoder.encode("wibmoTxnId", "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(wibmoTxnId, "UTF-8"));
            sb.append("&");

            sb.append(URLEncoder.encode("merCountryCode", "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(merCountryCode, "UTF-8"));

            sb.append("&");

            // The account number is added only when the session has one, since URLEncoder.encode
            // rejects null.
            if (UserSession.getPcAccountNumber2() != null) {
                sb.append(URLEncoder.encode("pcAccountNumber", "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(UserSession.getPcAccountNumber2(), "UTF-8"));

                sb.append("&");
            }

            sb.append(URLEncoder.encode("loginDone", "UTF-8"));
            sb.append("=");
            // Sent as the text "true" or "false".
            sb.append(URLEncoder.encode(UserSession.isLoggedIn() + "", "UTF-8"));

            sb.append("&");

            // A time of zero or less is left out of the body.
            if (timeInMilliSec > 0) {
                sb.append(URLEncoder.encode("timeInMilliSec", "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(String.valueOf(timeInMilliSec), "UTF-8"));

                sb.append("&");
            }

            if (comment != null) {
                sb.append(URLEncoder.encode("comment", "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(comment, "UTF-8"));

                sb.append("&");
            }

            "postsb: ".concat(sb.toString());

            final byte[] requestBytes = sb.toString().getBytes("utf-8");
            // A null reply is reported to Bugsnag instead of being thrown. The catch below takes
            // every exception, so the status thread never ends with an uncaught error.
            resp = ServiceApiClient.postRequest(postUrl, requestBytes, false);
            if (resp == null) {
                Bugsnag.notify(new IOException("res was null! updateIAPStatus"));
            }
        } catch (Exception e) {
            "Error: ".concat(("" + e));
        }
    }
}
