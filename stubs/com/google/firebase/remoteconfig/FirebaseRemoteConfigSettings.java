// Stand-in for Firebase Remote Config: FirebaseRemoteConfigSettings and its Builder. The app only
// builds the defaults, and the stand-in has no setting that uses them.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
