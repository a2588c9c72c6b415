/*
 * Prompts for a contact name in a dialog that cannot be cancelled, then hands the outcome to the
 * owning activity's onResult. The entered label is checked against the contact database. An empty
 * label sets NULL and a label already stored sets EXISTS; otherwise the status keeps its current
 * value, NONE on first use. The cancel button runs the listener supplied by the caller.
 */
package com.lorrobex.messaging.contact;

import android.content.DialogInterface;
import android.widget.EditText;

import com.freemindtronic.evicardnfc.R;
import com.lorrobex.database.ContactDatabase;
import com.lorrobex.messaging.base.BaseMessagingActivity;
import com.lorrobex.messaging.state.MessagingCodes;

public class ContactAddDialog {

    private BaseMessagingActivity contactManager;
    /**
     * Starts as NONE; the positive button overwrites it with NULL or EXISTS when a check fails.
     */
    private MessagingCodes.ContactAddResult status;
    private ContactDatabase database;

    public ContactAddDialog(BaseMessagingActivity contactManager, ContactDatabase database)
    {
        status = MessagingCodes.ContactAddResult.NONE;
        this.contactManager = contactManager;
        this.database = database;
    }

    public void show(final DialogInterface.OnClickListener cancelAction)
    {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(contactManager);
        final EditText input = new EditText(contactManager);
        builder.setView(input);
        builder.setTitle(contactManager.getResources().getString(R.string.contact_name));
        builder.setMessage(contactManager.getResources().getString(R.string.contact_choose_name));
        builder.setPositiveButton(contactManager.getResources().getString(R.string.contact_add_share_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String label = input.getText().toString();
                if(label.length() == 0) status = MessagingCodes.ContactAddResult.NULL;
                // This check runs after the empty test, so a label that is both empty and already
                // stored reports EXISTS.
                if(database.hasLabel(label)) status = MessagingCodes.ContactAddResult.EXISTS;
                contactManager.onResult(status, label);
            }
        });
        builder.setNegativeButton(contactManager.getResources().getString(R.string.cancel), cancelAction);
        // Not cancelable, so the dialog closes only through its two buttons.
        builder.setCancelable(false);
        builder.show();
    }
}
