package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the crash-report service's SDK entry point (a service that is not rebuilt here):
 * with() keeps nothing, and its logger writes to android.util.Log.
 */
public class Fabric {

    private static final Logger logger = new Logger();

    public static void with(Context context, Object... kits) {
    }

    public static Logger getLogger() {
        return logger;
    }

    public static class Logger {

        public void e(String tag, String message, Throwable throwable) {
            Log.e(tag, message, throwable);
        }

        public void d(String tag, String message) {
            Log.d(tag, message);
        }
    }
}
