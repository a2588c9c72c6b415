package com.lorrobex.messaging.activity;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.freemindtronic.evicardnfc.R;
import com.lorrobex.app.startActivity_newTag;
import com.lorrobex.card.CardSession;
import com.lorrobex.database.ContactDatabase;
import com.lorrobex.database.EvitagChecker;
import com.lorrobex.database.HistoryDatabase;
import com.lorrobex.database.NfcUtils;
import com.lorrobex.exception.EvicardException;
import com.lorrobex.messaging.MessageManager;
import com.lorrobex.messaging.MessagingPreferences;
import com.lorrobex.messaging.adapter.MessageAdapter;
import com.lorrobex.messaging.model.Message;
import com.lorrobex.messaging.state.MessagingCodes;
import com.lorrobex.messaging.task.SendMessageTask;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.nfc.NfcSessionFactory;
import com.lorrobex.security.SecurityManager;
import com.lorrobex.security.crypto.AesCipher;
import com.lorrobex.security.crypto.CipherAlgorithm;
import com.lorrobex.utilities.ActivityRegistry;
import com.lorrobex.utilities.DateUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * Conversation screen for one contact. The send button, pull-to-refresh and the sync menu only
 * record the wanted action and open the progress dialog; the card work runs later, when a tag scan
 * reaches onNewIntent through foreground dispatch.
 */
public class MessageActivity extends AppCompatActivity {
    /**
     * Layout objects
     */
    ImageButton sendButton;
    EditText messageInput;
    SwipeRefreshLayout swipeRefresh;
    ListView messageList;

    ArrayList<Message> messages;

    /* Data objects */
    MessageManager messageManager;
    MessageAdapter messageAdapter;
    SecurityManager securityManager;
    CardSession cardSession;
    NfcAdapter nfcAdapter;
    DataDevice dataDevice;
    private ContactDatabase contactDao;
    private Context context;

    /* Infos on the contact / conversation currently loaded */
    private String contactId;
    private String contactKey;
    private boolean unsaveHistoryOn;
    private String contact;

    /**
     * Progress dialog
     */
    private ProgressDialog progressDialog;

    /**
     * Messaging activity status
     * variables to have sync status
     */
    private MessagingCodes.MessageSyncAction messageStatus;

    /* Helper objects */
    private EvitagChecker tagStore;
    private IntentFilter intentFilter;

