package com.meltelix.wibmo.sdk.inapp;

import android.content.Context;

/**
 * Told of each transaction the server has initialised, before the payment screens open. Returning
 * false stops that payment.
 */
public interface InAppTxnIdCallback {
    boolean recordInit(Context context, String wibmoTxnId, String merTxnId);
}
