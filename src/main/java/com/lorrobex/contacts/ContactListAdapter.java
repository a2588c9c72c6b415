/*
 * Shows one single-line row per contact; ArrayAdapter takes the row text from
 * ChatParticipant.toString, which is the name.
 */
package com.lorrobex.contacts;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Shows the contacts by name.
 */
public class ContactListAdapter extends ArrayAdapter<ChatParticipant> {

    public ContactListAdapter(Context context, List<ChatParticipant> contacts) {
        super(context, android.R.layout.simple_list_item_1, contacts);
    }
}
