package com.meltelix.wibmo.core.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.setting.ChangePasswordActivity;

/**
 * Where a user goes once logged in: first the verification a login left pending (a new device
 * the server asks a code for, a PIN change the server forces, the message of any other forced
 * action, or the phone when no SIM proof is stored and the user did not skip it), then back to the caller that asked for a login result, else to
 * callbackClass (the home of the theme when none), carrying the login screen's extras and data.
 */
public final class LoginRouter {
    private LoginRouter() {
    }

    public static void navigateAfterLogin(Activity activity, Bundle extras, Uri data, Class callbackClass) {
        navigateAfterLogin(activity, extras, data, callbackClass, -1);
    }

    public static void navigateAfterLogin(Activity activity, Bundle extras, Uri data, Class callbackClass, int requestCode) {
        Class verify = null;
        if (UserSession.getForceAction() == 21L && UserSession.getVerifyNewDeviceReq() != null) {
            verify = ActivityVerifyNewDevice.class;
        } else if (UserSession.getForceAction() == 15L) {
            verify = ChangePasswordActivity.class;
        } else if (UserSession.getForceAction() != 0L && UserSession.getForceAction() != 21L && UserSession.getForceAction() != 22L) {
            verify = ImpMsgActivity.class;
        } else if (UserSession.getVerifyNewPhoneReq() != null && (extras == null || !extras.getBoolean("SKIP_VERIFY_PHONE"))
                && !UserSession.isDontVerifyPhone(activity)) {
            verify = ActivityVerifyNewPhone.class;
        }
        if (verify != null) {
            Intent intent = new Intent(activity, verify);
            if (extras != null) {
                intent.putExtras(extras);
            }
            intent.setData(data);
            intent.putExtra("callback", callbackClass);
            intent.putExtra("requestCode", requestCode < 0 ? 0 : requestCode);
            if (activity.getCallingActivity() != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            }
            activity.startActivity(intent);
            activity.finish();
            return;
        }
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
