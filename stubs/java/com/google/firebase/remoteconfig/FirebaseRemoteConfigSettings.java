/* Stand-in for Firebase Remote Config (not served by any registry): its settings. Only the members the app calls. */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private boolean developerModeEnabled;

    public boolean isDeveloperModeEnabled() { return developerModeEnabled; }

    /** Used by FirebaseRemoteConfig when the app applies new settings. */
    public void setDeveloperModeEnabled(boolean enabled) { developerModeEnabled = enabled; }

    public static class Builder {
        private boolean developerModeEnabled;

        public Builder setDeveloperModeEnabled(boolean enabled) { developerModeEnabled = enabled; return this; }

        public FirebaseRemoteConfigSettings build() {
            FirebaseRemoteConfigSettings s = new FirebaseRemoteConfigSettings();
            s.developerModeEnabled = developerModeEnabled;
            return s;
        }
    }
}
