/*
 * Adds a contact from a code that arrives as a QR scan or as typed text, then completes the
 * exchange when a known NFC tag is presented. processInvitationCode parses the code. An invitation
 * opens a name dialog, and its answer comes back through onResult, which sets the pending action
 * to ADD and shows a progress dialog. A confirmation code goes straight to that waiting state. The
 * tag then arrives through foreground dispatch in onNewIntent, is checked against known tags, and
 * handleTag starts InvitationTask or AddContactTask. The parsed code, the name and the pending
 * action are kept in fields between these callbacks.
 */
package com.lorrobex.messaging.activity;

import android.Manifest;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.ResultPoint;
import com.freemindtronic.evicardnfc.R;
import com.lorrobex.exception.EvicardException;
import com.lorrobex.database.ContactDatabase;
import com.lorrobex.database.EvitagChecker;
import com.lorrobex.database.NfcUtils;
import com.lorrobex.card.CardSession;
import com.lorrobex.messaging.base.BaseMessagingActivity;
import com.lorrobex.messaging.contact.ContactAddDialog;
import com.lorrobex.messaging.state.MessagingCodes;
import com.lorrobex.messaging.task.AddContactTask;
import com.lorrobex.messaging.task.InvitationTask;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.nfc.NfcSessionFactory;
import com.lorrobex.security.SecurityManager;
import com.lorrobex.utilities.ActivityRegistry;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.Arrays;
import java.util.List;

public class AddContactActivity extends BaseMessagingActivity {
    /**
     * Kind of code last parsed. It decides which task handleTag starts when a tag arrives.
     */
    enum InvitationType {
        INVITATION, CONFIRMATION
    }

    /**
     * Starts as SCANNING, which lets onResume restart the camera preview.
     */
    private MessagingCodes.ScanState status = MessagingCodes.ScanState.SCANNING;
    private MessagingCodes.ContactAction pendingAction;

    DecoratedBarcodeView barcodeView;
    RelativeLayout scannerLayout;

    EditText invitationInput;
    ProgressDialog progressDialog;
    ImageButton manualAddButton;
    android.support.v7.app.AlertDialog alertDialog;

    private NfcAdapter nfcAdapter;
    private DataDevice dataDevice;
    private CardSession session;

    private com.google.zxing.client.android.BeepManager beepManager;

    /**
     * Text of the latest scan callback, used to ignore repeats of the same code. Setting it to
     * null allows a rescan.
     */
    private String lastScanResult;
    private String remoteId;
    private String confirmationCode;
    private String contactName;
    /**
     * Both are parsed from the code. nonce is present only in confirmation codes.
     */
    private long timestamp, nonce;
    private InvitationType invitationType;

    private ContactDatabase storage;

    private SecurityManager securityManager;

