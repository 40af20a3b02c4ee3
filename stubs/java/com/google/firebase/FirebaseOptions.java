/* Stand-in for Firebase (not served by any registry): app options read from the app's string resources. Only the members the app calls. */
package com.google.firebase;

import android.content.Context;

public final class FirebaseOptions {
    private final String applicationId;

    private FirebaseOptions(String applicationId) { this.applicationId = applicationId; }

    public String getApplicationId() { return applicationId; }

    /** Null when the app has no google_app_id string. */
    public static FirebaseOptions fromResource(Context context) {
        int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        return id == 0 ? null : new FirebaseOptions(context.getString(id));
    }
}
