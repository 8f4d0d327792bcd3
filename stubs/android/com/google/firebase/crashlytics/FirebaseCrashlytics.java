// Stand-in for Firebase Crashlytics: takes the user id and the log lines the app sends; with no
// Crashlytics service here, nothing keeps them.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String identifier) {
    }

    public void log(String message) {
    }
}
