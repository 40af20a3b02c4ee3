package com.meltelix.wibmo.core.android.util;

import android.util.Log;

/**
 * The app's log lines, under one tag.
 */
public final class Logger {
    private static final String TAG = "Wibmo";

    private Logger() {
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
