/*
 * Stand-in for cloudinary-android's Utils (the Android part of the Cloudinary SDK is served by no
 * registry; cloudinary-core is): reads the CLOUDINARY_URL meta-data of the application.
 */
package com.cloudinary.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Utils {

    public static String cloudinaryUrlFromContext(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null ? info.metaData.getString("CLOUDINARY_URL") : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
