package com.crashlytics.android.c;

import java.util.concurrent.atomic.AtomicBoolean;

class q implements Thread.UncaughtExceptionHandler {
    private final a_2 a;
    private final AtomicBoolean c;
    private final Thread.UncaughtExceptionHandler b;

    public q(final a_2 listener, final Thread.UncaughtExceptionHandler defaultHandler) {
        super();
        this.a = listener;
        this.b = defaultHandler;
        this.c = new AtomicBoolean(false);
    }

    boolean a() {
        return this.c.get();
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable t) {
        // Stays true while the listener and the default handler run, so a() reports that a crash
        // is being handled.
        this.c.set(true);
        try {
            this.a.a(thread, t);
        }
        catch (Exception ex) {
            io.fabric.sdk.android.Fabric.getLogger().e("CrashlyticsCore", "An error occurred in the uncaught exception handler", ex);
        }
        finally {
            io.fabric.sdk.android.Fabric.getLogger().d("CrashlyticsCore", "Crashlytics completed exception processing. Invoking default exception handler.");
            // In finally so the default handler still runs when the listener throws.
            this.b.uncaughtException(thread, t);
            this.c.set(false);
        }
    }

    interface a_2 {
        void a(final Thread p0, final Throwable p1);
    }
}
