/*
 * Exercises the two-card messaging flow end to end through MessageActivity, with a RelayServer on
 * a local port passing messages between the cards. setUpConversation starts the relay and writes
 * its address into the app's preferences. It then registers cards A and B, gives both the same
 * seed (sector 3 on A, sector 5 on B) and stores a contact row for each; stopRelay ends the relay
 * after every test. Tests drive the screen by setting text, clicking views and menu items and
 * calling tap with a tag, then read the latest toast, the bubbles on screen and the
 * HistoryDatabase rows. Some tests point the app at a raw ServerSocket instead, to hold the reply
 * back or to capture the line the app sends.
 */
package com.lorrobex.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.freemindtronic.evicardnfc.R;
import com.lorrobex.AppTestCase;
import com.lorrobex.card.CardSession;
import com.lorrobex.database.ContactDatabase;
import com.lorrobex.database.EvitagChecker;
import com.lorrobex.database.HistoryDatabase;
import com.lorrobex.messaging.activity.MessageActivity;
import com.lorrobex.messaging.model.Message;
import com.lorrobex.messaging.service.BackgroundMessagingService;
import com.lorrobex.security.crypto.AesCipher;
import com.lorrobex.security.crypto.CipherAlgorithm;
import com.lorrobex.security.seed.KeyGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubs.relay.RelayServer;

public class ConversationTest extends AppTestCase {

    /**
     * Started fresh for each test and stopped in stopRelay; sendErrors also stops it mid-test to
     * provoke a connection error.
     */
    private RelayServer relay;
    private Tag tagA;
    private Tag tagB;

    /** Cards A and B after an invitation: the same seed, a contact row each; history saved. */
    @Before
    public void setUpConversation() throws Exception {
        // Port 0 is passed and the bound port is read back with getPort, so relayAt points the app
        // at whatever port the relay actually holds.
        relay = new RelayServer(0).start();
        relayAt(relay.getPort());
        tagA = registeredCard(CARD_A, KEY_A);
        tagB = registeredCard(CARD_B, KEY_B);
        // Both cards get the seed built from 11 and 22, so text sent by A can be shown in plain on
        // B; aWrongSeedCannotReadTheMessage overwrites B's seed with the one from 11 and 23.
        card(tagA, true).writeSeed(3, KeyGenerator.generateSeed(11L, 22L));
        card(tagB, true).writeSeed(5, KeyGenerator.generateSeed(11L, 22L));
        // Each row's last argument is the sector where its own card keeps the seed: 3 for A and 5
        // for B. The names Bob and Alice are what open passes as the contact extra.
        new ContactDatabase(app).replaceContact(CARD_B, CARD_A, "Bob", 3);
        new ContactDatabase(app).replaceContact(CARD_A, CARD_B, "Alice", 5);
    }

    @After
    public void stopRelay() throws Exception {
        relay.stop();
    }

    private void relayAt(int port) {
        // commit writes synchronously, so the next activity or service that reads these keys
        // already sees the new host and port.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("messaging_server_ip", "127.0.0.1")
                .putString("messaging_server_port", String.valueOf(port)).commit();
    }

    /** An unlocked session on a card, its save-history flag set. */
    private CardSession card(Tag tag, boolean saveHistory) throws Exception {
        app.setTag(tag);
        // Built after setTag so the session works on that tag; callers mostly use the returned
        // session only to write the flag or a seed, then drop it.
        CardSession session = new CardSession(app, new EvitagChecker(app));
        session.setSaveHistory(saveHistory);
        return session;
    }

    private ActivityController<MessageActivity> open(Tag own, String contact) {
        app.setTag(own);
        // setup runs create, start and resume, so the activity is on screen and laid out before
        // the test clicks or reads views.
        return Robolectric.buildActivity(MessageActivity.class, new Intent(app, MessageActivity.class).putExtra("contact", contact)).setup();
    }

    /** Types the text and presses send; the message leaves at the next tap. */
    private static void compose(ActivityController<MessageActivity> controller, String text) {
        ((EditText) controller.get().findViewById(R.id.ET_MessageBody)).setText(text);
        controller.get().findViewById(R.id.BTN_SendCurrentMessage).performClick();
        idle();
    }

