/* Stand-in for Google Play Services (not served by any registry): a call result. Only the members the app calls. */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
