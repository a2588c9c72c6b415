/*
 * Base setup for the app tests. Before each test, the application is taken as DataDevice and a
 * bind to HttpServerService is answered with a real binder. The PIN gate is also reset. Helpers
 * pair a card in the database and deliver a tag to a running activity as a new NFC intent.
 */
package com.lorrobex;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;

import com.lorrobex.database.EvitagChecker;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.security.SecurityManager;
import com.lorrobex.services.HttpServerService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.card.ShadowNfcV;

/**
 * Runs the app under Robolectric: AsyncTasks run their background part at once, the main
 * screen's service binds, and cards come from the card stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * There are two distinct card IDs and keys, so a test can tell a paired card from an unknown
     * one or a second one.
     */
    protected static final String CARD_A = "E004015000000A0A";
    protected static final String CARD_B = "E004015000000B0B";
    protected static final String KEY_A = "A1B2C3D4";
    protected static final String KEY_B = "B1B2C3D4";

    protected DataDevice app;

    @Before
    public void setUpApp() {
        app = (DataDevice) RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HttpServerService.class),
                Robolectric.setupService(HttpServerService.class).onBind(null));
        // SecurityManager is a singleton that lives beyond one test, so its authentication, card
        // session and prompt are cleared each time.
        SecurityManager.getInstance().init();
    }

    /**
     * A personalised card, paired with this phone as the terms screen does it.
     */
    protected Tag registeredCard(String tagId, String key) {
        Tag tag = ShadowNfcV.makeCard(tagId, key);
        new EvitagChecker(app).insertTag(tagId, key);
        return tag;
    }

    protected static void tap(ActivityController<?> controller, Tag tag) {
        // Delivers the tag as ACTION_TAG_DISCOVERED to the running activity, then drains the main
        // looper so the activity's handling has finished before the test asserts.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
