/*
 * Reacts to Firebase instance-ID token refreshes by fetching the current token and passing it,
 * with the application context, to GcmHandler.storeRegistrationId.
 */
package com.meltelix.wibmo.fcm;

import com.meltelix.wibmo.core.android.util.GcmHandler;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Store the new token.
        GcmHandler.storeRegistrationId(getApplicationContext(), refreshedToken);
    }
}
