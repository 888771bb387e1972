// Stand-in for Firebase Remote Config: a small working replacement written for this project, not the
// real library; only the members this app calls.
package com.google.firebase.remoteconfig;

/**
 * Remote Config settings. Developer mode only relaxes the server's fetch limits, which the local
 * file read by this stand-in does not have, so the setting has no effect.
 */
public class FirebaseRemoteConfigSettings {

    private final boolean developerModeEnabled;

    private FirebaseRemoteConfigSettings(Builder builder) {
        developerModeEnabled = builder.developerModeEnabled;
    }

    public static class Builder {

        private boolean developerModeEnabled = false;

        public Builder setDeveloperModeEnabled(boolean enabled) {
            developerModeEnabled = enabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
