/* Stand-in for Google Play Services (not served by any registry): analytics entry point; hits are kept in memory, nothing is sent. Only the members the app calls. */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private boolean optOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(int configResId) { return new Tracker(this); }

    public void setAppOptOut(boolean optOut) { this.optOut = optOut; }

    public boolean getAppOptOut() { return optOut; }

    /** Nothing is queued to send here. */
    public void dispatchLocalHits() { }

    public void reportActivityStart(Activity activity) { }

    public void reportActivityStop(Activity activity) { }
}
