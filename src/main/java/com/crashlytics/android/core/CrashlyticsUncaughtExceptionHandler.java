/*
 * Wraps a thread's previous uncaught-exception handler. On a crash it first passes the thread and
 * throwable to the crash listener, then hands them to the wrapped handler from a finally block. An
 * atomic flag, readable from other threads through isHandlingException(), marks the time in which
 * the crash is being processed.
 */
package com.crashlytics.android.core;

import java.util.concurrent.atomic.AtomicBoolean;

class CrashlyticsUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final CrashListener crashListener;
    private final AtomicBoolean isHandlingException;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * defaultHandler must not be null, because the finally block calls it with no check.
     */
    public CrashlyticsUncaughtExceptionHandler(final CrashListener listener, final Thread.UncaughtExceptionHandler defaultHandler) {
        super();
        this.crashListener = listener;
        this.defaultHandler = defaultHandler;
        this.isHandlingException = new AtomicBoolean(false);
    }

    boolean isHandlingException() {
        return this.isHandlingException.get();
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable t) {
        // Stays true while the listener and the default handler run, so isHandlingException()
        // reports that a crash is being handled.
        this.isHandlingException.set(true);
        try {
            this.crashListener.onUncaughtException(thread, t);
        }
        catch (Exception ex) {
            io.fabric.sdk.android.Fabric.getLogger().e("CrashlyticsCore", "An error occurred in the uncaught exception handler", ex);
        }
        finally {
            io.fabric.sdk.android.Fabric.getLogger().d("CrashlyticsCore", "Crashlytics completed exception processing. Invoking default exception handler.");
            // In finally so the default handler still runs when the listener throws.
            this.defaultHandler.uncaughtException(thread, t);
            this.isHandlingException.set(false);
        }
    }

    interface CrashListener {
        void onUncaughtException(final Thread thread, final Throwable ex);
    }
}
