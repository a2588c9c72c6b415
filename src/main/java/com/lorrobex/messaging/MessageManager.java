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

    /**
     * Created lazily on the first getInstance call; every caller then shares this one instance and
     * its message list.
     */
    private static MessageManager instance = null;

    private String accountName;
    private String passphrase;
    private CountDownTimer countdownTimer;

    private ArrayList<Message> messages = new ArrayList<>();

    private MessageManager() {}

    public static MessageManager getInstance() {
        if(instance == null)
            instance = new MessageManager();
        return instance;
    }

    /**
     * Two layers: the passphrase cipher opens the per-message key, and that key builds a second
     * AES-256 cipher for the body. Failures become error text, so this never throws.
     */
    private String decryptMessage(Message msg, AesCipher newCipher) {
        String returnString;

        try {
            //Convert both the key and the message from base64 to bytes
            byte[] msgKeyEncrypted = Base64.decode(msg.getEncryptedPart(), 8);
            byte[] msgEncrypted = Base64.decode(msg.getVisibleText(), 8);

            String unencryptedText = newCipher.decrypt(msgKeyEncrypted);
            if (unencryptedText.equals("dlk1d34ebhd5dgh")) {
                // A key that fails to decrypt makes the message unreadable.
                returnString = "Encrypt error : This message could not be read";
            } else {
                AesCipher newCipher3 = new AesCipher(CipherAlgorithm.AES256, unencryptedText, true);
                String msgTemp = newCipher3.decrypt(msgEncrypted);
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

    private boolean hasCredentials() {
        return accountName != null && passphrase != null;
    }

    /**
     * Only messages not yet decrypted are touched. Any running countdown is replaced, so only one
     * timer can clear the text.
     */
    public void unlockMessages(final Context context, String passphrase) {
        AesCipher newCipher2 = new AesCipher(CipherAlgorithm.AES256, passphrase, true);

        for(Message msg : messages) {
            if(!msg.isDecrypted())
                msg.setDecryptedMessage(decryptMessage(msg, newCipher2));
        }

        final int duration = MessagingPreferences.getDisplayCountdown(context);
        if(countdownTimer != null)
            countdownTimer.cancel();
        // With the default preference of "10", this is 10000 ms. Ticks are ignored; only onFinish
        // matters.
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
     * On the first call the stored passphrase is null, so equals fails and the else branch runs. A
     * null passphrase argument throws.
     */
    public void loadMessages(Context context, String accountName, String passphrase) {
        HistoryDatabase hdb = new HistoryDatabase(context);

        if(passphrase.equals(this.passphrase) && accountName.equals(this.accountName)) {
            // Same credentials: the list is refilled in place, so lists already returned by
            // getMessages stay current.
            messages.clear();
            messages.addAll(hdb.getHistory(accountName, passphrase));
        } else {
            this.accountName = accountName;
            this.passphrase = passphrase;
            // Decrypted text is wiped before the old messages are dropped, and the timer is
            // cancelled so it can't act on them.
            for(Message msg : messages) {
                msg.clearDecrypted();
            }
            messages.clear();
            if(countdownTimer != null)
                countdownTimer.cancel();
            // Replaces the list object. Lists returned earlier by getMessages no longer track this
            // manager.
            messages = hdb.getHistory(accountName, passphrase);
        }
    }

    public boolean addMessage(Context context, String passphrase, String accountName, String unencryptedText, String cipherText, int sendingState, Message.Direction direction) {
        Message msg = new Message(accountName, passphrase, sendingState, cipherText, unencryptedText, direction);
        HistoryDatabase hdb = new HistoryDatabase(context);
        // Always persisted. Kept in memory only when it matches the loaded account and passphrase,
        // and the result is true either way.
        hdb.insertHistory(msg);

        if(!hasCredentials() || !passphrase.equals(this.passphrase) || !accountName.equals(this.accountName)) {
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

    public ArrayList<Message> getMessages() {
        // Returns the live list, not a copy.
        return this.messages;
    }

}
