/*
 * Refuses calls that come less than one second after the last accepted one without any message,
 * refuses calls within two minutes with a please-wait toast, and accepts any later call.
 */
package com.meltelix.wibmo.util;

import android.app.Activity;
import android.os.SystemClock;

import com.meltelix.wibmo.sdk.R;
import com.meltelix.wibmo.sdk.inapp.InAppUtil;

public class PreventDoubleClick {
    private static final String TAG = "PDC";
    private final long TIME_TO_WAIT = 120 * 1000; // Milliseconds
    private long lastClickTime=0;

    public void reset(){
        lastClickTime=0;
    }

    public boolean check(Activity mActivity) {
        boolean isReady=false;
        long elapsedTime=(SystemClock.elapsedRealtime() - lastClickTime);
        if (elapsedTime < 1000) // very fast event
        {
            return isReady;
        }
        else if (elapsedTime < TIME_TO_WAIT) // still not ready
        {
            InAppUtil.showToast(mActivity, mActivity.getString(R.string.lable_please_wait));
        } else {
            // Only accepted calls restart the timer, so refused calls never extend the wait.
            lastClickTime = SystemClock.elapsedRealtime();
            return true;
        }
        return isReady;
    }
}
