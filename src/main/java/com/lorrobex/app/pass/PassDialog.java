/*
 * Builds the alert that shows a vault item's identifier and password. When the card's
 * configuration has the jamming flag set, the password first goes through JammingCipher. create
 * fills the fields, and setCardSession must come before the dialog is created, because
 * onCreateDialog reads the configuration through that session. Dismissing the dialog runs the
 * optional clear callback.
 */
package com.lorrobex.app.pass;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.freemindtronic.evicardnfc.R;
import com.lorrobex.app.ContactScreen;
import com.lorrobex.app.callbacks.ClearCallback;
import com.lorrobex.card.CardSession;
import com.lorrobex.exception.EvicardException;
import com.lorrobex.utilities.JammingCipher;

/**
 * Shows an ID read from the card. With the card's jamming on, the password is shown with filler
 * characters.
 */
public class PassDialog extends DialogFragment {

    private ContactScreen screen;
    private String label;
    private String identifier;
    private String password;
    private ClearCallback clearCallback;
    private CardSession cardSession;

    /**
     * The fields are set directly on the new instance, and the card session is supplied separately
     * through setCardSession.
     */
    public static PassDialog create(ContactScreen screen, String label, String identifier, String password) {
        PassDialog dialog = new PassDialog();
        dialog.screen = screen;
        dialog.label = label;
        dialog.identifier = identifier;
        dialog.password = password;
        return dialog;
    }

    public void setClearCallback(ClearCallback clearCallback) {
        this.clearCallback = clearCallback;
    }

    public void setCardSession(CardSession cardSession) {
        this.cardSession = cardSession;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Starts from the plain password, so a failed configuration read leaves it unjammed and
        // the dialog still opens.
        String shown = password;
        try {
            if (cardSession.readConfiguration().get(CardSession.JAMMING)) {
                shown = new JammingCipher(cardSession).addJamming(password);
            }
        } catch (EvicardException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        }
        // The message template gets the identifier and then the shown password. OK has no
        // listener, so pressing it only dismisses, which reaches onDismiss.
        return new AlertDialog.Builder(screen.getActivity())
                .setTitle(label)
                .setMessage(getString(R.string.pass_dialog_text, identifier, shown))
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The callback is optional and runs after the framework's own dismiss handling.
        if (clearCallback != null) {
            clearCallback.clear();
        }
    }
}
