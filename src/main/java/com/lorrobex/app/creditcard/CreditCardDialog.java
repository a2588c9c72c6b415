/*
 * Builds an AlertDialog with six text fields. On OK the label is checked, every value is copied
 * into the listener, the listener's status becomes WRITE_CC and its progress dialog is shown, so
 * the write to the card happens on the listener's next tap. Cancelling that progress dialog resets
 * the status to NONE.
 */
package com.lorrobex.app.creditcard;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.freemindtronic.evicardnfc.R;
import com.lorrobex.app.AppStatus.CommonStatus;
import com.lorrobex.app.BaseActivity;
import com.lorrobex.app.callbacks.StatusCallback;

/**
 * Asks for a credit card to add; OK hands the fields to the listener and arms WRITE_CC for the
 * next tap.
 */
public class CreditCardDialog extends DialogFragment {

    /**
     * Used to inflate the view, build the dialog and show toasts.
     */
    private BaseActivity activity;
    /**
     * Receives the entered values; it must be set through setListener() before OK is pressed.
     */
    private BaseActivity listener;

    public static CreditCardDialog newInstance(BaseActivity activity) {
        CreditCardDialog dialog = new CreditCardDialog();
        dialog.activity = activity;
        return dialog;
    }

    public void setListener(BaseActivity listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_credit_card, null);
        final EditText label = (EditText) view.findViewById(R.id.ET_CcLabel);
        final EditText identifier = (EditText) view.findViewById(R.id.ET_CcIdentifier);
        final EditText number = (EditText) view.findViewById(R.id.ET_CcNumber);
        final EditText expMonth = (EditText) view.findViewById(R.id.ET_CcExpMonth);
        final EditText expYear = (EditText) view.findViewById(R.id.ET_CcExpYear);
        final EditText cvv = (EditText) view.findViewById(R.id.ET_CcCvv);
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.add_credit_card_title)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = label.getText().toString();
                        // The label must have 1 to 16 characters: 16 passes, 17 shows an error;
                        // the dialog still closes and nothing is handed over.
                        if (text.length() == 0 || text.length() > 16) {
                            Toast.makeText(activity, R.string.toast_ma_err4, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        listener.setLabel(text);
                        // The other fields are passed on unchecked, even when empty.
                        listener.setIdentifier(identifier.getText().toString());
                        listener.setNumber(number.getText().toString());
                        listener.setExpMonth(expMonth.getText().toString());
                        listener.setExpYear(expYear.getText().toString());
                        listener.setCvv(cvv.getText().toString());
                        // The status is set before the progress dialog appears, so a tap during
                        // that dialog already finds WRITE_CC.
                        listener.setStatus(CommonStatus.WRITE_CC);
                        // Cancelling the progress dialog sets the status back to NONE, which
                        // disarms the write.
                        listener.showProgress(true, new StatusCallback(listener, CommonStatus.NONE));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
