/*
 * Uses NFC foreground dispatch while in the foreground, so each card tap arrives here as a new
 * intent. The tag is stored on the application object and an NFC session is created for it. The
 * card is then checked against the registered tags; if it is known, a CardSession is built, passed
 * to the security manager and handed to the fragment's dialog helper. applyPendingAction() then
 * dispatches on the fragment's pending action. The fragment owns the pending action; this activity
 * only reads or resets it.
 */
package com.lorrobex.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.freemindtronic.evicardnfc.R;
import com.lorrobex.app.PreferencesBase.BasePreferenceFragment.PreferenceAction;
import com.lorrobex.card.CardSession;
import com.lorrobex.database.EvitagChecker;
import com.lorrobex.database.NfcUtils;
import com.lorrobex.exception.EvicardException;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.nfc.NfcSessionFactory;
import com.lorrobex.security.SecurityManager;
import com.lorrobex.utilities.CustomPreferencesManager;

/**
 * Hosts the preference screen. A card tapped here is unlocked with its registered key, then the
 * pending action of the screen is applied to it.
 */
public class PreferencesBaseActivity extends AppCompatActivity {

    private CustomPreferencesManager preferencesFragment;
    private NfcAdapter nfcAdapter;
    private SecurityManager securityManager;
    /**
     * ID of the card handled last, empty before the first tap; it is passed to the security
     * manager.
     */
    private String previousTagId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferencesFragment = new CustomPreferencesManager();
        // The fragment replaces the whole content view; this activity has no layout of its own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, preferencesFragment).commit();
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        securityManager = SecurityManager.getInstance();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            // An intent without a tag is logged to Crashlytics and ignored.
            Crashlytics.log("Tag from intent was null on " + getClass().getName());
            return;
        }
        DataDevice dataDevice = (DataDevice) getApplication();
        // The tag and its NFC session are stored on the application object before the registration
        // check, so they change even for an unknown card.
        dataDevice.setTag(tag);
        DataDevice.setNfcSession(dataDevice, NfcSessionFactory.create(tag, dataDevice));
        try {
            EvitagChecker checker = new EvitagChecker(getApplicationContext());
            String tagId = NfcUtils.bytesToHex(tag.getId());
            if (!checker.isKnownTag(tagId)) {
                Toast.makeText(getApplicationContext(), R.string.toast_lla_EvitagErr, Toast.LENGTH_SHORT).show();
                // An unknown card leaves the dialog open and the pending action unchanged, waiting
                // for another tap.
                return;
            }
            CardSession session = new CardSession(dataDevice, checker);
            // The security manager receives the ID of the card handled before this one, so
            // previousTagId is updated only after this call.
            securityManager.onTagDetected(getApplicationContext(), session, dataDevice, previousTagId);
            previousTagId = tagId;
            preferencesFragment.getDialogHelper().setNfcSession(session);
            // The session is set before the dialog closes and the action runs, because applying
            // the action reads the session through getCardSession().
            preferencesFragment.getDialogHelper().dismiss();
            applyPendingAction();
        } catch (EvicardException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            Toast.makeText(getApplicationContext(), R.string.remote_error_parsing, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies the actions of the base screen: format and the card toggles; with no action pending
     * the toggles are read from the card.
     */
    public void applyPendingAction() {
        try {
            switch (preferencesFragment.getPendingAction()) {
                case FORMAT:
                    preferencesFragment.formatTag();
                    break;
                case JAMMING:
                case AUTHENTICATION:
                    preferencesFragment.applyCardSetting();
                    break;
                case NONE:
                    preferencesFragment.getSettings();
                    break;
                // Other actions do nothing here and stay pending.
                default:
                    break;
            }
        } catch (EvicardException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            Toast.makeText(getAppContext(), R.string.remote_error_parsing, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the action once applied; one waiting for the PIN stays.
     */
    protected void finishPendingAction() {
        // Example: after a FORMAT tap the action becomes NONE, while AUTH is left in place for the
        // PIN step.
        if (preferencesFragment.getPendingAction() != PreferenceAction.AUTH) {
            preferencesFragment.setPendingAction(PreferenceAction.NONE);
        }
    }

    /**
     * True when the tapped card asks for the PIN before its actions. A card not unlocked can't
     * tell: its action runs and reports it.
     */
    protected boolean isAuthenticationNeeded() throws EvicardException {
        CardSession session = preferencesFragment.getCardSession();
        return session.isAuthenticated() && session.checkBruteForce(session.getBruteForceCounter());
    }

    /**
     * Cancelling the PIN dialog drops the pending action as well as dismissing the dialog.
     */
    protected DialogInterface.OnCancelListener getAuthCancelListener() {
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                preferencesFragment.setPendingAction(PreferenceAction.NONE);
                securityManager.dismissAuthenticationDialog();
            }
        };
    }

    public CustomPreferencesManager getPreferencesFragment() {
        return preferencesFragment;
    }

    public SecurityManager getSecurityManager() {
        return securityManager;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Devices without NFC have a null adapter, so dispatch is never enabled or disabled on
        // them.
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SINGLE_TOP delivers the tap to this instance through onNewIntent() instead of starting a
        // new one; the null filters send every tag here while the activity is resumed.
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }
}
