/* Stand-in for the AppsFlyer SDK (not served by any registry): attribution tracking. Settings and
 * events are kept in memory; nothing is sent. Only the members the app calls. */
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    public final Map<String, String> properties = new HashMap<>();
    public final List<Map<String, Object>> trackedEvents = new ArrayList<>();
    private boolean tracking;

    public static AppsFlyerLib getInstance() { return INSTANCE; }

    public void setCustomerUserId(String id) { properties.put("AppUserId", id); }

    public void setGCMProjectNumber(String number) { properties.put("GCM_PROJECT_ID", number); }

    public void setCurrencyCode(String code) { properties.put("currencyCode", code); }

    public void startTracking(Application application, String devKey) {
        properties.put("AppsFlyerKey", devKey);
        tracking = true;
    }

    public synchronized void trackEvent(Context context, String eventName, Map<String, Object> values) {
        if (!tracking) return;
        Map<String, Object> e = values == null ? new HashMap<String, Object>() : new HashMap<>(values);
        e.put("eventName", eventName);
        trackedEvents.add(e);
    }
}
