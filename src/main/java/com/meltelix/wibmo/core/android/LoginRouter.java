package com.meltelix.wibmo.core.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.meltelix.wibmo.core.UserSession;

/**
 * Where a user goes once logged in: back to the caller that asked for a login result, else to
 * callbackClass (the home of the theme when none), carrying the login screen's extras and data.
 */
public final class LoginRouter {
    private LoginRouter() {
    }

    public static void navigateAfterLogin(Activity activity, Bundle extras, Uri data, Class callbackClass) {
        navigateAfterLogin(activity, extras, data, callbackClass, -1);
    }

    public static void navigateAfterLogin(Activity activity, Bundle extras, Uri data, Class callbackClass, int requestCode) {
        Intent intent = new Intent();
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (data != null) {
            intent.setData(data);
        }
        if (activity.getCallingActivity() != null && callbackClass == null) {
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
            return;
        }
        Class target = callbackClass != null ? callbackClass : UserSession.getThemeActivityClass(activity);
        intent.setClass(activity, target);
        if (activity.getCallingActivity() != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        }
        activity.startActivity(intent);
        activity.finish();
    }
}
