// Stand-in for Firebase Crashlytics: keeps the user id and the last log lines in memory only.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final int MAX_LINES = 200;
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public String userId;
    public final List<String> logLines = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String identifier) {
        userId = identifier;
    }

    public synchronized void log(String message) {
        if (logLines.size() >= MAX_LINES) logLines.remove(0);
        logLines.add(message);
    }
}
