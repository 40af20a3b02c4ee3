/* Stand-in for the Intercom SDK (not served by any registry): push token hand-off; the token is kept in memory. */
package io.intercom.android.sdk.push;

import android.app.Application;

public class IntercomPushClient {
    public static String lastToken;

    public void sendTokenToIntercom(Application application, String token) { lastToken = token; }
}
