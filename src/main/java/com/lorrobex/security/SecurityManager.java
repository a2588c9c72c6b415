package com.lorrobex.security;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.freemindtronic.evicardnfc.R;
import com.lorrobex.card.CardSession;
import com.lorrobex.database.NfcUtils;
import com.lorrobex.exception.EvicardException;
import com.lorrobex.nfc.DataDevice;

/**
 * PIN gate shared by all screens: the PIN is the card's ADMIN password, checked on the card last
 * tapped. Authentication holds until another card is tapped or it is reset.
 */
public class SecurityManager {

    public interface AuthCallback {
        void onAuthenticated();
    }

    private static SecurityManager instance;

    private boolean authenticated;
    private CardSession session;
    private Context context;
    private AlertDialog dialog;
    private EditText pinInput;
    private AuthCallback callback;

    private SecurityManager() {
    }

    public static SecurityManager getInstance() {
        if (instance == null) {
            instance = new SecurityManager();
        }
        return instance;
    }

    /**
     * Starts without authentication, card or prompt.
     */
    public void init() {
        dismissAuthenticationDialog();
        authenticated = false;
        session = null;
    }

    /**
     * Keeps the session of the card just tapped; a card other than the previous one loses the
     * authentication.
     */
    public void onTagDetected(Context context, CardSession session, DataDevice device, String previousTagId) throws EvicardException {
        this.session = session;
        if (!NfcUtils.bytesToHex(device.getTag().getId()).equals(previousTagId)) {
            resetAuth();
        }
    }

    /**
     * Asks for the PIN. OK, or a tap of the card while the prompt is open, checks it; a wrong PIN
     * is refused with a message and the prompt stays. Cancelling calls cancelListener.
     */
    public void authenticate(Activity activity, AuthCallback authCallback, String message, DialogInterface.OnCancelListener cancelListener) {
        dismissAuthenticationDialog();
        context = activity.getApplicationContext();
        callback = authCallback;
        pinInput = new EditText(activity);
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.pin_title)
                .setMessage(message != null ? message : activity.getString(R.string.pin_message))
                .setView(pinInput)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                    }
                })
                .setOnCancelListener(cancelListener)
                .show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resumeAuthentication();
            }
        });
    }

    /**
     * Checks the typed PIN on the current card; nothing happens while no PIN is typed.
     */
    public void resumeAuthentication() {
        if (dialog == null || pinInput.getText().length() == 0) {
            return;
        }
        if (session != null && session.authenticate(CardSession.TagRole.ADMIN.ordinal(), pinInput.getText().toString())) {
            authenticated = true;
            AuthCallback authCallback = callback;
            dismissAuthenticationDialog();
            authCallback.onAuthenticated();
        } else {
            pinInput.setText("");
            Toast.makeText(context, R.string.pin_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    public void resetAuth() {
        authenticated = false;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void dismissAuthenticationDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
        callback = null;
    }
}
