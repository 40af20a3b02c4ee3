/* Stand-in for Google Play Services (not served by any registry): GCM message types; the type is the intent's "message_type" extra, a plain message when absent. Only the members the app calls. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();

    public static GoogleCloudMessaging getInstance(Context context) { return INSTANCE; }

    public String getMessageType(Intent intent) {
        String t = intent.getStringExtra("message_type");
        return t == null ? MESSAGE_TYPE_MESSAGE : t;
    }
}
