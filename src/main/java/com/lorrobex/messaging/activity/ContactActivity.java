/*
 * Runs the contact list screen, where each sensitive action is first armed by a button, a row tap
 * or a context menu choice and then carried out when an NFC card is tapped. UI handlers store the
 * pending step in contactStatus and open a cancelable progress dialog that waits for the tap.
 * onNewIntent receives the tag through foreground dispatch, rejects unknown tags, builds a fresh
 * CardSession and hands over to handleIntent, which switches on the stored step. Each step calls
 * evaluateBruteForce: when it returns true, the step sets AUTH and defers its work to a
 * SecurityManager callback that a later tap resumes. Export reads a seed from the card, asks two
 * dialog questions and writes a zip that is either kept or shared and then deleted.
 */
package com.lorrobex.messaging.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.crashlytics.android.Crashlytics;
import com.freemindtronic.evicardnfc.R;
import com.lorrobex.app.AppStatus;
import com.lorrobex.app.ContactScreen;
import com.lorrobex.app.pass.CardWriter;
import com.lorrobex.card.CardSession;
import com.lorrobex.contacts.ChatParticipant;
import com.lorrobex.contacts.ContactListAdapter;
import com.lorrobex.database.ContactDatabase;
import com.lorrobex.database.EvitagChecker;
import com.lorrobex.database.HistoryDatabase;
import com.lorrobex.database.KeyStorage;
import com.lorrobex.database.NfcUtils;
import com.lorrobex.exception.EvicardException;
import com.lorrobex.messaging.MessageManager;
import com.lorrobex.messaging.base.BaseMessagingActivity;
import com.lorrobex.messaging.contact.ContactAddDialog;
import com.lorrobex.messaging.model.Message;
import com.lorrobex.messaging.service.BackgroundMessagingService;
import com.lorrobex.messaging.state.MessagingCodes;
import com.lorrobex.messaging.task.QrInvitationTask;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.nfc.NfcSessionFactory;
import com.lorrobex.security.SecurityManager;
import com.lorrobex.utilities.ActivityRegistry;
import com.lorrobex.utilities.ChatExporter;
import com.lorrobex.utilities.DateUtils;
import com.lorrobex.utilities.InvitationSender;
import com.lorrobex.utilities.QrCodeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements ContactScreen, and this activity is passed to SecurityManager.authenticate,
 * CardWriter and QrInvitationTask; the getters near the end expose its live fields through that
 * interface.
 */
public class ContactActivity extends BaseMessagingActivity implements ContactScreen {

