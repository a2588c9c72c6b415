/*
 * Robolectric tests of card pairing. The new-tag activity is built with the tag's id as its "uid"
 * extra, a key is typed and accepted, and a card tap then either shows a red refusal or starts the
 * terms screen. Accepting the terms opens the main screen and records the card. The helpers
 * pairing, pair and assertRefused are shared by the tests. pair expects the accept click to have
 * shown a dialog before the tap, so the no-uid case cannot use it. A separate test checks that a
 * bare tap on the simple start screen hands the tag to the launcher.
 */
package com.lorrobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.Tag;
import android.widget.EditText;
import android.widget.TextView;

import com.freemindtronic.evicardnfc.R;
import com.lorrobex.AppTestCase;
import com.lorrobex.app.cgu.Cgu;
import com.lorrobex.card.CardSession;
import com.lorrobex.database.EvitagChecker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.card.ShadowNfcV;

public class PairingTest extends AppTestCase {

    /**
     * Builds the pairing activity and runs it up to resume; a null tag means no "uid" extra is
     * put, which is the case the no-uid test depends on.
     */
    private ActivityController<startActivity_newTag> pairing(Tag tag) {
        Intent intent = new Intent(app, startActivity_newTag.class);
        if (tag != null) {
            intent.putExtra("uid", tag.getId());
        }
        return Robolectric.buildActivity(startActivity_newTag.class, intent).setup();
    }

    /** Types the key, presses accept and taps the card. */
    private static void pair(ActivityController<startActivity_newTag> controller, String key, Tag tag) {
        Activity activity = controller.get();
        ((EditText) activity.findViewById(R.id.pairingKey_editText)).setText(key);
        activity.findViewById(R.id.acceptCGUButton).performClick();
        // The accept click must have shown a dialog before the tap is delivered; if none showed,
        // the test fails here rather than with a puzzling result after the tap.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tap(controller, tag);
    }

    /**
     * A refusal is the given message, in red, in the status label, with no activity started;
     * getNextStartedActivity consumes the queued intent, so each check only sees intents started
     * since the previous one.
     */
    private static void assertRefused(Activity activity, int message) {
        TextView label = activity.findViewById(R.id.nt_label_msg);
        assertEquals(activity.getString(message), label.getText().toString());
        assertEquals(Color.RED, label.getCurrentTextColor());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void simpleStartHandsTheTappedTagToTheLauncher() {
        ActivityController<SimpleStartActivity> controller = Robolectric.buildActivity(SimpleStartActivity.class).setup();
        Tag tag = ShadowNfcV.makeCard(CARD_A, KEY_A);
        tap(controller, tag);

        // The very same Tag instance must reach the application, its NFC session and the launcher
        // intent, hence assertSame rather than equality.
        assertSame(tag, app.getTag());
        assertSame(tag, app.getNfcSession().getTag());
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertSame(tag, next.getParcelableExtra("tag"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void rightKeyOpensTheTermsAndAcceptingRegistersTheCard() {
        Tag tag = ShadowNfcV.makeCard(CARD_A, KEY_A);
        ActivityController<startActivity_newTag> controller = pairing(tag);
        pair(controller, KEY_A, tag);

        // A right key leads to the terms screen rather than straight to the main screen; the key
        // travels in the "key" extra so the terms screen can register the card once accepted.
        Intent terms = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Cgu.class.getName(), terms.getComponent().getClassName());
        assertEquals(KEY_A, terms.getStringExtra("key"));
        Cgu cgu = Robolectric.buildActivity(Cgu.class, terms).setup().get();
        cgu.findViewById(R.id.BTN_AcceptCgu).performClick();

        Intent main = shadowOf(cgu).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertSame(tag, main.getParcelableExtra("tag"));
        // Registration is checked in two ways: the checker knows card A's id, and a new session
        // built with that checker authenticates against a fresh tag of card A, so the stored key
        // works.
        EvitagChecker checker = new EvitagChecker(app);
        assertTrue(checker.isKnownTag(CARD_A));
        app.setTag(ShadowNfcV.tag(CARD_A));
        assertTrue(new CardSession(app, checker).isAuthenticated());
    }

    @Test
    public void withoutUidTheAcceptButtonDoesNothing() {
        Activity activity = pairing(null).get();
        activity.findViewById(R.id.acceptCGUButton).performClick();
        // No dialog at all: the accept click is refused before any card is awaited, which is why
        // pair, with its dialog assertion, is not used here.
        assertNull(ShadowDialog.getLatestDialog());
        assertRefused(activity, R.string.layout_sant_errMsg1);
    }

    @Test
    public void shortOrWrongKeyAndBlankCardAreRefusedUntilATapWithTheRightKey() throws Exception {
        Tag tag = ShadowNfcV.makeCard(CARD_A, KEY_A);
        ActivityController<startActivity_newTag> controller = pairing(tag);
        // A four-character key gets the same refusal message as a wrong full-length key.
        pair(controller, "A1B2", tag);
        assertRefused(controller.get(), R.string.layout_sant_errMsg2);

        pair(controller, "00000000", tag);
        assertRefused(controller.get(), R.string.layout_sant_errMsg2);
        // The refused wrong key must not lock the card: a fresh session still authenticates with
        // the right key, and the brute-force counter is expected at 1.
        app.setTag(tag);
        CardSession session = new CardSession(app);
        assertTrue(session.authenticate(0, KEY_A));
        assertEquals(1, session.getBruteForceCounter());

        // A blank card is refused even with its own key; makeCard with the same id and key then
        // writes the card, so the next tap on the still-open screen opens the terms, while nothing
        // is registered until they are accepted.
        Tag blank = ShadowNfcV.makeBlankCard(CARD_B, KEY_B);
        ActivityController<startActivity_newTag> blankPairing = pairing(blank);
        pair(blankPairing, KEY_B, blank);
        assertRefused(blankPairing.get(), R.string.layout_sant_errMsg2);
        ShadowNfcV.makeCard(CARD_B, KEY_B);
        tap(blankPairing, blank);
        assertEquals(Cgu.class.getName(), shadowOf(blankPairing.get()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new EvitagChecker(app).isKnownTag(CARD_B));
    }
}
