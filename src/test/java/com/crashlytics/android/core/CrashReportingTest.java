/*
 * Tests two crash-reporting helpers under Robolectric. One is a file marker with a one-shot
 * create, check and remove lifecycle. The other is an uncaught-exception handler that must still
 * reach the default handler when its listener throws.
 */
package com.crashlytics.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.fabric.sdk.android.services.persistence.FileStore;

@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {

    @Test
    public void markerIsCreatedOnceFoundThenDeleted() {
        CrashlyticsFileMarker marker = new CrashlyticsFileMarker("crash_marker", new FileStore(RuntimeEnvironment.getApplication()));
        assertFalse(marker.isPresent());
        assertTrue(marker.create());
        // A second create while the marker exists returns false.
        assertFalse(marker.create());
        assertTrue(marker.isPresent());
        assertTrue(marker.remove());
        assertFalse(marker.isPresent());
    }

    @Test
    public void handlerCallsListenerThenDefaultHandlerEvenWhenListenerThrows() {
        final List<String> calls = new ArrayList<>();
        final CrashlyticsUncaughtExceptionHandler[] handler = new CrashlyticsUncaughtExceptionHandler[1];
        // A one-element array lets the lambda read the handler that is still being constructed.
        // The listener records whether handling was flagged, then throws.
        handler[0] = new CrashlyticsUncaughtExceptionHandler((thread, t) -> {
            calls.add("listener handling=" + handler[0].isHandlingException());
            throw new IllegalStateException("listener failed");
        }, (thread, t) -> calls.add("default " + t.getMessage()));

        handler[0].uncaughtException(Thread.currentThread(), new RuntimeException("boom"));

        assertEquals(List.of("listener handling=true", "default boom"), calls);
        // The flag is cleared once handling ends, even though the listener failed.
        assertFalse(handler[0].isHandlingException());
    }
}
