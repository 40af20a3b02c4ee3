package com.meltelix.wibmo.core.android.util;

import android.app.Activity;
import android.content.Intent;

import io.card.payment.CardIOActivity;

/**
 * Opens the card.io camera scanner; the card comes back to the caller's onActivityResult under
 * CardIOActivity.EXTRA_SCAN_RESULT ("io.card.payment.scanResult").
 */
public final class CardScanHelper {

    private CardScanHelper() {
    }

    public static void startScan(Activity activity, int requestCode) {
        Intent scanIntent = new Intent(activity, CardIOActivity.class);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        activity.startActivityForResult(scanIntent, requestCode);
    }

    public static void startCardScan(Activity activity, int requestCode) {
        startScan(activity, requestCode);
    }
}
