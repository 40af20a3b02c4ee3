/* Stand-in for Google Play Services (not served by any registry): analytics tracker; sent hits are kept in memory. Only the members the app calls. */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics owner;
    private String screenName;
    public final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker(GoogleAnalytics owner) { this.owner = owner; }

    public void setScreenName(String screenName) { this.screenName = screenName; }

    public void send(Map<String, String> hit) {
        if (owner.getAppOptOut()) return;
        if (screenName != null) hit.put("&cd", screenName);
        synchronized (sentHits) { sentHits.add(hit); }
    }
}
