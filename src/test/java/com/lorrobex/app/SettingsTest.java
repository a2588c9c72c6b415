/*
 * Robolectric tests of the preferences screen for a registered card. Each test starts with card A
 * registered and the settings activity resumed, then drives preferences through their listeners,
 * dialogs and card taps. Settings kept on the card are written only when the card is tapped, so
 * tests click, tap and then read the card back through a separate session from cardA. The relay
 * server address and the timers live in the default shared preferences, which the tests read
 * directly. Formatting and clearing act on the card as well as on the app's databases and
 * preferences.
 */
package com.lorrobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.nfc.Tag;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.freemindtronic.evicardnfc.R;
import com.lorrobex.AppTestCase;
import com.lorrobex.card.CardSession;
import com.lorrobex.database.ContactDatabase;
import com.lorrobex.database.EvitagChecker;
import com.lorrobex.database.HistoryDatabase;
import com.lorrobex.messaging.model.Message;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.utilities.CustomPreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import stubs.card.ShadowNfcV;

public class SettingsTest extends AppTestCase {

    /**
     * Rebuilt before each test by openSettings; the controller is also what taps are delivered to.
     */
    private ActivityController<PreferencesActivity> controller;
    private CustomPreferencesManager screen;
    private SharedPreferences prefs;
    private Tag tag;

