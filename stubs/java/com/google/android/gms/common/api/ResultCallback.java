/* Stand-in for Google Play Services (not served by any registry): a result callback. Only the members the app calls. */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
