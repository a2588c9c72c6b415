/*
 * Builds an AlertDialog with label and key fields. OK checks that both are filled, takes the
 * current card's ID as a hex string from the activity's stored tag, and saves label, ID and key
 * through the activity's tag registry. The activity must be set through newInstance() before the
 * dialog is shown, because the view, the builder and every toast use it.
 */
package com.lorrobex.app.certificate;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.freemindtronic.evicardnfc.R;
import com.lorrobex.app.BaseActivity;
import com.lorrobex.database.NfcUtils;
import com.lorrobex.exception.EvicardException;

/**
 * Stores a communication certificate (label and key) for the current card.
 */
public class CommCertDialog extends DialogFragment {

    private BaseActivity activity;

    public static CommCertDialog newInstance(BaseActivity activity) {
        CommCertDialog dialog = new CommCertDialog();
        dialog.activity = activity;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_comm_cert, null);
        final EditText label = (EditText) view.findViewById(R.id.ET_CertLabel);
        final EditText key = (EditText) view.findViewById(R.id.ET_CertKey);
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.add_comm_cert_title)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If either field is empty, an error is shown and nothing is saved; the
                        // dialog still closes, because an AlertDialog button dismisses it.
                        if (label.length() == 0 || key.length() == 0) {
                            Toast.makeText(activity, R.string.dialog_dal_errorEmpty, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            // The ID comes from the tag last stored on the activity's data device,
                            // not from a tap made while this dialog is open.
                            String uid = NfcUtils.bytesToHex(activity.getDataDevice().getTag().getId());
                            activity.getTagRegistry().insertCertificate(label.getText().toString(), uid, key.getText().toString());
                            Toast.makeText(activity, R.string.toast_cert_saved, Toast.LENGTH_SHORT).show();
                        } catch (EvicardException e) {
                            Log.e(getClass().getSimpleName(), "Exception", e);
                            Toast.makeText(activity, R.string.remote_error_parsing, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
