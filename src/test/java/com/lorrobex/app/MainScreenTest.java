/*
 * Drives MainActivity through its card actions under Robolectric. Each action is armed by a
 * button, a dialog or the label field, and runs on the next tap of the card. Tests check the
 * toasts and dialogs shown, then read the card back through a fresh CardSession at the position
 * KeyStorage holds for the label. With authentication on, a tap first opens the SecurityManager
 * PIN prompt. There, 2017 is accepted and wrong PINs are counted on the card.
 */
package com.lorrobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.Tag;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.freemindtronic.evicardnfc.R;
import com.lorrobex.AppTestCase;
import com.lorrobex.card.CardSession;
import com.lorrobex.database.EvitagChecker;
import com.lorrobex.database.KeyStorage;
import com.lorrobex.messaging.activity.ContactActivity;
import com.lorrobex.model.Items;
import com.lorrobex.security.SecurityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.store.AppStore;

public class MainScreenTest extends AppTestCase {

    private Tag tag;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Pairs CARD_A before each test. The activity starts only in start(), so a test can store
     * items or change card settings first.
     */
    @Before
    public void startMain() {
        tag = registeredCard(CARD_A, KEY_A);
    }

    /**
     * Clears the version that newerPublishedVersionShowsUpdateDialog publishes for the update
     * check.
     */
    @After
    public void unpublish() {
        AppStore.publish(null);
    }

    private void start() {
        // The tag goes in the same "tag" extra the launcher sets. idle() then lets start-up work
        // posted to the main looper finish.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tag", tag)).setup();
        main = controller.get();
        idle();
    }

