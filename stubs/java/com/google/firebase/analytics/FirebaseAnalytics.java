/* Stand-in for Firebase (not served by any registry): analytics; events and user properties are kept in memory, nothing is sent. Only the members the app calls. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    public final List<Bundle> loggedEvents = new ArrayList<>();
    public final Map<String, String> userProperties = new HashMap<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Bundle b = params == null ? new Bundle() : new Bundle(params);
        b.putString("_event", name);
        synchronized (loggedEvents) { loggedEvents.add(b); }
    }

    public void setUserProperty(String name, String value) {
        synchronized (userProperties) { userProperties.put(name, value); }
    }
}
