/* Stand-in for Firebase Remote Config (not served by any registry): its state. Only the members the app calls. */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {
    private final FirebaseRemoteConfigSettings settings;
    long fetchTimeMillis = -1;

    FirebaseRemoteConfigInfo(FirebaseRemoteConfigSettings settings) { this.settings = settings; }

    public FirebaseRemoteConfigSettings getConfigSettings() { return settings; }

    public long getFetchTimeMillis() { return fetchTimeMillis; }
}
