/*
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served here):
 * the settings that FirebaseRemoteConfig.setConfigSettingsAsync takes.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {

        /**
         * The stand-in keeps no fetch cache (every fetchAndActivate fetches), so there is no
         * interval to keep.
         */
        public Builder setMinimumFetchIntervalInSeconds(long duration) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
