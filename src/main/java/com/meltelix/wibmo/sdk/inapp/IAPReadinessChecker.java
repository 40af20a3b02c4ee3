/*
 * Answers a readiness query from the calling app without showing any UI. As soon as it is created,
 * it puts four values into the result intent as strings: whether a user name is stored, whether
 * the user is logged into the app, this package name and the app version code. It then returns
 * RESULT_OK and finishes.
 */
package com.meltelix.wibmo.sdk.inapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.ServiceApiClient;

public class IAPReadinessChecker extends Activity {
    private static final String TAG = "wibmo.sdk.IAPReadiness";

    @Override
    public void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);
        sendReadiness();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void sendReadiness() {
        final Intent resultIntent = new Intent();
        final String usernameString = UserSession.getUserName(this);

        // Gives "true" only when the stored user name is neither null nor empty.
        resultIntent.putExtra("UsernameSet", String.valueOf(usernameString != null && !usernameString.isEmpty()));
        resultIntent.putExtra("LoggedIn", UserSession.isLoggedIntoApp(this) + "");
        resultIntent.putExtra("Package", this.getPackageName() + "");

        // If the version code lookup fails, AppVersionCode is left out and the result is still
        // sent.
        try {
            resultIntent.putExtra("AppVersionCode", ServiceApiClient.getAppVersionCode(this.getApplicationContext()) + "");
        } catch (Exception e) {
            "Error: ".concat( String.valueOf(e));
        }

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
}
