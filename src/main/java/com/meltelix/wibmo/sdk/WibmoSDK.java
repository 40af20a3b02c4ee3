package com.meltelix.wibmo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.meltelix.wibmo.sdk.inapp.InAppTxnIdCallback;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayResponse;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The in-app payment client the app uses for its own payments (bill pay, chat, e-bill, mVisa).
 * startForInApp posts the pay request to the IAP domain's init call, then opens the wallet's
 * in-app payment screen (the intent action set by setWibmoIntentActionPackage, in the package set
 * by setWibmoAppPackage) for a result under REQUEST_CODE_IAP_PAY. When the init fails or the
 * txn-id callback refuses it, the screen is opened without an init response and answers at once
 * with ResCode 205, so the caller always gets its result in onActivityResult.
 */
public class WibmoSDK {
    public static final int REQUEST_CODE_IAP_PAY = 24672;

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final Gson gson = new Gson();

    private static Context appContext;
    private static String wibmoIntentActionPackage;
    private static String wibmoAppPackage;
    private static InAppTxnIdCallback inAppTxnIdCallback;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setWibmoIntentActionPackage(String actionPackage) {
        wibmoIntentActionPackage = actionPackage;
    }

    public static void setWibmoAppPackage(String appPackage) {
        wibmoAppPackage = appPackage;
    }

    public static void setInAppTxnIdCallback(InAppTxnIdCallback callback) {
        inAppTxnIdCallback = callback;
    }

    public static void startForInApp(final Activity activity, final WPayInitRequest request) {
        if (request.getTxnType() == null) {
            request.setTxnType("WPay");
        }
        new Thread("WibmoSDK-init") {
            @Override
            public void run() {
                WPayInitResponse response = null;
                try {
                    response = initPay(request);
                    if (response != null && !"000".equals(response.getResCode())) {
                        response = null;
                    }
                    if (response != null && inAppTxnIdCallback != null
                            && !inAppTxnIdCallback.recordInit(activity.getApplicationContext(),
                            response.getWibmoTxnId(), request.getTransactionInfo().getMerTxnId())) {
                        response = null;
                    }
                } catch (Exception e) {
                    response = null;
                }
                final Intent intent = new Intent(wibmoIntentActionPackage);
                intent.setPackage(wibmoAppPackage != null ? wibmoAppPackage : activity.getPackageName());
                intent.putExtra("WPayInitRequest", request);
                if (response != null) {
                    intent.putExtra("WPayInitResponse", response);
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivityForResult(intent, REQUEST_CODE_IAP_PAY);
                    }
                });
            }
        }.start();
    }

    /** POST {domain}/v2/{merchant country}/txn/iap/wpay/init with the request as JSON. */
    private static WPayInitResponse initPay(WPayInitRequest request) throws Exception {
        String country = request.getMerchantInfo() != null && request.getMerchantInfo().getMerCountryCode() != null
                ? request.getMerchantInfo().getMerCountryCode().toLowerCase() : "in";
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS).build();
        Request httpRequest = new Request.Builder()
                .url(WibmoSDKConfig.getWibmoDomain() + "/v2/" + country + "/txn/iap/wpay/init")
                .post(RequestBody.create(JSON, gson.toJson(request))).build();
        Response httpResponse = client.newCall(httpRequest).execute();
        try {
            if (!httpResponse.isSuccessful() || httpResponse.body() == null) {
                return null;
            }
            return gson.fromJson(httpResponse.body().string(), WPayInitResponse.class);
        } finally {
            httpResponse.close();
        }
    }

    /** Reads the payment screen's result extras; null when there is no result intent. */
    public static WPayResponse processInAppResponseWPay(Intent data) {
        if (data == null) {
            return null;
        }
        WPayResponse response = new WPayResponse();
        response.setResCode(data.getStringExtra("ResCode"));
        response.setResDesc(data.getStringExtra("ResDesc"));
        response.setWibmoTxnId(data.getStringExtra("WibmoTxnId"));
        response.setMerTxnId(data.getStringExtra("MerTxnId"));
        response.setMerAppData(data.getStringExtra("MerAppData"));
        response.setDataPickUpCode(data.getStringExtra("DataPickUpCode"));
        response.setMsgHash(data.getStringExtra("MsgHash"));
        return response;
    }
}