    @Before
    public void openSettings() {
        tag = registeredCard(CARD_A, KEY_A);
        controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
        screen = controller.get().getPreferencesFragment();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The test's own session on card A, unlocked with its key (the card is powered anew). */
    private CardSession cardA() {
        DataDevice device = new DataDevice();
        device.setTag(tag);
        CardSession session = new CardSession(device);
        // The role is passed by its ordinal, the same index convention the format test uses with
        // ADMIN.
        session.authenticate(CardSession.TagRole.PAIRING.ordinal(), KEY_A);
        return session;
    }

    private Map<String, Boolean> cardSettings() throws Exception {
        return cardA().readConfiguration();
    }

    /** Clicks a preference as the list does: a check box toggles and persists first. */
    private void click(String key) {
        Preference preference = screen.findPreference(key);
        // The list toggles a check box before calling its click listener, so the listener sees the
        // new state; without this it would act on the old value.
        if (preference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) preference).setChecked(!((CheckBoxPreference) preference).isChecked());
        }
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        // Lets posted work such as dialog creation run before the test looks for the latest
        // dialog.
        idle();
    }

    private boolean checked(String key) {
        return ((CheckBoxPreference) screen.findPreference(key)).isChecked();
    }

    /**
     * Returns the change listener's verdict; false means the value was rejected.
     */
    private boolean change(String key, String value) {
        Preference preference = screen.findPreference(key);
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    private void assertToast(int id) {
        assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast());
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private static void cancel(Dialog dialog) {
        dialog.cancel();
        idle();
    }

    private static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    private static EditText field(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    /**
     * Opens the relay server dialog and fills its three fields, returning it unpressed so the
     * caller chooses the button.
     */
    private Dialog serverDialog(String ip, String port, String password) {
        click("messagingPref_ip");
        field(latest(), R.id.ET_ServerIP).setText(ip);
        field(latest(), R.id.ET_ServerPort).setText(port);
        field(latest(), R.id.ET_ServerPassword).setText(password);
        return latest();
    }

    private static void typePin(String pin) {
        // The PIN field has no id of its own, so the first child of the AlertDialog's custom panel
        // is taken as the input.
        ViewGroup custom = latest().findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(pin);
        press(latest(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void relayServerDialogStoresTheAddressOrRestoresDefaults() {
        // The first opening shows the default server and port before anything has been stored.
        click("messagingPref_ip");
        assertEquals("relay-server.example", field(latest(), R.id.ET_ServerIP).getText().toString());
        assertEquals("7928", field(latest(), R.id.ET_ServerPort).getText().toString());
        press(serverDialog("127.0.0.1", "7000", "secret"), DialogInterface.BUTTON_POSITIVE);
        assertToast(R.string.toast_changes_applied);
        assertEquals("127.0.0.1", prefs.getString("messaging_server_ip", null));
        assertEquals("7000", prefs.getString("messaging_server_port", null));
        // Reopening the dialog shows the saved password, so the dialog reads back what was stored.
        click("messagingPref_ip");
        assertEquals("secret", field(latest(), R.id.ET_ServerPassword).getText().toString());

        // An empty port rejects the entry: ip and port fall back to their defaults while the
        // password saved earlier stays, as asserted below.
        press(serverDialog("10.0.0.1", "", "other"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("relay-server.example", prefs.getString("messaging_server_ip", null));
        assertEquals("7928", prefs.getString("messaging_server_port", null));
        assertEquals("secret", prefs.getString("messaging_server_password", null));

        // The negative button restores the defaults whatever was typed, and sets the password to
        // an empty string.
        press(serverDialog("10.0.0.1", "1", "x"), DialogInterface.BUTTON_NEGATIVE);
        assertToast(R.string.toast_default_parameter);
        assertEquals("relay-server.example", prefs.getString("messaging_server_ip", null));
        assertEquals("", prefs.getString("messaging_server_password", null));
    }

    @Test
    public void timersTakeWholeNumbersInTheirRanges() {
        // The display countdown takes whole numbers from 1 to 600; 0 and 601 each raise their own
        // toast, and 1.5 is refused as not whole.
        assertTrue(change("messagingPref_displayMessageCountdown", "1"));
        assertTrue(change("messagingPref_displayMessageCountdown", "600"));
        assertFalse(change("messagingPref_displayMessageCountdown", "0"));
        assertToast(R.string.error_set_timer2);
        assertFalse(change("messagingPref_displayMessageCountdown", "601"));
        assertToast(R.string.error_set_timer3);
        assertFalse(change("messagingPref_displayMessageCountdown", "1.5"));

        // Service time takes 1 to 60; the text ten is refused like any value that is not a whole
        // number.
        assertTrue(change("messagingPref_service_time", "1"));
        assertTrue(change("messagingPref_service_time", "60"));
        assertFalse(change("messagingPref_service_time", "0"));
        assertToast(R.string.error_set_timer_messaging);
        assertFalse(change("messagingPref_service_time", "61"));
        assertFalse(change("messagingPref_service_time", "ten"));
    }

    @Test
    public void saveHistoryIsWrittenToTheCardAtTheTap() throws Exception {
        // The click opens a dialog waiting for the card; the box stays toggled and the value is
        // written only at the tap, which also closes the dialog.
        click("messagingPref_saveHistory");
        assertTrue(latest().isShowing());
        tap(controller, tag);
        assertFalse(latest().isShowing());
        assertTrue(checked("messagingPref_saveHistory"));
        assertTrue(cardSettings().get(CardSession.SAVE_HISTORY));

        click("messagingPref_saveHistory");
        tap(controller, tag);
        assertFalse(checked("messagingPref_saveHistory"));
        assertFalse(cardSettings().get(CardSession.SAVE_HISTORY));

        // Cancelling the waiting dialog reverts the box and leaves nothing pending, so the later
        // tap only reads the card's false value.
        click("messagingPref_saveHistory");
        cancel(latest());
        assertFalse(checked("messagingPref_saveHistory"));
        tap(controller, tag);
        assertFalse(cardSettings().get(CardSession.SAVE_HISTORY));
    }

    @Test
    public void saveHistoryAsksThePinFirstWhenTheCardWantsIt() throws Exception {
        // With authentication on in the card, the tap asks for a PIN before writing; cancelling
        // that PIN dialog undoes the toggle.
        cardA().setAuthenticationOn(true);
        click("messagingPref_saveHistory");
        tap(controller, tag);
        cancel(latest());
        assertFalse(checked("messagingPref_saveHistory"));
        assertFalse(cardSettings().get(CardSession.SAVE_HISTORY));

        click("messagingPref_saveHistory");
        tap(controller, tag);
        // A wrong PIN only raises a toast, and a PIN entered in the latest dialog afterwards is
        // still accepted and completes the write.
        typePin("1111");
        assertToast(R.string.pin_wrong);
        typePin(ShadowNfcV.ADMIN_PASSWORD);
        assertTrue(checked("messagingPref_saveHistory"));
        assertTrue(cardSettings().get(CardSession.SAVE_HISTORY));
    }

    @Test
    public void clearContactsDeletesThisCardsRowsAndSeeds() throws Exception {
        // Sets up one contact per card, a history row from A to B and a filled seed at slot 3; the
        // first tap loads the card's state into the screen.
        ContactDatabase contacts = new ContactDatabase(app);
        contacts.insertContact(CARD_A, "1", "alice", 0);
        contacts.insertContact(CARD_B, "2", "bob", 0);
        HistoryDatabase history = new HistoryDatabase(app);
        history.insertHistoryRecord(CARD_A, CARD_B, 10, "01/01/2020 10:00:00", new byte[] {1}, Message.Direction.SENT);
        cardA().writeSeed(3, new byte[16]);
        tap(controller, tag);

        click("tagPref_clearContacts");
        // The info dialog counts used contact slots out of 64, here the single contact stored for
        // card A.
        assertEquals(app.getString(R.string.pref_contact_used) + " : 1 / 64",
                ((TextView) latest().findViewById(R.id.tv_info_key)).getText().toString());
        tap(controller, tag);
        assertToast(R.string.tag_clear);
        assertEquals(0, contacts.countContactsBySender(CARD_A));
        assertEquals(1, contacts.countContactsBySender(CARD_B));
        assertTrue(history.getHistory(CARD_A, CARD_B).isEmpty());
        // Clearing leaves the seed slot filled with 0xFF bytes rather than zeros, read back
        // through a new session.
        byte[] erased = new byte[16];
        Arrays.fill(erased, (byte) 0xFF);
        assertTrue(Arrays.equals(erased, cardA().readSeed(3)));
    }

    @Test
    public void cardNotUnlockedRefusesItsActionsAndBoxesGoBack() throws Exception {
        // Card B is recorded with card A's key, so the stored key cannot unlock it; each pending
        // action then fails with its own toast and check boxes go back.
        Tag wrongKey = ShadowNfcV.makeCard(CARD_B, KEY_B);
        new EvitagChecker(app).insertTag(CARD_B, KEY_A);
        click("tagPref_clearContacts");
        tap(controller, wrongKey);
        assertToast(R.string.error_unlock_tag);

        click("messagingPref_saveHistory");
        tap(controller, wrongKey);
        assertToast(R.string.toast_ma_err7);
        assertFalse(checked("messagingPref_saveHistory"));

        click("generalPref_jamming");
        tap(controller, wrongKey);
        assertFalse(checked("generalPref_jamming"));
    }

    @Test
    public void formatResetsTheCardAndThePreferences() throws Exception {
        // Puts non-default state on the card and a server address in preferences; the tap then
        // makes the screen show jamming as checked.
        CardSession card = cardA();
        card.setJamming(true);
        card.setSaveHistory(true);
        card.setAuthenticationOn(true);
        card.setRolePassword(CardSession.TagRole.ADMIN, "9999");
        prefs.edit().putString("messaging_server_ip", "127.0.0.1").commit();
        tap(controller, tag);
        assertTrue(checked("generalPref_jamming"));

        click("tagPref_format");
        tap(controller, tag);
        assertToast(R.string.tag_format);
        // A new session is taken so the checks authenticate against the card as it is after the
        // format.
        card = cardA();
        assertEquals("{jamming=false, saveHistory=false, authentication=false}", card.readConfiguration().toString());
        assertTrue(card.authenticate(CardSession.TagRole.ADMIN.ordinal(), "2017"));
        assertEquals(app.getString(R.string.app_name).substring(0, 4), new String(card.readBlock(CardSession.Area.RF3)));
        // The format also removes the server address from shared preferences and unchecks every
        // card-backed box.
        assertFalse(prefs.contains("messaging_server_ip"));
        assertFalse(checked("generalPref_jamming") || checked("generalPref_setAuthenticationOn") || checked("messagingPref_saveHistory"));
    }

    @Test
    public void cardTogglesAreWrittenAtTheTap() throws Exception {
        // Each toggle needs its own tap, and both writes accumulate on the card, as the map's
        // string form shows.
        click("generalPref_jamming");
        tap(controller, tag);
        click("generalPref_setAuthenticationOn");
        tap(controller, tag);
        assertEquals("{jamming=true, saveHistory=false, authentication=true}", cardSettings().toString());

        // Cancelling the dialog for authentication restores its checked state, so the later tap
        // leaves the card's flag on.
        click("generalPref_setAuthenticationOn");
        cancel(latest());
        assertTrue(checked("generalPref_setAuthenticationOn"));
        tap(controller, tag);
        assertTrue(cardSettings().get(CardSession.AUTHENTICATION));
    }

    @Test
    public void aTapWithNothingPendingShowsTheCardsSettings() throws Exception {
        // Writes to the card directly, bypassing the screen; with nothing pending the tap only
        // reads the card and updates the box.
        cardA().setSaveHistory(true);
        tap(controller, tag);
        assertTrue(checked("messagingPref_saveHistory"));
    }
}