    /**
     * Acts only when pendingAction is ADD and a code has been parsed. An invitation starts
     * InvitationTask with the tag id in hex and the name entered. A confirmation starts
     * AddContactTask with the confirmation code and the nonce. Both tasks receive the timestamp
     * taken from the code.
     */
    private void handleTag(Tag tag) {
        Log.d(getClass().getSimpleName(), "handleIntent: " + pendingAction);

        try {
            switch(pendingAction) {
                case ADD:
                    if (invitationType != null) {
                        if (invitationType == InvitationType.INVITATION) {
                            new InvitationTask(remoteId, NfcUtils.bytesToHex(tag.getId()), contactName, this).execute(timestamp);
                        } else {
                            new AddContactTask(remoteId, confirmationCode, this).execute(timestamp, nonce);
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch(EvicardException ex) {
            Log.e(getClass().getSimpleName(), "Exception", ex);
            Toast.makeText(getApplicationContext(), R.string.remote_error_parsing, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decodes the code as URL-safe Base64 without line wraps and splits it on '#'. A first field
     * of "1" marks an invitation: "1#abc#42" gives remoteId abc and timestamp 42, then the name
     * dialog opens. Any other first field marks a confirmation: "2#abc#xyz#42#7" gives remoteId
     * abc, code xyz, timestamp 42 and nonce 7, then sets ADD and waits for a tag.
     */
    private void processInvitationCode(String rawCode) {
        try {
            Log.d(getClass().getSimpleName(), "Invitation code (raw): " + rawCode);
            String code = new String(Base64.decode(rawCode.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
            String[] splitResult = code.split("#");

            Log.d(getClass().getSimpleName(), "Invitation code (split): " + Arrays.toString(splitResult));

            invitationType = "1".equals(splitResult[0]) ? InvitationType.INVITATION : InvitationType.CONFIRMATION;
            if(invitationType == InvitationType.INVITATION) {
                remoteId = splitResult[1];
                timestamp = Long.parseLong(splitResult[2]);

                ContactAddDialog dialog = new ContactAddDialog(this, storage);
                dialog.show(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            } else {
                remoteId = splitResult[1];
                confirmationCode = splitResult[2];
                timestamp = Long.parseLong(splitResult[3]);
                nonce = Long.parseLong(splitResult[4]);

                setPendingAction(MessagingCodes.ContactAction.ADD);
                showProgress(true, null);
            }
        } catch(Exception ex) {
            Log.e(getClass().getSimpleName(), "Exception", ex);
            Toast.makeText(getApplicationContext(), R.string.toast_ma_err16, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean hasCameraPermission() {
        // Below API 23 permissions are granted at install time, so no runtime check is needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    private View.OnClickListener manualAddListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String invitationCode = invitationInput.getText().toString();
            // Empty input is ignored.
            if(invitationInput.length() != 0) {
                processInvitationCode(invitationCode);
            }
        }
    };

    private com.journeyapps.barcodescanner.BarcodeCallback scanCallback = new com.journeyapps.barcodescanner.BarcodeCallback() {
        @Override
        public void barcodeResult(com.journeyapps.barcodescanner.BarcodeResult result) {
            // The same text again, as happens while a code stays in view, is not processed twice.
            // The scanner pauses so that no new result arrives while this code is handled.
            if(result.getText() != null && !result.getText().equals(lastScanResult)) {
                barcodeView.pause();

                processInvitationCode(result.getText());
            }

            lastScanResult = result.getText();
            // The beep plays on every callback, including repeats.
            beepManager.playBeepSoundAndVibrate();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
            //Do nothing intentionally
        }
    };

    public void setPendingAction(MessagingCodes.ContactAction action) {
        Log.d(getClass().getSimpleName(), "setStatus: " + action);
        pendingAction = action;
    }

    @Override
    public void onResult(MessagingCodes.ContactAddResult result, String contactName) {
        Log.d(getClass().getSimpleName(), "processAddContactResponse. error [" + result + "]. name [" + contactName + "]");

        switch(result) {
            case NONE:
                setContactName(contactName);

                setPendingAction(MessagingCodes.ContactAction.ADD);
                showProgress(true, null);
                break;
            case NULL:
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.dialog_dal_errorEmpty), Toast.LENGTH_SHORT).show();
                // the same code, scanned again, asks for the name again
                lastScanResult = null;
                barcodeView.resume();
                break;
            case EXISTS:
                Toast.makeText(getApplicationContext(), "Contact already exist", Toast.LENGTH_SHORT).show();
                lastScanResult = null;
                barcodeView.resume();
                break;
        }
    }

    public void showErrorDialog(String errorString) {
        // Only one error dialog is shown at a time, so a new error is dropped while one is
        // showing.
        if(alertDialog == null || !alertDialog.isShowing())
            alertDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errorString).show();
    }

    /**
     * Returns the data and subject to the calling activity with the result code RESULT_CANCELED,
     * then closes.
     */
    public void finishWithResult(String data, String subject) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("qrString", data);
        returnIntent.putExtra("subject", subject);
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    /**
     * Shows an indeterminate dialog and does nothing while one is already showing, so repeated
     * calls keep the first listener. cancellable only controls whether a touch outside cancels it.
     */
    public void showProgress(boolean cancellable, DialogInterface.OnCancelListener cancelListener) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            Log.d(getClass().getSimpleName(), "displayProgress()");

            progressDialog = ProgressDialog.show(this, getResources().getString(R.string.progressDialog_title),
                    getResources().getString(R.string.progressDialog_msg), true);

            progressDialog.setCanceledOnTouchOutside(cancellable);
            progressDialog.setOnCancelListener(cancelListener);
        }
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void hideProgress() {
        if (progressDialog != null) {
            Log.d(getClass().getSimpleName(), "destroyProgress()");

            progressDialog.dismiss();
            // Set to null so the next showProgress builds a new dialog.
            progressDialog = null;
        }
    }

    public void hideDialogs() {
        hideProgress();
        dismissAlertDialog();
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public CardSession getSession() {
        return session;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and recent-apps previews.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        ActivityRegistry.getInstance().register(this);
        setContentView(R.layout.activity_create_contact);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        securityManager = SecurityManager.getInstance();
        storage = new ContactDatabase(this.getApplicationContext());

        //Adds camera permission verification for android API 23+
        if (!hasCameraPermission()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            }
        }

        //Adds write external storage permission verification for android API 23+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }

        invitationInput = (EditText) findViewById(R.id.et_invitationString);
        manualAddButton = (ImageButton) findViewById(R.id.manual_add);
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);
        scannerLayout = (RelativeLayout) findViewById(R.id.display_scanner);
        manualAddButton.setOnClickListener(manualAddListener);
        barcodeView.setStatusText("");
        // Results arrive continuously in scanCallback until the view is paused.
        barcodeView.decodeContinuous(scanCallback);

        beepManager = new com.google.zxing.client.android.BeepManager(this);

        // Tags read before any code is parsed do nothing in handleTag.
        setPendingAction(MessagingCodes.ContactAction.NONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets each key first. Only keys it does not consume reach the default
        // handling.
        if (barcodeView.onKeyDown(keyCode, event)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        try {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            if (tag == null) {
                com.crashlytics.android.Crashlytics.log("Tag from intent was null on " + getClass().getName());
                return;
            }

            // Captured before setTag replaces the tag, so the security manager can compare the new
            // tag with the earlier one. It stays empty on the first tag.
            String previousId = "";

            if (this.dataDevice != null) {
                previousId = NfcUtils.bytesToHex(this.dataDevice.getTag().getId());
            }

            Log.d(getClass().getSimpleName(), "Tag from intent: " + NfcUtils.bytesToHex(tag.getId()) + "-- previous: " + previousId);

            // The application object holds the current tag and its NFC session.
            dataDevice = (DataDevice) getApplication();
            dataDevice.setTag(tag);
            DataDevice.setNfcSession(dataDevice, NfcSessionFactory.create(dataDevice.getTag(), dataDevice));

            EvitagChecker checker = new EvitagChecker(getApplicationContext());

            // A tag whose hex id is unknown is refused and any open dialog closes. pendingAction
            // keeps its value, so a later known tag can still complete the add.
            if (!checker.isKnownTag(NfcUtils.bytesToHex(tag.getId()))) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_lla_EvitagErr), Toast.LENGTH_SHORT).show();
                hideDialogs();
            } else {
                // The session and the security manager are updated before handleTag starts any
                // task.
                session = new CardSession(dataDevice, checker);
                securityManager.onTagDetected(getApplicationContext(), session, dataDevice, previousId);

                handleTag(tag);
            }
        } catch(EvicardException ex) {
            Log.e(getClass().getSimpleName(), "Exception", ex);
            Toast.makeText(getApplicationContext(), R.string.remote_error_parsing, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();

        if(nfcAdapter != null) {
            // Foreground dispatch must be turned off before the activity leaves the foreground.
            // onResume turns it back on.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An interrupted request comes back with empty arrays and is ignored.
        if (permissions.length == 0 || grantResults.length == 0) {
            return;
        }

        switch (requestCode) {
            case 1:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    barcodeView.resume();
                } else {
                    // Without the camera permission the screen finishes with RESULT_FIRST_USER,
                    // and code 2 does the same when storage is denied.
                    setResult(RESULT_FIRST_USER);
                    finish();
                }

                break;
            case 2:
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(status == MessagingCodes.ScanState.SCANNING) {
            barcodeView.resume();
        }

        // Cleared so that a code scanned before the pause can be read again.
        lastScanResult = null;

        // SINGLE_TOP makes tag intents reach this instance through onNewIntent instead of starting
        // a new one. Null filters dispatch every tag.
        Intent intent = new Intent(this, AddContactActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        IntentFilter[] intentFiltersArray = null;

        if(nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, null);
        }
    }
}
