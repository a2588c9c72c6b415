/*
 * Robolectric tests of the contact screen and of the invitation exchange between two cards. Each
 * scenario opens the contact activity and taps a card to unlock it. Actions from buttons or the
 * list's context menu wait for a further tap, and names, PINs and export choices are answered in
 * the latest dialog. An invitation goes from A's share intent, through receive on the add-contact
 * screen, to B's confirmation share, which A in turn receives. The tests then compare contact
 * table rows with seeds read from both cards, and check the zip files an export writes or shares.
 */
package com.lorrobex.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.nfc.Tag;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.freemindtronic.evicardnfc.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.lorrobex.AppTestCase;
import com.lorrobex.card.CardSession;
import com.lorrobex.database.ContactDatabase;
import com.lorrobex.database.HistoryDatabase;
import com.lorrobex.messaging.activity.AddContactActivity;
import com.lorrobex.messaging.activity.ContactActivity;
import com.lorrobex.messaging.activity.MessageActivity;
import com.lorrobex.messaging.model.Message;
import com.lorrobex.messaging.service.BackgroundMessagingService;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.security.crypto.AesCipher;
import com.lorrobex.security.crypto.CipherAlgorithm;
import com.lorrobex.utilities.QrCodeHelper;

import net.lingala.zip4j.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

public class ContactsTest extends AppTestCase {

    /**
     * The contact screen last opened by open; taps and pause/resume go through it.
     */
    private ActivityController<ContactActivity> contacts;

    /** The contact screen, unlocked by a tap of the card. */
    private ContactActivity open(Tag card) {
        contacts = Robolectric.buildActivity(ContactActivity.class).setup();
        tap(contacts, card);
        return contacts.get();
    }

    /** A session on the card, unlocked with its pairing key. */
    private CardSession session(Tag tag, String key) {
        DataDevice device = new DataDevice();
        device.setTag(tag);
        CardSession session = new CardSession(device);
        session.authenticate(CardSession.TagRole.PAIRING.ordinal(), key);
        return session;
    }

    /**
     * Depth-first search for the first EditText under a view, used because dialog fields carry no
     * known id; returns null when there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types the text (if any) into the latest dialog and presses one of its buttons. */
    private static void answer(String text, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            // Searching from the decor view finds the field wherever the dialog's layout puts it.
            editText(dialog.getWindow().getDecorView()).setText(text);
        }
        dialog.getButton(button).performClick();
        idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private String string(int id) {
        return app.getString(id);
    }

    /** The first row of a query on the app's database, its columns as text. */
    private String[] row(String sql, String... args) {
        SQLiteDatabase database = new ContactDatabase(app).getWritableDatabase();
        Cursor cursor = database.rawQuery(sql, args);
        String[] values = null;
        // Leaves values null on an empty result, which the delete test uses to check that both
        // tables are empty.
        if (cursor.moveToFirst()) {
            values = new String[cursor.getColumnCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = cursor.getString(i);
            }
        }
        cursor.close();
        database.close();
        return values;
    }

