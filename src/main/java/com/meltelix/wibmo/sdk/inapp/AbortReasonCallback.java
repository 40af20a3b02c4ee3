package com.meltelix.wibmo.sdk.inapp;

import android.content.Context;
import android.content.Intent;

/**
 * Gets the reason the user picked after aborting a payment, with the payment's result.
 */
public interface AbortReasonCallback {
    void onSelection(Context context, int requestCode, int resultCode, Intent data, String reasonCode, String reasonName);
}
