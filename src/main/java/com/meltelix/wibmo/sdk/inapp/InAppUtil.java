package com.meltelix.wibmo.sdk.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.meltelix.wibmo.sdk.inapp.pojo.DeviceInfo;

import java.util.List;

/**
 * State shared by the in-app payment screens: the breadcrumb of screens a transaction went
 * through, the card BIN last used, the device info sent with each request, and the abort-reason
 * prompt.
 */
public class InAppUtil {
    private static final StringBuilder breadCrumb = new StringBuilder();
    private static String lastBinUsed;

    public static synchronized void addBreadCrumb(String step) {
        breadCrumb.append(step);
    }

    public static void appendBreadCrumb(String trail) {
        addBreadCrumb(trail);
    }

    public static synchronized StringBuilder getBreadCrumb() {
        return breadCrumb;
    }

    public static synchronized void clearBreadCrumb() {
        breadCrumb.setLength(0);
    }

    public static String getLastBinUsed() {
        return lastBinUsed;
    }

    public static void setLastBinUsed(String bin) {
        lastBinUsed = bin;
    }

    public static DeviceInfo makeDeviceInfo(Context context, String sdkVersion) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceID(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        deviceInfo.setDeviceType("Android");
        deviceInfo.setDeviceMake(Build.MANUFACTURER);
        deviceInfo.setDeviceModel(Build.MODEL);
        deviceInfo.setOsType("Android");
        deviceInfo.setOsVersion(Build.VERSION.RELEASE);
        deviceInfo.setAppInstalled("true");
        deviceInfo.setWibmoSdkVersion(sdkVersion);
        return deviceInfo;
    }

    public static void showToast(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the user why the payment was aborted; the pick (code and name) goes to the callback
     * with the payment's result. The prompt can't be dismissed without a pick.
     */
    public static void askReasonForAbort(final Activity activity, final int requestCode, final int resultCode,
                                         final Intent data, final AbortReasonCallback callback) {
        InAppCancelReasonHelper.loadReasonIfReq(activity);
        final List<String> codes = InAppCancelReasonHelper.getReasonCodes();
        final List<String> names = InAppCancelReasonHelper.getReasonNames();
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onSelection(activity, requestCode, resultCode, data, codes.get(which), names.get(which));
                    }
                }).show();
    }
}
