/* Stand-in for Google Play Services' advertising id (an ad service, not served by any registry; the Facebook SDK asks it by reflection): one random id per process, with ad tracking limited. Only the members called. */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public final class AdvertisingIdClient {
    private static Info info;

    private AdvertisingIdClient() {
    }

    public static synchronized Info getAdvertisingIdInfo(Context context) {
        if (info == null) info = new Info(UUID.randomUUID().toString(), true);
        return info;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() { return id; }

        public boolean isLimitAdTrackingEnabled() { return limitAdTracking; }
    }
}
