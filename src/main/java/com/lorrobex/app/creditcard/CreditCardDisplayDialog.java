/*
 * Takes the label as the title and the five card values given to create(), and formats the values
 * into the message of an AlertDialog with one button.
 */
package com.lorrobex.app.creditcard;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.freemindtronic.evicardnfc.R;
import com.lorrobex.app.BaseActivity;

/**
 * Shows a credit card read from the card.
 */
public class CreditCardDisplayDialog extends DialogFragment {

    private BaseActivity activity;
    private String label;
    private String[] fields;

    public static CreditCardDisplayDialog create(BaseActivity activity, String label, String identifier, String number, String expMonth, String expYear, String cvv) {
        CreditCardDisplayDialog dialog = new CreditCardDisplayDialog();
        dialog.activity = activity;
        dialog.label = label;
        // The order of this array is the order of the format arguments in the message string.
        dialog.fields = new String[] {identifier, number, expMonth, expYear, cvv};
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(activity)
                .setTitle(label)
                .setMessage(getString(R.string.credit_card_dialog_text, (Object[]) fields))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
