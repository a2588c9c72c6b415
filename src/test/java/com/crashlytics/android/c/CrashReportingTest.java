package com.crashlytics.android.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {

    @Test
    public void markerIsCreatedOnceFoundThenDeleted() {
        l marker = new l("crash_marker", new io.a.a.a.a.f.a_2(RuntimeEnvironment.getApplication()));
        assertFalse(marker.b());
        assertTrue(marker.a());
        assertFalse(marker.a());
        assertTrue(marker.b());
        assertTrue(marker.c());
        assertFalse(marker.b());
    }

    @Test
    public void handlerCallsListenerThenDefaultHandlerEvenWhenListenerThrows() {
        final List<String> calls = new ArrayList<>();
        final q[] handler = new q[1];
        handler[0] = new q((thread, t) -> {
            calls.add("listener handling=" + handler[0].a());
            throw new IllegalStateException("listener failed");
        }, (thread, t) -> calls.add("default " + t.getMessage()));

        handler[0].uncaughtException(Thread.currentThread(), new RuntimeException("boom"));

        assertEquals(List.of("listener handling=true", "default boom"), calls);
        assertFalse(handler[0].a());
    }
}