    /**
     * Listener for the get and send buttons
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The view's tag selects the action, so any view using this listener must carry a
            // non-null tag; "send" is set in onCreate.
            if (v.getTag().equals("get")) {
                setStatus(MessagingCodes.MessageSyncAction.GET_MESSAGES);
                showProgress(true, null);
            } else if (v.getTag().equals("send")) {
                setStatus(MessagingCodes.MessageSyncAction.SEND_MESSAGE);
                showProgress(true, null);
            } else {
                setStatus(MessagingCodes.MessageSyncAction.NONE);
            }
        }
    };

    /**
     * Receiver reloading the message list when new messages are broadcast
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is added to intentFilter, so this check passes for every broadcast
            // that arrives here.
            if (intent.getAction().equals("com.freemindtronic.broadcast.messages")) {
                messages.clear();
                messages.addAll(messageManager.getMessages());
                messageAdapter.notifyDataSetChanged();

                messageList.setSelection(messageList.getAdapter().getCount() - 1);
            }
        }
    };

    /**
     * Handle the tag scanned to initiate a message task
     *
     * @param tag Tag scanned to start the Intent
     */
    private void handleTag(Tag tag) {
        String tagId;

        Log.d(getClass().getSimpleName(), "handleIntent: " + messageStatus);
        try {
            // The tag id string is passed on as the key for the contact lookup and as the first
            // field of the outgoing payload.
            tagId = NfcUtils.bytesToHex(tag.getId());

            // depending on the current sync action, we may want to send or get new messages or do nothing
            switch (messageStatus) {
                // Every listed status runs the same task; runMessageTask itself branches on
                // messageStatus.
                case NONE:
                    // running default task on default parameters
                    runMessageTask(tagId);
                    break;
                case GET_MESSAGES:
                    // get all available messages for this contact
                    runMessageTask(tagId);
                    break;
                case SEND_MESSAGE:
                    // send message to the contact
                    runMessageTask(tagId);
                    break;
                default:
                    Toast.makeText(context, getResources().getString(R.string.messaging_nfc_help), Toast.LENGTH_SHORT).show();
                    break;
            }
        } catch (EvicardException exception) {
            Toast.makeText(getApplicationContext(), R.string.remote_error_parsing, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Running a send messages task, getting the decrypted seed from
     * the EVI-Card, generating the message to send and displaying the result.
     *
     * @param tagId Identifier of the scanned tag
     */
    private synchronized void runMessageTask(final String tagId) {
        final String date;
        byte[] seed;
        int contactIndex;
        SendMessageTask task;
        Object[] taskParams = new Object[3];

        // Captured once so the task and the sent payload carry the same date.
        date = DateUtils.getCurrentDate();

        task = new SendMessageTask(context, messageAdapter, contactId, contactKey, date, unsaveHistoryOn);
        // The task is not awaited, so refreshing and the result toast happen in this callback,
        // once a send ends or a fetch has stored its messages.
        task.setListener(new SendMessageTask.SendListener() {
            @Override
            public void onMessageSent()
            {
                refreshMessages();
                showTaskResult(task);
            }
        });

        // get the contact's index in the EVI-Card and query its seed
        contactIndex = contactDao.getContactPosition(tagId, contactKey);

        try {
            seed = cardSession.readSeed(contactIndex);
            // try to decrypt the existing messages with the seed
            MessageManager.getInstance().unlockMessages(context, new String(seed));
            messageAdapter.notifyDataSetChanged();
        } catch (EvicardException exception) {
            Log.e(getClass().getSimpleName(), "Exception", exception);
            return;
        }

        // A contact key of "pending" marks a contact that cannot exchange messages yet; a null key
        // would throw here.
        if (contactKey.equals("pending")) {
            // if the invitation hasn't been accepted or the contact has not been added,
            // skipping
            Toast.makeText(context, getResources().getString(R.string.messaging_invitation_not_accepted), Toast.LENGTH_SHORT).show();
        } else if (messageStatus == MessagingCodes.MessageSyncAction.GET_MESSAGES) {

            // Task parameters: [0] true to send or false to fetch, [1] the payload (only the tag
            // id when fetching), [2] the raw seed.
            taskParams[0] = false;
            taskParams[1] = tagId;
            taskParams[2] = seed;

            task.execute(taskParams);
        } else if (messageStatus == MessagingCodes.MessageSyncAction.SEND_MESSAGE) {
            // get the text from the message input
            String message = messageInput.getText().toString();

            // if there is a message to send
            if (message != null && message.length() > 0) {
                // Two-layer encryption: a fresh random 256-bit value, as decimal text, is the key
                // for the body, and that text is itself encrypted with the seed.
                SecureRandom seedGen = new SecureRandom();

                /* Random key used to encrypt the message */
                String randomKey = new BigInteger(256, seedGen).toString();

                // URL_SAFE | NO_WRAP: no line breaks and no '+' or '/', so the output never
                // contains the ';', '#' or '%' separators used below.
                String encryptedMessage = Base64.encodeToString(new AesCipher(CipherAlgorithm.AES256, randomKey, true).encrypt(message), Base64.URL_SAFE | Base64.NO_WRAP);

                /*
                 * The message body is encrypted with the random key, and the key is encrypted with the seed
                 */
                String encryptedKey = Base64.encodeToString(new AesCipher(CipherAlgorithm.AES256, new String(seed), true).encrypt(randomKey), Base64.URL_SAFE | Base64.NO_WRAP);

                // Result format "<encrypted key>;<encrypted body>".
                encryptedMessage = encryptedKey + ";" + encryptedMessage;

                // concatenate the tag id, the contact key, the encrypted message, the date and the timer
                taskParams[0] = true;
                // Payload "tagId#contactKey#encKey;encBody%date#timer". Example: tag "A1", key
                // "K", date "D", timer 60 gives "A1#K#xx;yy%D#60". The date is set off by '%', not
                // '#'.
                taskParams[1] = tagId + "#" + contactKey + "#" + encryptedMessage + "%" + date + "#" + MessagingPreferences.getTimerSeconds(context);
                taskParams[2] = seed;

                // start the task
                task.execute(taskParams);
                // reset the message text
                messageInput.setText("");
            } else {
                // warn the user he must not send an empty message
                Toast.makeText(context, getResources().getString(R.string.messaging_error_fill), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Open a dialog to set the message timer
     */
    private void showTimerDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_message_timer, null);
        final EditText timerInput = (EditText) dialogView.findViewById(R.id.ET_TimerMinutes);

        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle(getResources().getString(R.string.messaging_timer));
        dialogBuilder.setMessage(getResources().getString(R.string.messaging_timer_msg));

        dialogBuilder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String timerStr = timerInput.getText().toString();
                int timerMin;

                if (timerStr.length() == 0) {
                    timerInput.setError(getResources().getString(R.string.dialog_dal_errorEmpty));
                } else {
                    // Text that is not an int, such as a value above 2147483647, is out of range.
                    try {
                        timerMin = Integer.parseInt(timerStr);
                    } catch (NumberFormatException e) {
                        timerMin = 0;
                    }

                    // Only 1 to 87600 inclusive is stored; any other value leaves the saved timer
                    // unchanged.
                    if (timerMin >= 1 && timerMin <= 87600) {
                        MessagingPreferences.saveTimerSeconds(context, timerMin);
                    } else {
                        timerInput.setError(getResources().getString(R.string.messaging_timer_help));
                    }
                }
            }
        });
        dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialogBuilder.show();
    }

    /**
     * Remove the displayed messages from the history database and clear the view
     */
    private void removeMessagesFromHistory() {
        // Deletes, rather than saves, the history entry of every message on screen, keyed by
        // sender, receiver and date, then empties the shared list.
        HistoryDatabase messageHistoryDao = new HistoryDatabase(context);

        // remove every message for this contact from the history
        for (Message message : messages) {
            messageHistoryDao.deleteHistoryEntry(message.getSenderUid(), message.getReceiverUid(), message.getDate());
        }

        // clear the view
        messages.clear();
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Open an activity to handle new tags
     */
    private void openNewTagActivity() {
        Intent intent = new Intent(MessageActivity.this, startActivity_newTag.class);

        this.startActivity(intent);
    }

    /**
     * Set the current action for the activity
     *
     * @param status Status of the Messaging activity
     */
    public void setStatus(final MessagingCodes.MessageSyncAction status) {
        Log.d(getClass().getSimpleName(), "setStatus: " + status);
        this.messageStatus = status;
    }

    /**
     * Called from the adapter, which receives this activity. It removes by equals from the same
     * list the adapter displays, and from the manager's list so a refresh does not bring it back.
     */
    public void removeMessage(final Message message) {
        messages.remove(message);
        messageManager.getMessages().remove(message);
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Display to the user a toast with the result of the task he triggered
     */
    public void showTaskResult(SendMessageTask task) {
        // Result codes 1 to 6 each map to a toast; code 3 is prefixed with the received count. Any
        // other code shows nothing.
        String text = "";

        switch (task.getResultCode()) {
            case 1:
                text = getResources().getString(R.string.messaging_task_message_sent);
                break;
            case 2:
                text = getResources().getString(R.string.messaging_task_error_message_no_sent);
                break;
            case 3:
                text = task.getMessageCount() + " " + getResources().getString(R.string.messaging_task_number_received_messages);
                break;
            case 4:
                text = getResources().getString(R.string.messaging_task_error_get_remote);
                break;
            case 5:
                text = getResources().getString(R.string.messaging_task_no_messages_found);
                break;
            case 6:
                text = getResources().getString(R.string.messaging_task_error_connect);
                break;
            default:
                break;
        }

        if (!text.equals("")) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Show the progress dialog
     */
    public void showProgress(boolean cancelOnClick, DialogInterface.OnCancelListener listener) {
        // A new dialog is created only when none is showing, so repeated taps do not stack
        // dialogs.
        if (progressDialog == null || !progressDialog.isShowing()) {
            Log.d(getClass().getSimpleName(), "displayProgress()");

            progressDialog = ProgressDialog.show(MessageActivity.this, getResources().getString(R.string.progressDialog_title), getResources().getString(R.string.progressDialog_msg), true);

            progressDialog.setCanceledOnTouchOutside(cancelOnClick);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(listener);
        }
    }

    /**
     * Refresh the message list
     */
    public synchronized void refreshMessages() {
        // The first call, made from onResume, loads this contact's messages into the
        // MessageManager singleton. Later calls reuse that manager and the same list object, which
        // the receiver and removeMessage also modify.
        if (messages == null) {
            messageManager = MessageManager.getInstance();
            messageManager.loadMessages(context, contactId, contactKey);

            messages = new ArrayList<>();
        } else {
            messages.clear();
        }

        messages.addAll(messageManager.getMessages());

        // A new adapter is built on every refresh; the field is replaced so later
        // notifyDataSetChanged calls reach the current one.
        messageAdapter = new MessageAdapter(context, messages, this);
        messageList.setAdapter(messageAdapter);
        messageList.setSelection(messageList.getAdapter().getCount() - 1);
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Close the progress dialog
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            Log.d(getClass().getSimpleName(), "destroyProgress()");
            progressDialog.dismiss();
            // Cleared so the next showProgress builds a new dialog.
            progressDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops screenshots and keeps the decrypted conversation off non-secure
        // displays.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        ActivityRegistry.getInstance().register(this);
        setContentView(R.layout.activity_message);
        setStatus(MessagingCodes.MessageSyncAction.NONE);
        context = this;

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        securityManager = SecurityManager.getInstance();
        tagStore = new EvitagChecker(getApplicationContext());
        contactDao = new ContactDatabase(context);
        dataDevice = (DataDevice) getApplication();

        cardSession = new CardSession(dataDevice, tagStore);

        Intent messageIntent = getIntent();

        try {
            // On first creation the history flag is read from the card and kept in the launch
            // intent; with saved state it is read back from the intent, defaulting to false,
            // without card access.
            if ( savedInstanceState == null ) {
                unsaveHistoryOn = cardSession.isUnsaveHistoryOn( cardSession.readConfiguration() );
                messageIntent.putExtra( "unsaveHistoryOn", unsaveHistoryOn );
            }
            else {
                unsaveHistoryOn = messageIntent.getBooleanExtra("unsaveHistoryOn", false );
            }
        }
        catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);

            Toast.makeText(context, R.string.remote_error_parsing, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // A null contact gives the title "Unknown contact". Otherwise the history suffix appears
        // only when unsaveHistoryOn is false.
        contact = messageIntent.getStringExtra("contact");

        // concatenate the contact name and the text "Discussion" for the title of the activity
        setTitle(contact == null ? "Unknown contact" : contact + " " +
                getResources().getString(R.string.messaging_discussion) + " " + (!unsaveHistoryOn ? "("+getResources().getString(R.string.messaging_history_activated)+")" : ""));

        // set the key corresponding to the contact
        contactKey = contactDao.getReceiverByLabel(contact);

        // set the id corresponding to the contact
        contactId = contactDao.getSenderByLabel(contact);

        View messageLayout = findViewById(R.id.include_LayoutMessage);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        sendButton = (ImageButton) messageLayout.findViewById(R.id.BTN_SendCurrentMessage);
        messageInput = (EditText) messageLayout.findViewById(R.id.ET_MessageBody);
        messageList = (ListView) findViewById(R.id.LV_Messages);

        intentFilter = new IntentFilter();
        intentFilter.addAction("com.freemindtronic.broadcast.messages");

        sendButton.setOnClickListener(clickListener);
        sendButton.setTag("send");

        // The refresh spinner is stopped in refreshMessages, not here.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setStatus(MessagingCodes.MessageSyncAction.GET_MESSAGES);
                showProgress(true, null);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_message_activity, menu);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Tag tag;
        String previousUid;

        super.onNewIntent(intent);

        try {
            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            if (tag == null) {
                Crashlytics.log("Tag from intent was null on " + getClass().getName());
                return;
            } else {
                if (dataDevice != null) {
                    // The previous tag id is taken before the application-wide tag is replaced
                    // below, so onTagDetected can compare old and new.
                    previousUid = NfcUtils.bytesToHex(dataDevice.getTag().getId());
                } else {
                    previousUid = "";
                }

                Log.d(getClass().getSimpleName(), "Tag from intent: " + NfcUtils.bytesToHex(tag.getId()) + "-- previous: " + previousUid);
            }

            // set the application wide tag object
            dataDevice = (DataDevice) getApplication();
            dataDevice.setTag(tag);
            // The session is created from the tag set on the line above, so this order must be
            // kept.
            DataDevice.setNfcSession(dataDevice, NfcSessionFactory.create(dataDevice.getTag(), dataDevice));

            EvitagChecker tagChecker = new EvitagChecker(getApplicationContext());

            // if the identified EVI-Tag is not valid (not in the evitag database)
            if (!tagChecker.isKnownTag(NfcUtils.bytesToHex(tag.getId()))) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_lla_EvitagErr), Toast.LENGTH_SHORT).show();

                // open a new tag activity
                openNewTagActivity();
            }
            // otherwise
            else {
                // Rebinds the card session to the tag just scanned, so readSeed in runMessageTask
                // talks to this tag.
                cardSession = new CardSession( dataDevice, tagChecker );
                securityManager.onTagDetected(getApplicationContext(), cardSession, dataDevice, previousUid);
                handleTag(tag);
            }
        } catch (EvicardException exception) {
            Toast.makeText(getApplicationContext(), R.string.remote_error_parsing, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_synchronize:
                setStatus(MessagingCodes.MessageSyncAction.GET_MESSAGES);
                showProgress(true, null);
                break;
            case R.id.menu_timer:
                showTimerDialog();
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (nfcAdapter != null) {
            // Foreground dispatch must be turned off in onPause; it is turned back on in onResume.
            nfcAdapter.disableForegroundDispatch(this);
        }

        // Must stay paired with registerReceiver in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(messageReceiver);

        dismissProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(messageReceiver, intentFilter);
        Intent intent = new Intent(this, MessageActivity.class);
        // SINGLE_TOP makes a scanned tag reach this instance through onNewIntent instead of
        // starting a new activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        IntentFilter[] intentFilters = null;

        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
        }

        // Runs on every resume, which also sets up messages, messageManager and messageAdapter
        // before the receiver registered above can run.
        refreshMessages();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // When the flag read from the card is on, the displayed messages are removed from history
        // each time the screen stops.
        if (unsaveHistoryOn) {
            removeMessagesFromHistory();
        }
    }
}
