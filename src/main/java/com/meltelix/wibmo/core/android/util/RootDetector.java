package com.meltelix.wibmo.core.android.util;

import java.io.File;

/**
 * Signs that the device is rooted, for the about screen's device status.
 */
public final class RootDetector {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su"};

    private RootDetector() {
    }

    /** A superuser app is installed. */
    public static boolean hasRootIndicators() {
        return new File("/system/app/Superuser.apk").exists();
    }

    /** An su binary is on the device. */
    public static boolean hasRootAccess() {
        for (String p : SU_PATHS) {
            if (new File(p).exists()) {
                return true;
            }
        }
        return false;
    }
}
