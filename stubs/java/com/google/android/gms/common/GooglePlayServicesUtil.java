/* Stand-in for Google Play Services (not served by any registry): the older services check, which the Facebook SDK asks by reflection before the advertising id. Only the members called. */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
