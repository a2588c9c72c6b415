/*
 * Pairing screen for a tag not seen before, started with its UID under "uid". The user enters a
 * pairing key and taps accept, which shows a progress dialog and moves state to WAITING; while in
 * the foreground, every tag comes here through foreground dispatch. The next tag in WAITING is
 * checked with the key. A key of exactly 8 characters that authenticates, on a card whose RF3
 * block is not blank, leads on to the Cgu activity with the tag, key and UID; every failed check
 * shows a red error message.
 */
package com.lorrobex.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.freemindtronic.evicardnfc.R;
import com.lorrobex.card.CardSession;
import com.lorrobex.database.EvitagChecker;
import com.lorrobex.app.cgu.Cgu;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.nfc.NfcSessionFactory;
import com.lorrobex.utilities.ActivityRegistry;
import com.lorrobex.utilities.TagHelper;

public class startActivity_newTag extends Activity {

    EvitagChecker tagStore;
    NfcAdapter mNfcAdapter;
    Context context;
    boolean ready;
    /**
     * Starts at 0 and is raised in pairTag each time RF3 reads blank.
     */
    int retryCount;
    /**
     * Null until accept is tapped; it is read only once state is WAITING, which the same tap sets.
     */
    String pairingKey;
    byte[] uid;
    TextView messageLabel;
    DataDevice dataDevice;
    ProgressDialog progressDialog;

    /**
     * NONE until accept is tapped; tags arriving in NONE are stored but not used for pairing.
     */
    private PairingState state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityRegistry.getInstance().register(this);
        setContentView(R.layout.activity_start_new_tag);
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        tagStore = new EvitagChecker(getApplicationContext());

        state = PairingState.NONE;
        ready = true;
        Intent intent = getIntent();
        uid = intent.getByteArrayExtra("uid");
        context = this;

        Button acceptCgu = (Button) findViewById(R.id.acceptCGUButton);
        final EditText pairingKeyField = (EditText) findViewById(R.id.pairingKey_editText);
        messageLabel = (TextView) findViewById(R.id.nt_label_msg);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.activity_launcher_new_tag);
        retryCount = 0;
        // Without a UID the accept button gets no listener, so state stays NONE and no tag ever
        // triggers pairing.
        if (uid == null) {
            messageLabel.setText(R.string.layout_sant_errMsg1);
            messageLabel.setTextColor(Color.RED);
        } else {
            acceptCgu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pairingKey = pairingKeyField.getText().toString();
                    showProgress();
                    state = PairingState.WAITING;

                }
            });
        }
        TagHelper tagHelper = new TagHelper(context);



    }



    @Override
    protected void onNewIntent(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            Crashlytics.log("Tag from intent was null on " + this.getClass().getName());
        } else {
            dataDevice = (DataDevice)getApplication();
            dataDevice.setTag(tag);
            // Every tag refreshes the shared DataDevice and its NFC session, even when no pairing
            // is pending.
            DataDevice.setNfcSession(dataDevice, NfcSessionFactory.create(dataDevice.getTag(), dataDevice));


            handleWaitingState();

        }
    }

    /**
     * Acts only in WAITING and never resets the state, so each later tag retries with the same key
     * until the user taps accept again with a new one.
     */
    private void handleWaitingState() {
        switch (state){
            case WAITING:
                checkPairingKey();
                // The dialog exists because showProgress ran on the same tap that set WAITING.
                progressDialog.dismiss();
        }
    }

    private void checkPairingKey() {
        // For example, a 7-character key skips authentication and shows errMsg2 at once.
        if (pairingKey.length() == 8) {
            pairTag();
        } else {

            messageLabel.setText(R.string.layout_sant_errMsg2);
            messageLabel.setTextColor(Color.RED);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // FLAG_ACTIVITY_SINGLE_TOP routes each dispatched tag back to this instance through
        // onNewIntent; the null filter array makes dispatch catch every tag while in the
        // foreground.
        Intent intent = new Intent(this, startActivity_newTag.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        IntentFilter[] intentFilter = null;
        if (mNfcAdapter != null) {
            mNfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilter, null);
        }
    }


    private void startCgu() {
        Intent intent = new Intent(this, Cgu.class);
        intent.putExtra("tag", dataDevice.getTag());
        intent.putExtra("key", pairingKey);
        intent.putExtra("uid", uid);
        startActivity(intent);
        // Finishing removes the pairing screen, so going back does not return to it.
        finish();
    }

    private void showProgress() {
        progressDialog = ProgressDialog.show(this,
                getResources().getString(R.string.progressDialog_title),
                getResources().getString(R.string.progressDialog_msg), true);
        progressDialog.setCanceledOnTouchOutside(true);
    }


    protected void pairTag(){
        // Builds a CardSession from the shared DataDevice, whose tag onNewIntent has just set, and
        // reads RF3 only after the key authenticates.
        tagStore = new EvitagChecker(getApplicationContext());
        DataDevice dataDevice = (DataDevice)getApplication();
        CardSession nfcSession = new CardSession(dataDevice);
        nfcSession.setPairingKey(pairingKey);
        if(nfcSession.authenticate(0, pairingKey)) {
            byte[] rf3 = nfcSession.readBlock(CardSession.Area.RF3);
            // an unwritten area reads as 0xFF bytes
            if (rf3[0] == (byte) 0xFF && rf3[1] == (byte) 0xFF && rf3[2] == (byte) 0xFF && rf3[3] == (byte) 0xFF) {
                retryCount++;
                messageLabel.setText(R.string.layout_sant_errMsg2);
                messageLabel.setTextColor(Color.RED);
            } else {
                startCgu();
            }
        }else{

            messageLabel.setText(R.string.layout_sant_errMsg2);
            messageLabel.setTextColor(Color.RED);
        }

    }





    private enum PairingState{
        NONE,
        WAITING

    }

}
