package com.meltelix.wibmo.util;

import android.content.Context;

import com.meltelix.wibmo.core.android.util.DeviceInfo2;

/**
 * The phone's id and last known postal code, as collected by DeviceInfo2.
 */
public class PhoneInfo {
    private static PhoneInfo instance;

    public String deviceId;
    public String postalCode;

    public static synchronized PhoneInfo getInstance(Context context) {
        DeviceInfo2 deviceInfo = DeviceInfo2.getDeviceInfo(context);
        if (instance == null) {
            instance = new PhoneInfo();
        }
        instance.deviceId = deviceInfo.deviceId;
        instance.postalCode = deviceInfo.postalCode;
        return instance;
    }

    public String getDeviceID() {
        return deviceId;
    }
}
