/*
 * show() collects a label, identifier and password, stores them in the writer, arms it, sets the
 * screen status to WRITE and shows the screen's progress dialog; a later tap must call write().
 * write() does nothing unless the writer is armed. It refuses a label the registry already holds
 * for this card, and otherwise writes now or after the PIN. Once armed, every outcome except a
 * pending PIN ends in finish(), which disarms the writer and resets the status.
 */
package com.lorrobex.app.pass;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.freemindtronic.evicardnfc.R;
import com.lorrobex.app.AppStatus.CommonStatus;
import com.lorrobex.app.ContactScreen;
import com.lorrobex.app.callbacks.StatusCallback;
import com.lorrobex.database.NfcUtils;
import com.lorrobex.exception.EvicardException;
import com.lorrobex.model.Items;
import com.lorrobex.security.SecurityManager;

/**
 * Adds an ID (label, identifier, password) to the card's vault: show() asks for it, and the next
 * card tap runs write().
 */
public class CardWriter {

    private final ContactScreen screen;
    /**
     * Armed by OK in show() and cleared by finish(); while it is false, write() returns at once.
     */
    private boolean enabled;
    private String label;
    private String identifier;
    private String password;

    public CardWriter(ContactScreen screen) {
        this.screen = screen;
    }

    /**
     * OK keeps a label of 1 to 16 characters and arms WRITE for the next tap.
     */
    public void show(boolean cancelable) {
        View view = screen.getActivity().getLayoutInflater().inflate(R.layout.dialog_add_id, null);
        final EditText labelInput = (EditText) view.findViewById(R.id.ET_IdLabel);
        final EditText identifierInput = (EditText) view.findViewById(R.id.ET_IdIdentifier);
        final EditText passwordInput = (EditText) view.findViewById(R.id.ET_IdPassword);
        new AlertDialog.Builder(screen.getActivity())
                .setTitle(R.string.add_id_title)
                .setView(view)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = labelInput.getText().toString();
                        if (text.length() == 0 || text.length() > 16) {
                            Toast.makeText(screen.getContext(), R.string.toast_ma_err4, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Kept until write() uses them; a second show() overwrites them.
                        label = text;
                        identifier = identifierInput.getText().toString();
                        password = passwordInput.getText().toString();
                        setEnabled(true);
                        screen.setStatus(CommonStatus.WRITE);
                        screen.showProgress(true, new StatusCallback(screen, CommonStatus.NONE));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Writes the ID into a free slot of the tapped card, the PIN first when the card asks for it.
     * A label the card already holds is refused.
     */
    public void write() throws EvicardException {
        if (!enabled) {
            return;
        }
        // The ID is taken from the session's tag, so both the label check and the registry insert
        // refer to the card just tapped.
        final String tagId = NfcUtils.bytesToHex(screen.getNfcSession().getTag().getId());
        if (screen.getTagRegistry().matches(tagId, label)) {
            Toast.makeText(screen.getContext(), R.string.toast_ma_err20, Toast.LENGTH_SHORT).show();
            // A duplicate label disarms the writer, so the entry has to start over with show().
            finish();
        } else if (!screen.evaluateBruteForce() || screen.getSecurity().isAuthenticated()) {
            // The PIN step is skipped when the brute-force evaluation is false or the security
            // manager already reports authentication.
            writeItem(tagId);
        } else {
            screen.dismissProgress();
            // While the PIN is asked for, the progress dialog is closed and the status becomes
            // AUTH.
            screen.setStatus(CommonStatus.AUTH);
            // tagId is captured, so the write after the PIN targets the card read at the tap;
            // cancelling the PIN sets the status back to WRITE, and the writer stays armed.
            screen.getSecurity().authenticate(screen.getActivity(), new SecurityManager.AuthCallback() {
                @Override
                public void onAuthenticated() {
                    writeItem(tagId);
                }
            }, null, new StatusCallback(screen, CommonStatus.WRITE));
        }
    }

    private void writeItem(String tagId) {
        try {
            // The card returns the slot it used, and the registry records that slot with the
            // label, so later duplicate checks see it.
            int slot = screen.getNfcSession().writeItem(Items.Kind.PASS, label, identifier, password);
            screen.getTagRegistry().insertLabel(tagId, label, slot);
            Toast.makeText(screen.getContext(), R.string.toast_item_written, Toast.LENGTH_SHORT).show();
        } catch (EvicardException e) {
            // On a card error nothing is recorded; the writer is still finished, so each arming
            // allows one attempt.
            Toast.makeText(screen.getContext(), R.string.toast_ma_err7, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    private void finish() {
        setEnabled(false);
        screen.setStatus(CommonStatus.NONE);
        screen.dismissProgress();
    }
}
