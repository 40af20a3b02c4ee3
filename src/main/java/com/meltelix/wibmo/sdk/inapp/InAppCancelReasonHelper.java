package com.meltelix.wibmo.sdk.inapp;

import android.content.Context;

import com.meltelix.wibmo.hdfc.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reasons a user can give for aborting a payment (codes and names from
 * R.array.iap_abort_reason_codes / iap_abort_reason_names), loaded once.
 */
public class InAppCancelReasonHelper {
    private static List<String> reasonCodes;
    private static List<String> reasonNames;

    public static synchronized void loadReasonIfReq(Context context) {
        if (reasonCodes == null) {
            reasonCodes = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.iap_abort_reason_codes)));
            reasonNames = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.iap_abort_reason_names)));
        }
    }

    static synchronized List<String> getReasonCodes() {
        return reasonCodes;
    }

    static synchronized List<String> getReasonNames() {
        return reasonNames;
    }
}