    private static void send(ActivityController<MessageActivity> controller, Tag tag, String text) {
        compose(controller, text);
        tap(controller, tag);
    }

    private static void sync(ActivityController<MessageActivity> controller, Tag tag) {
        // A fetch follows the same pattern as a send: the synchronize menu item first, then a tap
        // of the card.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_synchronize);
        tap(controller, tag);
    }

    private static List<String> shown(ActivityController<MessageActivity> controller) {
        ListView list = controller.get().findViewById(R.id.LV_Messages);
        List<String> texts = new ArrayList<>();
        // getChildCount counts the rows laid out in the ListView, so this reads what is on screen
        // rather than the adapter's size.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.TV_Message)).getText().toString());
        }
        return texts;
    }

    private String toast() {
        // Only the latest toast is returned, so each check reads it right after the action that
        // should have raised it.
        return ShadowToast.getTextOfLatestToast();
    }

    private void sendFromA(String... texts) throws Exception {
        ActivityController<MessageActivity> a = open(tagA, "Bob");
        for (String text : texts) {
            send(a, tagA, text);
        }
        // Tearing A's screen down before B's is opened keeps the two conversations from running
        // side by side.
        a.pause().stop().destroy();
    }

    private List<Message> history(String own, String other) {
        return new HistoryDatabase(app).getHistory(own, other);
    }

    private static void later(int seconds) {
        // Advances the paused main looper's clock by the given seconds and runs every task that
        // falls due, which drives countdowns and the service's periods.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void sendWaitsForTheCardThenShowsStoresAndTells() throws Exception {
        ActivityController<MessageActivity> a = open(tagA, "Bob");
        compose(a, "hello");
        // Pressing send without a tap writes no row: nothing is stored until the card is
        // presented.
        assertTrue(history(CARD_A, CARD_B).isEmpty());
        tap(a, tagA);
        assertEquals(app.getString(R.string.messaging_task_message_sent), toast());
        assertEquals(1, history(CARD_A, CARD_B).size());
        assertEquals(1, shown(a).size());
        // A second tap of the same card turns the bubble into the plain text.
        tap(a, tagA);
        assertEquals(Arrays.asList("hello"), shown(a));
        // The stored encrypted part is URL-safe Base64; decrypted with the shared seed, it parses
        // as a decimal number needing more than 64 bits.
        String key = new AesCipher(CipherAlgorithm.AES256, new String(KeyGenerator.generateSeed(11L, 22L)), true)
                .decrypt(Base64.decode(history(CARD_A, CARD_B).get(0).getEncryptedPart(), Base64.URL_SAFE));
        assertTrue(new BigInteger(key).bitLength() > 64);
    }

    @Test
    public void sendErrors() throws Exception {
        ActivityController<MessageActivity> a = open(tagA, "Bob");
        // An empty body is refused with the fill error.
        send(a, tagA, "");
        assertEquals(app.getString(R.string.messaging_error_fill), toast());
        relay.stop();
        send(a, tagA, "hello");
        // With the relay stopped, the send fails with the connect error.
        assertEquals(app.getString(R.string.messaging_task_error_connect), toast());
        // Carol's row points at sector 4, which setUp never wrote on A, and the send is refused as
        // an invitation not accepted.
        new ContactDatabase(app).insertContact(CARD_A, "7", "Carol", 4);
        send(open(tagA, "Carol"), tagA, "hello");
        assertEquals(app.getString(R.string.messaging_invitation_not_accepted), toast());
        // 99999999999 is far past the 0–65535 port range and even past an int; it ends in the same
        // connect error as the stopped relay.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("messaging_server_port", "99999999999").commit();
        send(a, tagA, "hello");
        assertEquals(app.getString(R.string.messaging_task_error_connect), toast());
    }

    @Test
    public void fetchStoresAndCountsThenATapShowsThePlainTextUntilTheCountdownEnds() throws Exception {
        sendFromA("one", "two");
        // Countdown of 4 seconds: the plain text must still show at 3 seconds and be gone at 4.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("messagingPref_displayMessageCountdown", "4").commit();
        ActivityController<MessageActivity> b = open(tagB, "Alice");
        sync(b, tagB);
        // The fetch's toast is the received count, here 2, followed by the string's text.
        assertEquals("2 " + app.getString(R.string.messaging_task_number_received_messages), toast());
        assertEquals(2, history(CARD_B, CARD_A).size());
        assertEquals(2, shown(b).size());
        tap(b, tagB);
        // The tap's toast reports no messages found, since both were already fetched by the sync.
        assertEquals(app.getString(R.string.messaging_task_no_messages_found), toast());
        assertEquals(Arrays.asList("one", "two"), shown(b));
        later(3);
        assertEquals(Arrays.asList("one", "two"), shown(b));
        // 3 + 1 = 4 seconds reaches the countdown, so "one" no longer shows.
        later(1);
        assertFalse(shown(b).contains("one"));
    }

    @Test
    public void aFetchLeavesTheScreenFreeWhileTheRelayIsSlow() throws Exception {
        ExecutorService background = Executors.newSingleThreadExecutor();
        // AsyncTasks run on this real thread, so a fetch that waits on the network cannot block
        // the main looper.
        ShadowPausedAsyncTask.overrideExecutor(background);
        CountDownLatch answer = new CountDownLatch(1);
        try (ServerSocket server = new ServerSocket(0)) {
            relayAt(server.getLocalPort());
            // The fake relay accepts one connection and answers SUCCESS only after the latch
            // opens, then reads the app's next line.
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    answer.await();
                    new PrintWriter(socket.getOutputStream(), true).println("SUCCESS");
                    new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).start();
            // sync must return before countDown runs; if the fetch waited on the main thread, the
            // server would wait on the latch and the test would hang.
            sync(open(tagB, "Alice"), tagB);
            answer.countDown();
            background.shutdown();
            // Waits up to 5 seconds for the background fetch; false here means the fetch never
            // ended.
            assertTrue(background.awaitTermination(5, TimeUnit.SECONDS));
            // Runs the task's completion, posted to the main looper, which raises the toast
            // checked next.
            idle();
            assertEquals(app.getString(R.string.messaging_task_no_messages_found), toast());
        }
    }

    @Test
    public void withHistoryOffFetchedMessagesAreReadWithATapAndLeaveNoRowAtStop() throws Exception {
        sendFromA("one", "two");
        // Turns B's save-history flag off before its screen opens.
        card(tagB, false);
        ActivityController<MessageActivity> b = open(tagB, "Alice");
        sync(b, tagB);
        assertEquals(2, shown(b).size());
        tap(b, tagB);
        assertEquals(Arrays.asList("one", "two"), shown(b));
        b.pause().stop();
        // Checked only after pause and stop; historyFlagDecidesTitleAndWhatStays shows such rows
        // can exist until the screen goes away.
        assertTrue(history(CARD_B, CARD_A).isEmpty());
    }

    @Test
    public void aWrongSeedCannotReadTheMessage() throws Exception {
        // B's seed now comes from 11 and 23, unlike A's from 11 and 22.
        card(tagB, true).writeSeed(5, KeyGenerator.generateSeed(11L, 23L));
        sendFromA("hello");
        ActivityController<MessageActivity> b = open(tagB, "Alice");
        sync(b, tagB);
        tap(b, tagB);
        // A failed decryption shows this fixed text in the bubble instead of throwing.
        assertEquals(Arrays.asList("Encrypt error : This message could not be read"), shown(b));
    }

    @Test
    public void deletingABubbleRemovesItFromListAndHistory() throws Exception {
        ActivityController<MessageActivity> a = open(tagA, "Bob");
        send(a, tagA, "hello");
        ((ListView) a.get().findViewById(R.id.LV_Messages)).getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The bubble click opens an android.app.AlertDialog whose negative button deletes; idle
        // lets the removal finish before the checks.
        idle();
        assertTrue(shown(a).isEmpty());
        assertTrue(history(CARD_A, CARD_B).isEmpty());
        // A later fetch does not bring the deleted message back.
        sync(a, tagA);
        assertTrue(shown(a).isEmpty());
    }

    private EditText timer(ActivityController<MessageActivity> controller, String minutes) {
        shadowOf(controller.get()).clickMenuItem(R.id.menu_timer);
        // This dialog is the support-library AlertDialog, not the android.app one used for
        // deletion, so the cast must match.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.ET_TimerMinutes);
        input.setText(minutes);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Returned so the caller can read the error the dialog set on the field.
        return input;
    }

    @Test
    public void timerIsCheckedStoredAndTravelsInTheNextPayload() throws Exception {
        ActivityController<MessageActivity> a = open(tagA, "Bob");
        // An empty field gives the empty error; the values below give the help text.
        assertEquals(app.getString(R.string.dialog_dal_errorEmpty), timer(a, "").getError().toString());
        // 0 and 87601 are both rejected, so the accepted range is 1 to 87600.
        for (String wrong : new String[] {"0", "87601"}) {
            assertEquals(app.getString(R.string.messaging_timer_help), timer(a, wrong).getError().toString());
        }
        // Rejected entries leave the stored value at its default of 60.
        assertEquals(60, MessagingPreferences.getTimerSeconds(app));
        timer(a, "87600");
        // The accepted entry 87600 is read back unchanged.
        assertEquals(87600, MessagingPreferences.getTimerSeconds(app));
        try (ServerSocket server = new ServerSocket(0)) {
            relayAt(server.getLocalPort());
            // Reads the app's first line, answers SUCCESS, captures the payload line, answers "0",
            // and returns the payload.
            FutureTask<String> payload = new FutureTask<>(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                    in.readLine();
                    out.println("SUCCESS");
                    String line = in.readLine();
                    out.println("0");
                    return line;
                }
            });
            new Thread(payload).start();
            send(a, tagA, "hello");
            // The timer travels as the payload's last '#' field.
            assertTrue(payload.get(5, TimeUnit.SECONDS).endsWith("#87600"));
        }
    }

    @Test
    public void historyFlagDecidesTitleAndWhatStays() throws Exception {
        // Pass false: 1 inserted row + 1 sent = 2, then 0 after destroy. Pass true: starts from 0
        // because the first pass left nothing, reaches 2, and keeps 2.
        for (boolean save : new boolean[] {false, true}) {
            card(tagA, save);
            // A received row inserted directly, so the screen opens with one bubble before the
            // send.
            new HistoryDatabase(app).insertHistory(new Message(CARD_A, CARD_B, 60, "01/01/2026 10:00:00", "x;y", Message.Direction.RECEIVED));
            ActivityController<MessageActivity> a = open(tagA, "Bob");
            // The title names active history only when the card's flag is set.
            assertEquals(save, a.get().getTitle().toString().contains(app.getString(R.string.messaging_history_activated)));
            send(a, tagA, "hello");
            assertEquals(2, shown(a).size());
            assertEquals(2, history(CARD_A, CARD_B).size());
            a.pause().stop().destroy();
            assertEquals(save ? 2 : 0, history(CARD_A, CARD_B).size());
        }
    }

    @Test
    public void serviceFetchesEveryContactEachPeriodAndRefreshesTheOpenConversation() throws Exception {
        sendFromA("hello");
        // Service period "2": by the checks below, the first fetch falls after 60 seconds and by
        // 120 seconds of looper time.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("messagingPref_service_time", "2").commit();
        ActivityController<MessageActivity> b = open(tagB, "Alice");
        // Flags 0 and start id 1; the looper then drives the periodic fetch.
        Robolectric.buildService(BackgroundMessagingService.class).create().startCommand(0, 1);
        later(60);
        assertTrue(history(CARD_B, CARD_A).isEmpty());
        later(60);
        assertEquals(1, history(CARD_B, CARD_A).size());
        // The open conversation on B is refreshed too, not only the database.
        assertEquals(1, shown(b).size());
        // No assertion follows: two more periods with an unusable port only have to run without an
        // exception escaping the looper.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("messaging_server_port", "99999999999").commit();
        later(120);
    }
}
