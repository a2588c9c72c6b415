package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the crash-report service's kit (a service that is not rebuilt here): what the app
 * logs or reports goes to android.util.Log.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Reported exception", throwable);
    }
}
