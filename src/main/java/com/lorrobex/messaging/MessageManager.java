/*
 * Holds one shared conversation between a sender and a receiver, loaded from the history database,
 * and shows its messages only for a limited time. loadMessages picks the conversation, and
 * addMessage stores new messages and appends the ones that belong to it. unlockMessages decrypts
 * them with a passphrase and starts a countdown. When the countdown ends, expireMessages wipes the
 * plain text and a broadcast tells listeners to refresh. The list, the conversation ids and the
 * timer live in the single instance, so every caller sees the same state.
 */
package com.lorrobex.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Base64;
import android.util.Log;

import com.lorrobex.database.HistoryDatabase;
import com.lorrobex.messaging.model.Message;
import com.lorrobex.security.crypto.AesCipher;
import com.lorrobex.security.crypto.CipherAlgorithm;

import java.util.ArrayList;

/**
 * Class responsible for managing current messages
 */
public class MessageManager {

    private static MessageManager instance = null;

    /**
     * Ids of the loaded conversation. Both stay null until the first loadMessages call.
     */
    private String senderUid;
    private String receiverUid;
    /**
     * The one reveal countdown, if any. Each unlock replaces it, and loading another conversation
     * cancels it.
     */
    private CountDownTimer countdownTimer;

    private ArrayList<Message> messages = new ArrayList<>();

    private MessageManager() {}

    /**
     * Creates the instance on the first call. Every later call returns that same object.
     */
    public static MessageManager getInstance() {
        if(instance == null)
            instance = new MessageManager();
        return instance;
    }

    /**
     * Decrypts in two layers. The message's encrypted part, in URL-safe Base64, is decrypted with
     * the passphrase cipher to give a per-message key. That key builds an AES-256 cipher, which
     * decrypts the visible text. A result equal to the fixed marker string at either step, or any
     * exception, gives the same error text, so the caller always gets a string it can display.
     */
    private String decryptMessage(Message msg, AesCipher keyCipher) {
        String returnString;

        try {
            //Convert both the key and the message from base64 to bytes
            byte[] msgKeyEncrypted = Base64.decode(msg.getEncryptedPart(), Base64.URL_SAFE);
            byte[] msgEncrypted = Base64.decode(msg.getVisibleText(), Base64.URL_SAFE);

            String unencryptedText = keyCipher.decrypt(msgKeyEncrypted);
            if (unencryptedText.equals("dlk1d34ebhd5dgh")) {
                // A key that fails to decrypt makes the message unreadable.
                returnString = "Encrypt error : This message could not be read";
            } else {
                AesCipher messageCipher = new AesCipher(CipherAlgorithm.AES256, unencryptedText, true);
                String msgTemp = messageCipher.decrypt(msgEncrypted);
                if(msgTemp.equals("dlk1d34ebhd5dgh"))
                    returnString = "Encrypt error : This message could not be read";
                else
                    returnString = msgTemp;
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            returnString = "Encrypt error : This message could not be read";
        }

        return returnString;
    }

    private boolean hasLoadedConversation() {
        return senderUid != null && receiverUid != null;
    }

    /**
     * Only messages not yet decrypted are processed, so a second unlock keeps earlier results but
     * still restarts the countdown. The display time comes from preferences in seconds: the
     * default 10 gives 10 * 1000 = 10000 ms, ticking every 1000 ms with nothing done on each tick.
     */
    public void unlockMessages(final Context context, String passphrase) {
        AesCipher seedCipher = new AesCipher(CipherAlgorithm.AES256, passphrase, true);

        for(Message msg : messages) {
            if(!msg.isDecrypted())
                msg.setDecryptedMessage(decryptMessage(msg, seedCipher));
        }

        final int duration = MessagingPreferences.getDisplayCountdown(context);
        // Cancelling the previous countdown stops it from wiping the messages this call just
        // unlocked before their full time is up.
        if(countdownTimer != null)
            countdownTimer.cancel();
        countdownTimer = new CountDownTimer(duration * 1000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                expireMessages();
                // an open conversation reloads its list, so the plain text leaves the screen
                context.sendBroadcast(new Intent("com.freemindtronic.broadcast.messages"));
            }
        };
        countdownTimer.start();
    }

    /**
     * On the first call the stored receiver is null, so equals fails and the else branch runs. A
     * null receiverUid argument throws.
     */
    public void loadMessages(Context context, String senderUid, String receiverUid) {
        HistoryDatabase hdb = new HistoryDatabase(context);

        // Same conversation: the existing list object is refilled, so a list obtained earlier from
        // getMessages stays current.
        if(receiverUid.equals(this.receiverUid) && senderUid.equals(this.senderUid)) {
            messages.clear();
            messages.addAll(hdb.getHistory(senderUid, receiverUid));
        } else {
            this.senderUid = senderUid;
            this.receiverUid = receiverUid;
            // Switching conversation: the old messages lose their decrypted text, the old list is
            // emptied and then replaced by a new list object, and the countdown stops.
            for(Message msg : messages) {
                msg.clearDecrypted();
            }
            messages.clear();
            if(countdownTimer != null)
                countdownTimer.cancel();
            messages = hdb.getHistory(senderUid, receiverUid);
        }
    }

    /**
     * The parameter order is receiverUid before senderUid, while the Message constructor takes the
     * sender first.
     */
    public boolean addMessage(Context context, String receiverUid, String senderUid, String encryptedMessage, String date, int timer, Message.Direction direction) {
        Message msg = new Message(senderUid, receiverUid, timer, date, encryptedMessage, direction);
        HistoryDatabase hdb = new HistoryDatabase(context);
        // Always persisted. Kept in memory only when it matches the loaded sender and receiver,
        // and the result is true either way.
        hdb.insertHistory(msg);

        if(!hasLoadedConversation() || !receiverUid.equals(this.receiverUid) || !senderUid.equals(this.senderUid)) {
            return true;
        } else {
            messages.add(msg);

            return true;
        }
    }

    public void expireMessages() {
        for (Message msg : messages)
            msg.clearDecrypted();
    }

    /**
     * Returns the live list, not a copy. Callers see later loads and additions, and any change
     * they make alters the manager's state.
     */
    public ArrayList<Message> getMessages() {
        return this.messages;
    }

}