    /**
     * Context menu item ids; onContextItemSelected switches on the item id, not on the item's
     * position, to pick the action.
     */
    private final int menuDelete = 0;
    private final int menuExport = 1;
    private final int menuRename = 2;
    private final int exportModeLocal = 1;
    /**
     * Checks in onNewIntent whether a tapped tag's hex id is one this app knows; unknown tags stop
     * before any card session is built.
     */
    private EvitagChecker evitagChecker;
    ContactDatabase contactStorage;
    private KeyStorage keyStorage;
    NfcAdapter nfcAdapter;
    Button receiveInvitationButton;
    Button sendInvitationButton;
    ListView contactList;
    ProgressDialog progressDialog;
    ContactListAdapter contactAdapter;
    /**
     * Backing list shared with contactAdapter. onResume refills it from contactStorage, and
     * positions from row clicks and the context menu index into it, so every change must be
     * followed by notifyDataSetChanged.
     */
    List<ChatParticipant> contacts = new ArrayList<>();
    /**
     * Contact chosen by the last row tap or long press; the rename, delete, export and
     * conversation steps all read it when the card is tapped later.
     */
    private ChatParticipant selectedContact;
    Context activityContext;
    private ContactActivity activity;
    /**
     * Rebuilt on each accepted tap and null until the first known card is tapped, so the steps
     * that call evaluateBruteForce run only from handleIntent.
     */
    CardSession cardSession;
    /**
     * Application object cast to DataDevice; it holds the last tag, which onNewIntent reads as the
     * previous tag id before replacing it.
     */
    DataDevice dataDevice;
    SecurityManager securityManager;
    private CardWriter cardWriter;
    /**
     * Pending step that the next card tap executes; UI handlers set it, handleIntent switches on
     * it, and NONE makes the first switch do nothing.
     */
    private MessagingCodes.MessagingStep contactStatus;
    /**
     * Shared cancel action for progress dialogs; it hides the dialog and resets the step to NONE,
     * so a later tap does not run a stale action.
     */
    protected DialogInterface.OnCancelListener cancelListener;
    /**
     * Second state read by handleIntent after the contact step; while it is WRITE, every tap calls
     * cardWriter.write.
     */
    private AppStatus.CommonStatus commonStatus;
    /**
     * Arms the invitation-receive step; authenticateAddReceive does the work once a card is tapped
     * while the progress dialog waits.
     */
    private View.OnClickListener receiveInvitationListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showProgress(true, cancelListener);
            setContactStatus(MessagingCodes.MessagingStep.INVITATION_RECEIVE);
        }
    };
    /**
     * Arms the invitation-send step, which ends in ContactAddDialog after the tap.
     */
    private View.OnClickListener sendInvitationListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showProgress(true, cancelListener);
            setContactStatus(MessagingCodes.MessagingStep.INVITATION_SEND);
        }
    };
    /**
     * The position indexes contacts directly, which holds because contactAdapter is built over
     * this same list.
     */
    AdapterView.OnItemClickListener contactItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            showProgress(true, cancelListener);
            selectedContact = contacts.get(position);
            setContactStatus(MessagingCodes.MessagingStep.DISPLAY_CONVERSATION);
        }
    };
    /**
     * Request code for AddContactActivity, checked in onActivityResult; it differs from the share
     * chooser's code 1.
     */
    private final int addContactRequest = 1000;
    /**
     * Name typed in the add or rename flow; updateParticipant and QrInvitationTask read this field
     * rather than a parameter, so it must be set before they run.
     */
    private String contactName;
    /**
     * Seed text read from the card by decryptConversation and passed to
     * MessageManager.unlockMessages during export.
     */
    private String conversationText;
    /**
     * When true, exportZip loads the messages without unlocking them with conversationText.
     */
    boolean skipConversationText;
    /**
     * Answer to the first export question: true keeps the zip on the device, false shares it and
     * deletes it when the chooser returns.
     */
    boolean exportSaveLocal;
    /**
     * Records the second export answer; the password itself goes straight to exportZip.
     */
    boolean exportWithPassword;
    /**
     * Zip produced by the last export; onActivityResult deletes it after sharing.
     */
    private File exportFile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and hides the window contents in the recent apps view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        ActivityRegistry.getInstance().register(this);

        setContentView(R.layout.activity_messaging_contacts);
        activityContext = this;
        activity = this;

        // Null on devices without NFC; onPause and onResume check for that before touching
        // foreground dispatch.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        securityManager = SecurityManager.getInstance();

        contactStorage = new ContactDatabase(activityContext);
        evitagChecker = new EvitagChecker(getApplicationContext());
        keyStorage = new KeyStorage(getApplicationContext());


        // From API 23 the storage write permission has to be granted at runtime; on older versions
        // the manifest entry is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_DENIED) {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestPermissions(permissions, 1);
            }
        }

        //liste des contacts
        contactList = (ListView) findViewById(R.id.LL_ContactList);
        LinearLayout contactButtons = (LinearLayout) findViewById(R.id.LL_ContactButtons);
        receiveInvitationButton = (Button) contactButtons.findViewById(R.id.BTN_ReceiveContactInvitation);
        sendInvitationButton = (Button) contactButtons.findViewById(R.id.BTN_SendInvitation);

        receiveInvitationButton.setOnClickListener(receiveInvitationListener);
        sendInvitationButton.setOnClickListener(sendInvitationListener);
        // The adapter wraps the contacts list itself, so refilling that list and calling
        // notifyDataSetChanged updates the rows.
        contactAdapter = new ContactListAdapter(this, contacts);
        contactList.setAdapter(contactAdapter);
        contactList.setOnItemClickListener(contactItemClickListener);

        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(contactList);

        // initialize cancel listener
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dismissProgress();
                setContactStatus(MessagingCodes.MessagingStep.NONE);
            }
        };

        // On first creation a dialog asks for the initial card tap, and cancelling it closes the
        // activity instead of resetting the step; after a recreation no dialog is shown, but INIT
        // is still armed below.
        if (savedInstanceState == null) {
            showProgress(false, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
        }
        // Both statuses are set here before any tap can arrive, so neither switch in handleIntent
        // sees null; INIT makes the first tap run authenticateInit.
        setContactStatus(MessagingCodes.MessagingStep.INIT);
        setStatus(AppStatus.CommonStatus.NONE);

        // writer
        cardWriter = new CardWriter(this);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the contact list gets these items, which is why onContextItemSelected can cast the
        // menu info to AdapterContextMenuInfo.
        if (v.getId() == R.id.LL_ContactList) {
            menu.add(menuDelete, menuDelete, 0, getResources().getString(R.string.delete));
            menu.add(menuDelete, menuRename, 0, getResources().getString(R.string.rename));
            menu.add(menuDelete, menuExport, 0, getResources().getString(R.string.export_option_name));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The long-pressed row becomes selectedContact before the step is armed, so the later tap
        // acts on that contact.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        selectedContact = contacts.get(info.position);
        switch (item.getItemId()) {
            case menuDelete:
                showProgress(true, cancelListener);
                setContactStatus(MessagingCodes.MessagingStep.CONTACT_DELETE);
                return true;
            case menuRename:
                showProgress(true, cancelListener);
                setContactStatus(MessagingCodes.MessagingStep.CONTACT_RENAME);
                return true;
            case menuExport:
                showProgress(true, cancelListener);
                setContactStatus(MessagingCodes.MessagingStep.CONTACT_EXPORT);
                return true;
        }
        // Ids not listed here are reported as not consumed.
        return false;
    }

    public ContactDatabase getContactStorage() {
        return contactStorage;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            // Foreground dispatch set up in onResume delivers every tag here as a new intent to
            // this single-top activity.
            Tag t = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            if (t == null) {
                // An intent without a tag has nothing to act on and is only logged.
                Crashlytics.log("Tag from intent was null on " + getClass().getName());

            } else {
                // The previous tag id must be read before setTag replaces it.
                // securityManager.onTagDetected receives it to compare the old card with the new one. It stays empty on the
                // first tap.
                String previousTagId = "";
                if (dataDevice != null) {
                    previousTagId = NfcUtils.bytesToHex(dataDevice.getTag().getId());
                }

                Log.d(getClass().getSimpleName(), "Tag from intent: " + NfcUtils.bytesToHex(t.getId())
                        + "-- previous: " + previousTagId);

                // The tag and NFC session are stored on the application object, so they outlive
                // this activity.
                dataDevice = (DataDevice) getApplication();
                dataDevice.setTag(t);
                // A new NFC session is created for every tap, bound to the tag just stored.
                DataDevice.setNfcSession(dataDevice, NfcSessionFactory.create(dataDevice.getTag(), dataDevice));

                //normal case
                if (!evitagChecker.isKnownTag(NfcUtils.bytesToHex(t.getId()))) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_lla_EvitagErr), Toast.LENGTH_SHORT).show();
                } else {
                    // The card session is built before onTagDetected and handleIntent, so both
                    // work with this tap's session.
                    cardSession = new CardSession(dataDevice, evitagChecker);
                    securityManager.onTagDetected(getApplicationContext(), cardSession, dataDevice, previousTagId);

                    handleIntent(t);
                }
            }
        } catch (EvicardException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            Toast.makeText(getApplicationContext(), R.string.remote_error_parsing, Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Runs the pending contact step and then the common step for one tag. For example, after the
     * delete menu item contactStatus is CONTACT_DELETE: tapping the contact's own card passes
     * isAssociatedEvicard and calls startDeleteContact, while tapping another known card only
     * shows an error and keeps the step armed.
     */
    private void handleIntent(Tag tag) {
        Log.d(getClass().getSimpleName(), "handleIntent (contact): " + contactStatus);
        try {
            String tagId = NfcUtils.bytesToHex(tag.getId());
            switch (contactStatus) {
                case INIT:
                    authenticateInit();
                    break;
                case INVITATION_RECEIVE:
                    authenticateAddReceive();
                    break;
                case INVITATION_SEND:
                    authenticateAddSend();
                    break;
                // The name stored by onResult is combined with this tag id to build the QR
                // invitation in an asynchronous task.
                case INVITATION_QR:
                    QrInvitationTask task = new QrInvitationTask(tagId, contactName, this);
                    task.execute();
                    break;
                case DISPLAY_CONVERSATION:
                    authenticateDisplayConversation();
                    break;
                case CONTACT_RENAME:
                    if (isAssociatedEvicard(tagId)) {
                        startRenameContact();
                    }
                    break;
                case CONTACT_DELETE:
                    if (isAssociatedEvicard(tagId)) {
                        startDeleteContact();
                    }
                    break;
                case CONTACT_EXPORT:
                    if (isAssociatedEvicard(tagId)) {
                        exportContact(tagId);
                    }
                    break;
                case DECRYPT_HISTORY:
                    decryptConversation(tagId);
                    break;
                // AUTH is set while SecurityManager waits for a card; this tap continues that
                // authentication, and its callback runs the deferred action.
                case AUTH:
                    securityManager.resumeAuthentication();
                    break;
            }
            Log.d(getClass().getSimpleName(), "handleIntent (common): " + commonStatus);
            // Runs on every tap whatever the contact step was, including NONE.
            switch (commonStatus) {
                case WRITE:
                    cardWriter.write();
                    break;
            }
        } catch (EvicardException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            Toast.makeText(getApplicationContext(), R.string.remote_error_parsing, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Accepts the tap only when the tag id equals the one stored with selectedContact. Otherwise
     * it shows an error dialog and returns false, which leaves the step armed and the progress
     * dialog open.
     */
    private boolean isAssociatedEvicard(String tagId) {
        if (!selectedContact.getTagId().equals(tagId)) {


            AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.error_associated_evicard);

            builder.setPositiveButton(getResources().getString(R.string.ok), null);
            builder.show();

            return false;
        }
        return true;
    }

    private void decryptConversation(String tagId) throws EvicardException {
        // The contact's slot on the card is found from the tag id and the key id, and then that
        // slot's seed is read.
        int position = contactStorage.getContactPosition(tagId, selectedContact.getKeyId());
        byte[] result = cardSession.readSeed(position);
        // The seed bytes become the text that exportZip later passes to unlockMessages; new
        // String(byte[]) decodes them with the platform default charset.
        conversationText = new String(result);
        if (conversationText.equals("")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.export_error), Toast.LENGTH_SHORT).show();
        }
        dismissProgress();
        // Mode 1 is the first export question: save locally or share.
        showExportOptions(1);
    }

    private void exportContact(final String tagId) throws EvicardException {
        Log.d(getClass().getSimpleName(), "evaluateAuthAndExportConversation()");
        // A false result means the action runs at once; a true result defers it to the
        // SecurityManager callback.
        if (!evaluateBruteForce()) {
            dismissProgress();
            decryptConversationSafely(tagId);
        } else {
            // AUTH is set before authenticate so that the next tap goes to resumeAuthentication
            // instead of repeating the export step.
            setContactStatus(MessagingCodes.MessagingStep.AUTH);
            securityManager.authenticate(this, new SecurityManager.AuthCallback() {
                @Override
                public void onAuthenticated() {
                    dismissProgress();
                    decryptConversationSafely(tagId);
                }
            }, null, cancelListener);
        }
    }

    /**
     * Wraps decryptConversation for the AuthCallback, whose onAuthenticated cannot throw a checked
     * EvicardException.
     */
    public void decryptConversationSafely(String tagId) {
        // The catch shows the same toast as onNewIntent, so a card error inside the callback does
        // not escape to the dialog code.
        try {
            decryptConversation(tagId);
        } catch (EvicardException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            Toast.makeText(getApplicationContext(), R.string.remote_error_parsing, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * evaluateBruteForce.
     *
     * @throws EvicardException
     */
    @Override
    public boolean evaluateBruteForce() throws EvicardException {
        // Reads the card's brute-force counter and passes it back to checkBruteForce; each caller
        // uses the boolean to choose between acting at once and asking SecurityManager to
        // authenticate first.
        boolean result = cardSession.checkBruteForce(cardSession.getBruteForceCounter());
        Log.d(getClass().getSimpleName(), "evaluateBruteForce: " + result);
        return result;
    }

    /**
     * authenticateInit.
     *
     * @throws EvicardException
     */
    private void authenticateInit() throws EvicardException {
        Log.d(getClass().getSimpleName(), "initAuth()");
        // Unlike the other steps, success here only resets the step and hides the dialog, and
        // cancelling the authentication closes the activity.
        if (!evaluateBruteForce()) {
            setContactStatus(MessagingCodes.MessagingStep.NONE);
            dismissProgress();

        } else {
            setContactStatus(MessagingCodes.MessagingStep.AUTH);
            securityManager.authenticate(this, new SecurityManager.AuthCallback() {
                @Override
                public void onAuthenticated() {
                    setContactStatus(MessagingCodes.MessagingStep.NONE);
                    dismissProgress();
                }
            }, null, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }
    }

    /**
     * evaluateAuthAndStartAddSendInvitation.
     *
     * @throws EvicardException
     */
    private void authenticateAddSend() throws EvicardException {
        Log.d(getClass().getSimpleName(), "evaluateAuthAndStartAddSendInvitation()");
        // Closing ContactAddDialog resets the step to NONE on either path; the dialog's outcome
        // comes back through onResult.
        final DialogInterface.OnClickListener onClose = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setContactStatus(MessagingCodes.MessagingStep.NONE);
            }
        };
        if (!evaluateBruteForce()) {
            dismissProgress();
            new ContactAddDialog(this, contactStorage).show(onClose);
        } else {
            setContactStatus(MessagingCodes.MessagingStep.AUTH);
            securityManager.authenticate(this, new SecurityManager.AuthCallback() {
                @Override
                public void onAuthenticated() {
                    dismissProgress();
                    new ContactAddDialog(activity, contactStorage).show(onClose);
                }
            }, null, cancelListener);
        }
    }

    /**
     * evaluateAuthAndStartAddReceiveInvitation.
     *
     * @throws EvicardException
     */
    private void authenticateAddReceive() throws EvicardException {
        Log.d(getClass().getSimpleName(), "evaluateAuthAndStartAddReceiveInvitation()");
        if (!evaluateBruteForce()) {
            dismissProgress();
            // Hands over to AddContactActivity; its result returns to onActivityResult under
            // addContactRequest.
            startAddContact();
        } else {
            setContactStatus(MessagingCodes.MessagingStep.AUTH);
            securityManager.authenticate(this, new SecurityManager.AuthCallback() {
                @Override
                public void onAuthenticated() {
                    dismissProgress();
                    startAddContact();
                }
            }, null, cancelListener);
        }
    }

    /**
     * evaluateAuthAndDisplayConversation.
     */
    private void authenticateDisplayConversation() throws EvicardException {
        Log.d(getClass().getSimpleName(), "evaluateAuthAndDisplayConversation()");
        if (!evaluateBruteForce()) {
            dismissProgress();
            openConversation();
        } else {
            setContactStatus(MessagingCodes.MessagingStep.AUTH);
            securityManager.authenticate(this, new SecurityManager.AuthCallback() {
                @Override
                public void onAuthenticated() {
                    dismissProgress();
                    openConversation();
                }
            }, null, cancelListener);
        }
    }

    private void openConversation() {

        Intent intent = new Intent(this, MessageActivity.class);
        // MessageActivity receives only the contact name, under the key "contact".
        intent.putExtra("contact", selectedContact.getName());
        startActivity(intent);
    }

    /**
     * evaluateAuthAndDeleteContact.
     */
    private void startDeleteContact() throws EvicardException {
        Log.d(getClass().getSimpleName(), "evaluateAuthAndDeleteContact()");
        if (!evaluateBruteForce()) {
            dismissProgress();
            deleteContact(selectedContact);
        } else {
            setContactStatus(MessagingCodes.MessagingStep.AUTH);
            securityManager.authenticate(this, new SecurityManager.AuthCallback() {
                @Override
                public void onAuthenticated() {
                    dismissProgress();
                    deleteContact(selectedContact);
                }
            }, null, cancelListener);
        }
    }

    /**
     * evaluateAuthAndRenameContact.
     */
    private void startRenameContact() throws EvicardException {
        Log.d(getClass().getSimpleName(), "evaluateAuthAndRenameContact()");
        if (!evaluateBruteForce()) {
            dismissProgress();
            renameContact(selectedContact);
        } else {
            setContactStatus(MessagingCodes.MessagingStep.AUTH);
            securityManager.authenticate(this, new SecurityManager.AuthCallback() {
                @Override
                public void onAuthenticated() {
                    dismissProgress();
                    renameContact(selectedContact);
                }
            }, null, cancelListener);
        }
    }

    // removes the contact's history, its stored entry and its list row
    private void deleteContact(ChatParticipant contact) {
        // History rows are matched by tag id and key id, while ContactDatabase deletes the contact
        // entry by name.
        new HistoryDatabase(activityContext).deleteHistoryWithReceiver(contact.getTagId(), contact.getKeyId());
        contactStorage.deleteContact(contact.getName());
        // remove(Object) finds the row through ChatParticipant equality; the adapter then redraws
        // and the step is cleared.
        contacts.remove(contact);
        contactAdapter.notifyDataSetChanged();
        setContactStatus(MessagingCodes.MessagingStep.NONE);
    }

    @Override
    public void showProgress(boolean cancelOnTouchOutside, DialogInterface.OnCancelListener cancelListener) {
        // A dialog already showing is kept with its first cancel listener, so a later call with a
        // different listener has no effect until dismissProgress runs.
        if (progressDialog == null || !progressDialog.isShowing()) {
            Log.d(getClass().getSimpleName(), "displayProgress()");
            // Indeterminate dialog. setCancelable(true) lets the back key cancel it, which runs
            // the listener given by the caller.
            progressDialog = ProgressDialog.show(this, getResources().getString(R.string.progressDialog_title),
                    getResources().getString(R.string.progressDialog_msg), true);
            // Only the onCreate dialog passes false here, so a touch outside that dialog does not
            // close the activity.
            progressDialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(cancelListener);
        }
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    @Override
    public void dismissProgress() {
        // Does nothing when no dialog exists, so callers may dismiss more than once.
        if (progressDialog != null) {
            Log.d(getClass().getSimpleName(), "destroyProgress()");
            progressDialog.dismiss();
            // Cleared after dismissing so the next showProgress creates a fresh dialog.
            progressDialog = null;
        }
    }

    private void startAddContact() {
        startActivityForResult(new Intent(this, AddContactActivity.class), addContactRequest);
    }


    @Override
    protected void onPause() {
        super.onPause();

        if (nfcAdapter != null) {
            // Foreground dispatch has to stop before the activity leaves the foreground; onResume
            // enables it again.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is rebuilt from storage on every resume, which picks up contacts added in
        // AddContactActivity.
        contacts.clear();
        contacts.addAll(contactStorage.getAllContacts());

        contactList.setSelection(contactList.getAdapter().getCount() - 1);
        contactAdapter.notifyDataSetChanged();

        // The background service is started only when at least one contact exists and the service
        // is not already running.
        if (contacts.size() > 0) {
            if (!isServiceRunning(BackgroundMessagingService.class)) {
                startService(new Intent(activityContext, BackgroundMessagingService.class));
            }
        }

        // SINGLE_TOP makes a tag tap reuse this instance through onNewIntent instead of creating a
        // new activity, so contactStatus and selectedContact survive the tap.
        Intent intent = new Intent(this, ContactActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // Null filters and null tech lists make this activity receive every discovered tag while
        // it is in front.
        IntentFilter[] intentFiltersArray = null;

        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, null);
        }
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches running services by class name; from API 26, getRunningServices returns only the
        // caller's own services, which still covers this app's service.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * processAddContactResponse.
     */
    @Override
    public void onResult(MessagingCodes.ContactAddResult error, String contactName) {
        Log.d(getClass().getSimpleName(), "processAddContactResponse. error [" + error + "]. name [" + contactName + "]");
        switch (error) {
            // Success stores the name and arms INVITATION_QR, so the next tap runs
            // QrInvitationTask with that name.
            case NONE:
                setContactName(contactName);
                setContactStatus(MessagingCodes.MessagingStep.INVITATION_QR);
                showProgress(true, cancelListener);
                break;
            // NULL stands for an empty name and EXISTS for a duplicate; both only show a toast and
            // leave the step unchanged.
            case NULL:
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.dialog_dal_errorEmpty), Toast.LENGTH_SHORT).show();
                break;
            case EXISTS:
                Toast.makeText(getApplicationContext(), "Contact already exist", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void renameContact(final ChatParticipant contact) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        LayoutInflater inflater = LayoutInflater.from(activityContext);

        View dialogView = inflater.inflate(R.layout.dialog_contact_add, null);
        // get the edit text view
        final EditText editText = (EditText) dialogView.findViewById(R.id.ET_ContactName);

        // title
        builder.setTitle(getResources().getString(R.string.contact_rename) + " " + contact.getName());
        builder.setMessage(getResources().getString(R.string.contact_choose_name));

        // set edit text
        builder.setView(dialogView);

        // rename button
        builder.setPositiveButton(getResources().getString(R.string.rename), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface alertDialog, int id) {
                // Sets the field that updateParticipant reads for the new name; the list row is
                // replaced first, and storage is then updated with the old name as the key.
                contactName = editText.getText().toString();
                if (!contactName.equals("")) {
                    updateParticipant(contact);
                    contactStorage.updateLabel(contact.getName(), contactName);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.dialog_dal_errorEmpty), Toast.LENGTH_SHORT).show();
                }
                // The step resets whether or not the name was accepted, so a retry needs a new
                // menu choice and a new tap.
                setContactStatus(MessagingCodes.MessagingStep.NONE);
            }
        });

        // cancel button
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                setContactStatus(MessagingCodes.MessagingStep.NONE);
            }
        });

        // create and show the alert dialog
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Finds the first row whose name equals the given participant's and replaces it with a copy
     * that has contactName and the same tag id, key id and data. For example, renaming "A" to "B"
     * swaps the row named "A" for a new participant named "B"; if no row matches, the list stays
     * the same but is still redrawn.
     */
    public void updateParticipant(ChatParticipant newParticipant) {
        int count = 0;
        for (ChatParticipant participant : contacts) {
            if (participant.getName().equals(newParticipant.getName())) {
                contacts.set(count, new ChatParticipant(contactName, newParticipant.getTagId(), newParticipant.getKeyId(), newParticipant.getData()));
                break;
            }
            count++;
        }
        contactAdapter.notifyDataSetChanged();
    }

    /**
     * Set by onResult before INVITATION_QR is armed.
     */
    public void setContactName(String contactName_) {
        contactName = contactName_;
    }

    /**
     * Two-stage dialog driven by mode. Mode 1 asks whether to save locally or share, records
     * exportSaveLocal and reopens itself with mode 2. Mode 2 asks about a password: yes opens the
     * password dialog, and no calls exportZip with an empty password.
     */
    private void showExportOptions(final int mode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setTitle(getResources().getString(R.string.export_dialog_title));
        builder.setMessage(mode == 1 ? getResources().getString(R.string.export_dialog_msg1) : getResources().getString(R.string.export_dialog_msg2));
        builder.setPositiveButton(mode == 1 ? getResources().getString(R.string.export_local_option) : getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mode == 1) {
                    exportSaveLocal = true;
                    showExportOptions(2);
                } else if (mode == 2) {
                    exportWithPassword = true;
                    showExportPasswordDialog();
                }
            }
        });
        builder.setNegativeButton(mode == 1 ? getResources().getString(R.string.export_remote_option) : getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mode == 1) {
                    exportSaveLocal = false;
                    showExportOptions(2);
                } else if (mode == 2) {
                    exportWithPassword = false;
                    exportZip("");
                }
            }
        });
        builder.show();
    }

    public void showExportPasswordDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        LayoutInflater inflater = LayoutInflater.from(activityContext);

        View dialogView = inflater.inflate(R.layout.dialog_contact_add, null);

        // title
        builder.setTitle(getResources().getString(R.string.export_dialog_title));
        builder.setMessage(getResources().getString(R.string.export_dialog_msg3));

        // get the edit text view
        final EditText editText = (EditText) dialogView.findViewById(R.id.ET_ContactName);
        // Reuses the contact-name layout, so the EditText with the same id holds the password.
        editText.setHint(getResources().getString(R.string.entry_password));

        // set edit text
        builder.setView(dialogView);

        // confirm button
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface alertDialog, int id) {
                // An empty entry only shows a toast; any other text is passed to exportZip.
                if (!editText.getText().toString().equals("")) {
                    exportZip(editText.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.dialog_dal_errorEmpty), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // cancel button
        builder.setNegativeButton(getResources().getString(R.string.export_option_main_menu), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                setContactStatus(MessagingCodes.MessagingStep.NONE);
                // Going back to the main menu also resets the step and disables cardWriter.
                cardWriter.setEnabled(false);
            }
        });

        // create and show the alert dialog
        builder.show();
    }

    public synchronized void exportZip(String password) {

        Log.d(getClass().getSimpleName(), "Export zip");

        // Spaces in the name become underscores and slashes in the date become dashes; for example
        // "Team One" gives "Conversation_Team_One__" followed by the dashed current date.
        String zipName = "Conversation_" + selectedContact.getName().replace(" ", "_") + "__" + DateUtils.getCurrentDate().replace("/", "-");

        MessageManager messageManager = MessageManager.getInstance();
        // Messages are loaded for the contact's tag id and key id, then unlocked with the seed
        // text read from the card unless skipConversationText is set.
        messageManager.loadMessages(activityContext, selectedContact.getTagId(), selectedContact.getKeyId());
        if (!skipConversationText) {
            messageManager.unlockMessages(activityContext, conversationText);
        }
        ArrayList<Message> messages = messageManager.getMessages();

        // export conversation to a zip file
        String zipPath = ChatExporter.exportChat(activityContext, password, zipName, messages, selectedContact);
        // A null path from ChatExporter means no zip was created, and only the error toast is
        // shown.
        if (zipPath != null) {
            exportFile = new File(zipPath);
            // Sharing goes through a chooser with request code 1, and onActivityResult then
            // deletes the file; a local export keeps the file and only checks that it exists.
            if (!exportSaveLocal) { // export from application

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/zip");
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.export_mail_subject));
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.export_mail_message));
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(exportFile));
                startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.share)), 1);
            } else {
                if (exportFile.exists()) {
                    Toast.makeText(activityContext, getResources().getString(R.string.export_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activityContext, getResources().getString(R.string.export_error), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(activityContext, getResources().getString(R.string.export_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 is the share chooser. Its result code is not checked: the shared zip is deleted,
        // and success is reported only when the deletion succeeds.
        if (requestCode == 1) {
            if (exportFile == null) {
                Toast.makeText(activityContext, getResources().getString(R.string.export_error), Toast.LENGTH_SHORT).show();
                return;
            }
            if (exportFile.delete()) {
                Toast.makeText(activityContext, getResources().getString(R.string.export_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activityContext, getResources().getString(R.string.export_error), Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == addContactRequest) {
            // Only a cancelled result that carries extras leads to an invitation: a QR bitmap is
            // built from qrString and sent through InvitationSender together with the subject.
            if (resultCode == RESULT_CANCELED) {
                if (data != null) {
                    String qrString = data.getStringExtra("qrString");
                    String subject = data.getStringExtra("subject");

                    try {
                        InvitationSender.send(this, QrCodeHelper.createQrCode(qrString), qrString, subject);
                    } catch (WriterException exc) {
                        Log.e(getClass().getSimpleName(), "Exception", exc);
                        Toast.makeText(activityContext, "Error while generating invitation", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    public void setContactStatus(MessagingCodes.MessagingStep contactStatus_) {
        // All changes to the pending step pass through here, so the log traces each one.
        Log.d(getClass().getSimpleName(), "setStatus (contact): " + contactStatus_);
        contactStatus = contactStatus_;
    }

    @Override
    public Context getContext() {
        return activityContext;
    }

    @Override
    public AppCompatActivity getActivity() {
        return activity;
    }

    @Override
    public CardSession getNfcSession() {
        return cardSession;
    }

    @Override
    public DataDevice getDataDevice() {
        return dataDevice;
    }

    @Override
    public KeyStorage getTagRegistry() {
        return keyStorage;
    }

    @Override
    public SecurityManager getSecurity() {
        return securityManager;
    }

    @Override
    public CardWriter getWriteHandler() {
        return cardWriter;
    }

    @Override
    public void setStatus(AppStatus.CommonStatus commonStatus_) {
        // WRITE makes every later tap call cardWriter.write until this status is changed.
        Log.d(getClass().getSimpleName(), "setStatus (common): " + commonStatus_);
        commonStatus = commonStatus_;
    }

    /**
     * Messages delivered through ContactScreen are ignored on this screen.
     */
    @Override
    public void onMessage(String message) {
    }
}