    /** Picks an item of the list's context menu on its first row. */
    private void contextMenu(ContactActivity activity, int item) {
        ListView list = activity.findViewById(R.id.LL_ContactList);
        // The context menu appears as a dialog and its items are picked by position; in the tests
        // below 0 deletes, 1 renames and 2 exports.
        list.showContextMenuForChild(list.getChildAt(0));
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, item, 0);
        idle();
    }

    @Test
    public void unlockListsContactsAndStartsTheServiceOnce() {
        Tag cardA = registeredCard(CARD_A, KEY_A);
        new ContactDatabase(app).replaceContact(CARD_B, CARD_A, "Bob", 0);
        ContactActivity activity = open(cardA);
        // No progress dialog remains once unlocked, and the background service is started on this
        // first unlock.
        assertNull(activity.getProgressDialog());
        ListView list = activity.findViewById(R.id.LL_ContactList);
        assertEquals("Bob", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(BackgroundMessagingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Reporting the service as running makes the next resume skip starting it again.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BackgroundMessagingService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        contacts.pause().resume();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void authenticationOnAsksThePinAndCancelClosesTheScreen() throws Exception {
        Tag cardA = registeredCard(CARD_A, KEY_A);
        // With authentication on, the unlock tap asks for a PIN: a wrong one only toasts, 2017
        // unlocks, and the negative button finishes the screen.
        session(cardA, KEY_A).setAuthenticationOn(true);
        ContactActivity activity = open(cardA);
        answer("1234", DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.pin_wrong), toast());
        answer("2017", DialogInterface.BUTTON_POSITIVE);
        assertNull(activity.getProgressDialog());
        assertFalse(activity.isFinishing());

        activity = open(cardA);
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendInvitationMakesAPendingRowAndSharesItsQrCode() {
        Tag cardA = registeredCard(CARD_A, KEY_A);
        new ContactDatabase(app).replaceContact(CARD_B, CARD_A, "Bob", 0);
        ContactActivity activity = open(cardA);
        // Each attempt needs a tap before the name: an empty name and an existing one each toast
        // and need another tap before retrying.
        activity.findViewById(R.id.BTN_SendInvitation).performClick();
        tap(contacts, cardA);
        answer("", DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.dialog_dal_errorEmpty), toast());
        tap(contacts, cardA);
        answer("Bob", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Contact already exist", toast());
        tap(contacts, cardA);
        answer("Carol", DialogInterface.BUTTON_POSITIVE);
        // This last tap, after naming Carol, creates the pending row and shares the invitation.
        tap(contacts, cardA);

        // A pending invitation stores the word pending instead of a receiver, complete 0, and a
        // random1 within a minute of the current time, which the shared payload also carries.
        String[] pending = row("SELECT uid_receiver, random1, complete FROM contact WHERE label='Carol'");
        assertEquals("pending", pending[0]);
        assertEquals("0", pending[2]);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(pending[1])) < 60000);
        assertEquals(QrCodeHelper.buildPayload(CARD_A, pending[1]), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(string(R.string.messaging_invitation_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    /** A sends an invitation to a contact named so; returns its code. */
    private String invite(Tag cardA, String name) {
        ContactActivity activity = open(cardA);
        activity.findViewById(R.id.BTN_SendInvitation).performClick();
        tap(contacts, cardA);
        answer(name, DialogInterface.BUTTON_POSITIVE);
        tap(contacts, cardA);
        // The code is the shared text, taken from the intent wrapped inside the chooser.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The holder of the card takes a code on the add screen (scanned or typed), names the contact
     * when asked, taps; the contact screen gets the result. Returns what it shares, or null.
     */
    private Intent receive(Tag card, String code, String name, boolean scan) throws Exception {
        ContactActivity activity = open(card);
        activity.findViewById(R.id.BTN_ReceiveContactInvitation).performClick();
        tap(contacts, card);
        // The add screen is started for result; it is built from the captured intent because
        // Robolectric does not launch started activities.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<AddContactActivity> add = Robolectric.buildActivity(AddContactActivity.class, intent).setup();
        if (scan) {
            // ShadowMediaPlayer needs media info for any source it is given, so a provider with a
            // 100 ms duration is set before the scan callback runs.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
            // The private scan callback is read by reflection and handed a QR result directly,
            // bypassing the camera.
            Field field = AddContactActivity.class.getDeclaredField("scanCallback");
            field.setAccessible(true);
            BarcodeCallback callback = (BarcodeCallback) field.get(add.get());
            callback.barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
        } else {
            ((EditText) add.get().findViewById(R.id.et_invitationString)).setText(code);
            add.get().findViewById(R.id.manual_add).performClick();
        }
        idle();
        if (name != null) {
            answer(name, DialogInterface.BUTTON_POSITIVE);
        }
        tap(add, card);
        // The add screen finishing is the sign of success; if it stays open the code was refused
        // and null is returned.
        if (!add.get().isFinishing()) {
            return null;
        }
        // The result is passed back to the contact screen by hand, after which it may share a
        // confirmation through a chooser.
        shadowOf(activity).receiveResult(intent, shadowOf(add.get()).getResultCode(), shadowOf(add.get()).getResultIntent());
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void receiveInvitationStoresTheSeedAndSharesTheConfirmation() throws Exception {
        Tag cardA = registeredCard(CARD_A, KEY_A);
        Tag cardB = registeredCard(CARD_B, KEY_B);
        String code = invite(cardA, "Bob");
        // The invitation's random1 is the timestamp that must come back in the confirmation and in
        // B's seed.
        long timestamp = Long.parseLong(row("SELECT random1 FROM contact WHERE label='Bob'")[0]);
        Intent share = receive(cardB, code, "Alice", true);
        // The confirmation is URL-safe Base64 of fields joined by #: a 2, B's id, A's id, the
        // invitation timestamp and a further number.
        String[] confirmation = new String(Base64.decode(share.getStringExtra(Intent.EXTRA_TEXT), Base64.URL_SAFE)).split("#");
        assertEquals("2", confirmation[0]);
        assertEquals(CARD_B, confirmation[1]);
        assertEquals(CARD_A, confirmation[2]);
        assertEquals(timestamp, Long.parseLong(confirmation[3]));
        assertEquals(string(R.string.messaging_invitation_accepted), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[] {CARD_A, "0", "0"}, row("SELECT uid_receiver, complete, pos FROM contact WHERE uid_sender=? AND label='Alice'", CARD_B));
        // The seed at slot 0 starts with the invitation timestamp followed by the confirmation's
        // last number, each read as a big-endian long.
        ByteBuffer seed = ByteBuffer.wrap(session(cardB, KEY_B).readSeed(0));
        assertEquals(timestamp, seed.getLong());
        assertEquals(Long.parseLong(confirmation[4]), seed.getLong());
    }

    @Test
    public void receiveRefusesABadCodeAndAnExistingContact() throws Exception {
        Tag cardA = registeredCard(CARD_A, KEY_A);
        Tag cardB = registeredCard(CARD_B, KEY_B);
        // A text that is not a code leaves the add screen open and raises a toast.
        assertNull(receive(cardB, "not a code", null, false));
        assertEquals(string(R.string.toast_ma_err16), toast());
        String code = invite(cardA, "Bob");
        receive(cardB, code, "Alice", false);
        // Receiving the same code again, even under another name, is refused with a dialog
        // message.
        assertNull(receive(cardB, code, "Alice2", false));
        assertEquals(string(R.string.error_contact_exist), message());
    }

    @Test
    public void confirmCompletesThePendingContactWithTheSameSeed() throws Exception {
        Tag cardA = registeredCard(CARD_A, KEY_A);
        Tag cardB = registeredCard(CARD_B, KEY_B);
        String confirmation = receive(cardB, invite(cardA, "Bob"), "Alice", false).getStringExtra(Intent.EXTRA_TEXT);
        // A receiving B's confirmation shares nothing, so receive returns null, yet Bob's row is
        // completed with B's id.
        assertNull(receive(cardA, confirmation, null, false));
        String[] contact = row("SELECT uid_receiver, complete, pos FROM contact WHERE label='Bob'");
        assertEquals(CARD_B, contact[0]);
        assertEquals("1", contact[1]);
        // Both cards now hold the same seed: B's at slot 0 and A's at the slot stored in the row.
        assertArrayEquals(session(cardB, KEY_B).readSeed(0), session(cardA, KEY_A).readSeed(Integer.parseInt(contact[2])));

        // an invitation keyed by a random long, beyond a double's exact integers
        new ContactDatabase(app).insertContact(CARD_A, "9007199254740993", "Carol", 5);
        // Passed through a double, 9007199254740993 would round to 9007199254740992 and no longer
        // match Carol's row, so completion shows the value is kept as a long.
        Tag cardC = registeredCard("E004015000000C0C", KEY_B);
        confirmation = receive(cardC, QrCodeHelper.buildPayload(CARD_A, "9007199254740993"), "Alice2", false).getStringExtra(Intent.EXTRA_TEXT);
        receive(cardA, confirmation, null, false);
        assertEquals("1", row("SELECT complete FROM contact WHERE label='Carol'")[0]);
    }

    @Test
    public void openRenameAndDeleteWithTheContactsOwnCard() {
        Tag cardA = registeredCard(CARD_A, KEY_A);
        Tag cardB = registeredCard(CARD_B, KEY_B);
        new ContactDatabase(app).replaceContact(CARD_B, CARD_A, "Bob", 0);
        // A history message between A and B lets the deletion be checked on the history table too.
        new HistoryDatabase(app).insertHistory(new Message(CARD_A, CARD_B, 0, "01/01/2024 10:00:00", "x;y", 1));
        ContactActivity activity = open(cardA);
        ListView list = activity.findViewById(R.id.LL_ContactList);
        // Opening a contact also waits for a tap, then starts the conversation with the contact's
        // label as an extra.
        list.performItemClick(null, 0, 0);
        tap(contacts, cardA);
        Intent conversation = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals("Bob", conversation.getStringExtra("contact"));

        contextMenu(activity, 1);
        // Rename refuses another card with a message and keeps waiting for card A.
        tap(contacts, cardB);
        assertEquals(string(R.string.error_associated_evicard), message());
        tap(contacts, cardA);
        answer("Robert", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Robert", list.getAdapter().getItem(0).toString());
        assertEquals("Robert", row("SELECT label FROM contact")[0]);

        // Delete empties the list and removes the rows from both tables.
        contextMenu(activity, 0);
        tap(contacts, cardA);
        assertEquals(0, list.getAdapter().getCount());
        assertNull(row("SELECT * FROM contact"));
        assertNull(row("SELECT * FROM history"));
    }

    /** A's contact Bob with one message sent, encrypted as the conversation screen does. */
    private ContactActivity exportScreen(Tag cardA) throws Exception {
        byte[] seed = "0123456789ABCDEF".getBytes();
        session(cardA, KEY_A).writeSeed(0, seed);
        new ContactDatabase(app).replaceContact(CARD_B, CARD_A, "Bob", 0);
        // The stored message is a key encrypted with the seed and a body encrypted with that key,
        // joined by a semicolon; flag 10 is Base64 NO_WRAP (2) plus URL_SAFE (8).
        String key = Base64.encodeToString(new AesCipher(CipherAlgorithm.AES256, new String(seed), true).encrypt("42"), 10);
        String body = Base64.encodeToString(new AesCipher(CipherAlgorithm.AES256, "42", true).encrypt("hello Bob"), 10);
        new HistoryDatabase(app).insertHistory(new Message(CARD_A, CARD_B, 0, "01/01/2024 10:00:00", key + ";" + body, 1));
        ContactActivity activity = open(cardA);
        // Item 2 of the context menu is export; after its tap, the export's dialogs are answered
        // by each test.
        contextMenu(activity, 2);
        tap(contacts, cardA);
        return activity;
    }

    private static String text(ZipFile zip) throws Exception {
        try (InputStream in = zip.getInputStream(zip.getFileHeaders().get(0))) {
            // The \A delimiter makes the scanner return the whole entry as a single token.
            return new Scanner(in).useDelimiter("\\A").next();
        }
    }

    @Test
    public void exportSavesAnEncryptedZipOfTheDecryptedConversation() throws Exception {
        Tag cardA = registeredCard(CARD_A, KEY_A);
        exportScreen(cardA);
        // Two positive answers reach the password prompt; an empty password toasts, and the export
        // must be restarted with a tap.
        answer(null, DialogInterface.BUTTON_POSITIVE);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        answer("", DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.dialog_dal_errorEmpty), toast());
        tap(contacts, cardA);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        answer("secret", DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.export_success), toast());
        // Exactly one file is written, named after the contact with the date and time.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("Conversation_Bob__\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d\\.zip"));
        ZipFile zip = new ZipFile(files[0], "secret".toCharArray());
        assertTrue(zip.isEncrypted());
        assertTrue(text(zip).contains("hello Bob"));
    }

    @Test
    public void exportThatCannotZipLeavesNoPlainText() throws Exception {
        Tag cardA = registeredCard(CARD_A, KEY_A);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        // Creates directories under every name the export could choose during the next 30 seconds,
        // so it cannot write its zip; the pattern matches the file name checked in the previous
        // test.
        for (long now = System.currentTimeMillis(), s = 0; s < 30; s++) {
            new File(downloads, "Conversation_Bob__" + format.format(new Date(now + s * 1000)) + ".zip").mkdirs();
        }
        exportScreen(cardA);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(string(R.string.export_error), toast());
        // After the failure no .txt file is left in downloads, so the decrypted conversation is
        // not left behind.
        assertEquals(0, downloads.listFiles((dir, name) -> name.endsWith(".txt")).length);
    }

    @Test
    public void exportSharesAPlainZipAndDeletesItAfterwards() throws Exception {
        Tag cardA = registeredCard(CARD_A, KEY_A);
        ContactActivity activity = exportScreen(cardA);
        // Two negative answers share an unencrypted zip through a chooser started for result with
        // request code 1, instead of saving it.
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        File file = new File(((Uri) ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        ZipFile zip = new ZipFile(file);
        assertFalse(zip.isEncrypted());
        assertTrue(text(zip).contains("hello Bob"));
        // Returning from the chooser deletes the shared file.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertFalse(file.exists());
    }
}