    /** The card's own session, unlocked with its pairing key. */
    private CardSession card() {
        // CardSession works on the application's current tag, so the tag is set first.
        app.setTag(tag);
        return new CardSession(app, new EvitagChecker(app));
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void fill(Dialog dialog, int id, String text) {
        // Some field ids name a container holding the EditText as its first child, so both shapes
        // are handled.
        View view = dialog.findViewById(id);
        ((EditText) (view instanceof ViewGroup ? ((ViewGroup) view).getChildAt(0) : view)).setText(text);
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling after the click runs any work the button posted to the main looper before the
        // caller asserts.
        idle();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String text(int id) {
        return main.getString(id);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    private void typeLabel(String label) {
        main.getLabelSearchField().requestFocus();
        main.getLabelSearchField().setText(label);
    }

    @Test
    public void startBindsTheServiceAndMessagingButtonOpensContacts() {
        // The bind answered in setUpApp reaches the activity's httpServer field. No dialog shows
        // at start, since no newer version is published.
        start();
        assertNotNull(main.httpServer);
        assertNotNull(main.tagHelper);
        assertNull(ShadowDialog.getLatestDialog());
        click(R.id.BTN_Messaging);
        // The messaging button starts ContactActivity directly, with no card tap needed.
        assertEquals(ContactActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerPublishedVersionShowsUpdateDialog() throws Exception {
        // Publishing one above the installed versionCode makes the check at start find a newer
        // version.
        AppStore.publish(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode + 1);
        start();
        assertEquals(text(R.string.update_message), message(latest()));
    }

    private void addId(String label) {
        // Fills the add-ID dialog and confirms it; this only arms the write, which happens on the
        // next tap.
        click(R.id.floatingButtonAddID);
        AlertDialog dialog = latest();
        fill(dialog, R.id.ET_IdLabel, label);
        fill(dialog, R.id.ET_IdIdentifier, "bob");
        fill(dialog, R.id.ET_IdPassword, "s3cret");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void addIdWritesItOnTheTappedCard() throws Exception {
        start();
        addId("mail");
        // Confirming leaves the dialog open until the card is tapped; the tap writes the item and
        // closes it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tap(controller, tag);
        assertEquals(text(R.string.toast_item_written), toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The item's position on the card comes from the label KeyStorage recorded for CARD_A.
        Map<String, String> item = card().readItem(new KeyStorage(app).getPosition(CARD_A, "mail"));
        assertEquals(Items.Kind.PASS.name(), item.get("type"));
        assertEquals("bob", item.get("id"));
        assertEquals("s3cret", item.get("password"));
    }

    @Test
    public void addIdWithEmptyOrHeldLabelIsRefused() throws Exception {
        // "mail" is stored first so the second attempt hits a label already held.
        storeItem("mail", Items.Kind.PASS, "mail", "bob", "old");
        start();
        addId("");
        assertEquals(text(R.string.toast_ma_err4), toast());
        // The refusal left no write waiting, so this tap must not write, and the latest toast
        // still reads err4.
        tap(controller, tag); // nothing armed
        assertEquals(text(R.string.toast_ma_err4), toast());
        addId("mail");
        tap(controller, tag);
        assertEquals(text(R.string.toast_ma_err20), toast());
        // Position 0 still holds the old password and type, so the refused write left the card
        // unchanged.
        assertEquals("old", card().readItem(0).get("password"));
        assertEquals(Items.Kind.PASS.name(), card().readItem(0).get("type"));
    }

    private void creditCardDialog(String label, String expMonth) {
        // The label and expiry month vary per test; the other fields are fixed.
        click(R.id.floatingButtonAddCC);
        Dialog dialog = ShadowDialog.getLatestDialog();
        fill(dialog, R.id.ET_CcLabel, label);
        fill(dialog, R.id.ET_CcIdentifier, "Bob");
        fill(dialog, R.id.ET_CcNumber, "4970101122334455");
        fill(dialog, R.id.ET_CcExpMonth, expMonth);
        fill(dialog, R.id.ET_CcExpYear, "2030");
        fill(dialog, R.id.ET_CcCvv, "123");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void addCreditCardWritesItOnTheTappedCard() throws Exception {
        start();
        creditCardDialog("visa", "07");
        tap(controller, tag);
        assertEquals(text(R.string.toast_item_written), toast());
        Map<String, String> item = card().readItem(new KeyStorage(app).getPosition(CARD_A, "visa"));
        assertEquals(Items.Kind.CARD.name(), item.get("type"));
        assertEquals("4970101122334455", item.get("number"));
        assertEquals("123", item.get("cvv"));
    }

    @Test
    public void creditCardIsCheckedAgainstTheLabelsByItsLabel() throws Exception {
        // Label "07" equals the expiry month used later. With positions 0 and 1 taken, the next
        // item lands at 2.
        storeItem("07", Items.Kind.PASS, "07", "bob", "s3cret");
        storeItem("visa", Items.Kind.CARD, "visa", "Bob", "4970", "07", "2030", "123");
        start();
        // Reusing the label "visa" with a different month is still refused, so the label alone
        // decides.
        creditCardDialog("visa", "08");
        tap(controller, tag);
        assertEquals(text(R.string.toast_ma_err20), toast());
        // Month "07" matches the label of the first item, yet "fuel" is accepted, so the month is
        // never compared with labels.
        creditCardDialog("fuel", "07");
        tap(controller, tag);
        assertEquals(text(R.string.toast_item_written), toast());
        // Items 0 and 1 were stored first, so the new item takes position 2.
        assertEquals(2, new KeyStorage(app).getPosition(CARD_A, "fuel"));
        assertEquals("4970101122334455", card().readItem(2).get("number"));
    }

    private void storeItem(String label, Items.Kind kind, String... values) throws Exception {
        // Writes the item on the card, then records the position writeItem returns under the label
        // for CARD_A.
        new KeyStorage(app).insertLabel(CARD_A, label, card().writeItem(kind, values));
    }

    @Test
    public void readShowsIdAndCreditCard() throws Exception {
        storeItem("mail", Items.Kind.PASS, "mail", "bob", "s3cret");
        storeItem("visa", Items.Kind.CARD, "visa", "Bob", "4970", "07", "2030", "123");
        start();
        typeLabel("mail");
        tap(controller, tag);
        // The typed label arms a read, and the tap shows the item in a dialog.
        assertEquals(main.getString(R.string.pass_dialog_text, "bob", "s3cret"), message(latest()));
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        // Confirming the read dialog empties the search field.
        assertEquals("", main.getLabelSearchField().getText().toString());
        typeLabel("visa");
        tap(controller, tag);
        assertEquals(main.getString(R.string.credit_card_dialog_text, "Bob", "4970", "07", "2030", "123"), message(latest()));
    }

    @Test
    public void readWithJammingOnShowsThePasswordWithFillers() throws Exception {
        String password = "abcdefghijklmnopqrstuvwxyz012345";
        storeItem("mail", Items.Kind.PASS, "mail", "bob", password);
        card().setJamming(true);
        start();
        typeLabel("mail");
        tap(controller, tag);
        // The part after "Password: " is the password as the dialog shows it.
        String shown = message(latest()).split("Password: ")[1];
        // With jamming on, the shown password is 1 to 4 characters longer than the stored one: 33
        // to 36 here for 32.
        assertTrue(shown, shown.length() > password.length() && shown.length() <= password.length() + 4);
    }

    @Test
    public void readOfEmptyOrUnknownLabelIsRefused() {
        start();
        typeLabel("");
        tap(controller, tag);
        assertEquals(text(R.string.toast_ma_err4), toast());
        typeLabel("nothing");
        tap(controller, tag);
        assertEquals(text(R.string.toast_ma_err18), toast());
        // A 17-character label gets the same refusal as an empty one, not the unknown-label
        // message.
        typeLabel("seventeen-chars-x");
        tap(controller, tag);
        assertEquals(text(R.string.toast_ma_err4), toast());
    }

    @Test
    public void listOpensTheLabelsOfTheTappedCard() {
        // Both cards have a label; only CARD_A's may be listed after tapping CARD_A.
        new KeyStorage(app).insertLabel(CARD_A, "mail", 0);
        new KeyStorage(app).insertLabel(CARD_B, "other", 1);
        start();
        click(R.id.BTN_listLabel);
        tap(controller, tag);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LabelListActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is built into the list screen to count the rows it shows.
        ListView list = (ListView) Robolectric.buildActivity(LabelListActivity.class, next).setup().get().findViewById(R.id.LV_Labels);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("mail", list.getAdapter().getItem(0));
    }

    @Test
    public void commCertIsStoredWithTheCardUid() {
        start();
        click(R.id.floatingButtonAddCommCert);
        Dialog dialog = ShadowDialog.getLatestDialog();
        fill(dialog, R.id.ET_CertLabel, "work");
        fill(dialog, R.id.ET_CertKey, "K3Y");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(text(R.string.toast_cert_saved), toast());
        try (SQLiteDatabase db = new KeyStorage(app).getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT label, uid, key FROM certificates", null)) {
            assertTrue(cursor.moveToFirst());
            // The three columns are joined so label, UID of CARD_A and key are compared in one
            // assertion.
            assertEquals("work" + CARD_A + "K3Y", cursor.getString(0) + cursor.getString(1) + cursor.getString(2));
        }
    }

    /**
     * Taps the card with an action armed and expects the PIN prompt with the default message.
     */
    private AlertDialog pinAfterTap() throws Exception {
        tap(controller, tag);
        AlertDialog pin = latest();
        assertTrue(pin.isShowing());
        assertEquals(text(R.string.pin_message), message(pin));
        return pin;
    }

    private static void typePin(AlertDialog pin, String code) {
        // The PIN field sits inside the dialog's custom view container, which fill() unwraps to
        // its EditText.
        fill(pin, android.support.v7.appcompat.R.id.custom, code);
        press(pin, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void readBehindThePinRunsAfterTheRightPinOnly() throws Exception {
        storeItem("mail", Items.Kind.PASS, "mail", "bob", "s3cret");
        card().setAuthenticationOn(true);
        start();
        typeLabel("mail");
        AlertDialog pin = pinAfterTap();
        // A wrong PIN shows pin_wrong, raises the card's brute-force counter to 1 and keeps the
        // prompt open.
        typePin(pin, "1111");
        assertEquals(text(R.string.pin_wrong), toast());
        assertEquals(1, card().getBruteForceCounter());
        assertTrue(pin.isShowing());
        // The right PIN closes the prompt and runs the read that was armed before it.
        typePin(pin, "2017");
        assertFalse(pin.isShowing());
        assertEquals(main.getString(R.string.pass_dialog_text, "bob", "s3cret"), message(latest()));
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        // back to READ, still authenticated: the next tap reads at once
        typeLabel("mail");
        tap(controller, tag);
        assertEquals(main.getString(R.string.pass_dialog_text, "bob", "s3cret"), message(latest()));
    }

    @Test
    public void writeCardWriteAndListBehindThePinRunAfterTheRightPin() throws Exception {
        card().setAuthenticationOn(true);
        // A second paired card, tapped between actions to end the authentication.
        Tag other = registeredCard(CARD_B, KEY_B);
        start();
        addId("mail");
        typePin(pinAfterTap(), "2017");
        assertEquals(text(R.string.toast_item_written), toast());
        tap(controller, other); // another card ends the authentication
        creditCardDialog("visa", "07");
        typePin(pinAfterTap(), "2017");
        // The credit card takes position 1, after the ID written at 0.
        assertEquals(1, new KeyStorage(app).getPosition(CARD_A, "visa"));
        tap(controller, other);
        click(R.id.BTN_listLabel);
        typePin(pinAfterTap(), "2017");
        // The list action also waits for the PIN, then opens the label list.
        assertEquals(LabelListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelledPinLeavesTheStatusOfItsCallback() throws Exception {
        card().setAuthenticationOn(true);
        start();
        typeLabel("mail");
        // After a cancelled prompt, the read, ID-write and card-write actions each stay armed, so
        // the next tap asks again.
        press(pinAfterTap(), DialogInterface.BUTTON_NEGATIVE);
        press(pinAfterTap(), DialogInterface.BUTTON_NEGATIVE); // READ: asked again
        addId("mail");
        press(pinAfterTap(), DialogInterface.BUTTON_NEGATIVE);
        press(pinAfterTap(), DialogInterface.BUTTON_NEGATIVE); // WRITE
        creditCardDialog("visa", "07");
        press(pinAfterTap(), DialogInterface.BUTTON_NEGATIVE);
        press(pinAfterTap(), DialogInterface.BUTTON_NEGATIVE); // WRITE_CC
        click(R.id.BTN_listLabel);
        AlertDialog pin = pinAfterTap();
        // Cancelling the list prompt disarms the list, so the next tap opens no new dialog and the
        // latest is still this prompt.
        press(pin, DialogInterface.BUTTON_NEGATIVE);
        tap(controller, tag); // NONE: nothing asked
        assertEquals(pin, latest());
    }

    @Test
    public void tapWhileThePinIsAskedOnlyResetsAuthentication() throws Exception {
        storeItem("mail", Items.Kind.PASS, "mail", "bob", "s3cret");
        card().setAuthenticationOn(true);
        start();
        typeLabel("mail");
        AlertDialog pin = pinAfterTap();
        // A tap while the prompt is open opens no second prompt, and the open one still accepts
        // the PIN.
        tap(controller, tag);
        assertFalse(SecurityManager.getInstance().isAuthenticated());
        assertEquals(pin, latest());
        typePin(pin, "2017");
        assertEquals(main.getString(R.string.pass_dialog_text, "bob", "s3cret"), message(latest()));
    }

    @Test
    public void fiveWrongPinsLockTheCardActions() throws Exception {
        card().setAuthenticationOn(true);
        start();
        typeLabel("mail");
        AlertDialog pin = pinAfterTap();
        // Five wrong PINs in a row on the same prompt.
        for (int i = 0; i < 5; i++) {
            typePin(pin, "1111");
        }
        press(pin, DialogInterface.BUTTON_NEGATIVE);
        tap(controller, tag);
        // After five failures, the tap ends in remote_error_parsing and opens no new prompt.
        assertEquals(text(R.string.remote_error_parsing), toast());
        assertEquals(pin, latest());
    }
}
