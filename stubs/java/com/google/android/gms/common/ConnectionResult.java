/* Stand-in for Google Play Services (not served by any registry): a connection result. Only the members the app calls. */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    private final int errorCode;

    public ConnectionResult(int errorCode) { this.errorCode = errorCode; }

    public int getErrorCode() { return errorCode; }

    public boolean isSuccess() { return errorCode == SUCCESS; }

    /** No error here has a resolution activity. */
    public boolean hasResolution() { return false; }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution");
    }

    @Override
    public String toString() { return "ConnectionResult{" + errorCode + "}"; }
}
