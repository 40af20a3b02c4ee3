package com.meltelix.wibmo.util;

import android.content.Context;
import android.content.Intent;

import com.meltelix.wibmo.sdk.inapp.pojo.W2faInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faInitResponse;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

import java.util.Map;

/**
 * Logs an in-app transaction's outcome to the analytics project whose token the merchant's init
 * handed over (setmToken); without a token nothing is logged.
 */
public class AnalyticalUtil {
    private static String mToken;

    public static String getmToken() {
        return mToken;
    }

    public static void setmToken(String token) {
        mToken = token;
    }

    public static void logTxn(Context context, Map payload, W2faInitRequest initRequest, W2faInitResponse initResponse,
                              int requestCode, int resultCode, Intent data) {
        if (mToken == null || mToken.isEmpty()) {
            return;
        }
        try {
            JSONObject props = new JSONObject(payload);
            props.put("RequestCode", requestCode);
            props.put("ResultCode", resultCode);
            if (initRequest != null) {
                props.put("TxnType", initRequest.getTxnType());
                if (initRequest.getMerchantInfo() != null) {
                    props.put("MerId", initRequest.getMerchantInfo().getMerId());
                }
            }
            if (initResponse != null) {
                props.put("WibmoTxnId", initResponse.getWibmoTxnId());
            }
            if (data != null) {
                props.put("ResCode", data.getStringExtra("ResCode"));
                props.put("ResDesc", data.getStringExtra("ResDesc"));
            }
            MixpanelAPI.getInstance(context, mToken).track("IAP Txn", props);
        } catch (Exception e) {
        }
    }
}
