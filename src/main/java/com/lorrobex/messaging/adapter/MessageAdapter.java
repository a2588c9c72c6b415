/*
 * Binds Message objects to rows of a list and inflates the wrapper_message layout only when no
 * recycled row is supplied. Each row shows the decrypted text once the message has been decrypted;
 * otherwise it shows the visible part of the stored encrypted string. The bubble side is chosen by
 * direction. Tapping a row opens a dialog with the message date. Its delete button removes the
 * matching history entry, looked up by sender, receiver and date, then asks the owning
 * MessageActivity to drop the message from the screen.
 */
package com.lorrobex.messaging.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freemindtronic.evicardnfc.R;
import com.lorrobex.database.HistoryDatabase;
import com.lorrobex.messaging.activity.MessageActivity;
import com.lorrobex.messaging.model.Message;

import java.util.List;

public class MessageAdapter extends ArrayAdapter<Message> {

    /**
     * Activity told to drop a message after the delete button has removed it from the history
     * database.
     */
    private MessageActivity activity;

    public MessageAdapter(Context context, List<Message> messages, MessageActivity activity) {
        super(context, R.layout.wrapper_message, messages);
        this.activity = activity;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Message message = getItem(position);
        // getItem can return null; in that case convertView is returned exactly as passed in.
        if(message != null) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.wrapper_message, parent, false);
            }
            TextView msgText = (TextView) convertView.findViewById(R.id.TV_Message);
            final LinearLayout wrapper = (LinearLayout) convertView.findViewById(R.id.messageWrapper);
            // The flag is true only after setDecryptedMessage has run. Until then the row shows
            // the second ';' field of the encrypted string, or the error text when there is none.
            if (message.isDecrypted())
                msgText.setText(message.getDecryptedMessage());
            else msgText.setText(message.getVisibleText());
            // Received messages get the left bubble with END gravity; sent ones get the right
            // bubble with START gravity.
            if (message.getDirection() == Message.Direction.RECEIVED) {
                msgText.setBackgroundResource(R.drawable.bubble_left_orrouille);
                wrapper.setGravity(Gravity.END);
            }
            else
            {
                msgText.setBackgroundResource(R.drawable.bubble_right_or);
                wrapper.setGravity(Gravity.START);
            }
            // A new listener is set on every bind and replaces the one from the row's previous
            // message, so a recycled row acts on the message it now shows.
            wrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
                    dialog.setTitle(getContext().getResources().getString(R.string.messaging_date_info_title));
                    dialog.setMessage(message.getDate());
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The history row is matched by sender, receiver and date, so the date
                            // string must equal the stored one. The database entry is removed
                            // first, then the in-memory list entry.
                            new HistoryDatabase(getContext()).deleteHistoryEntry(message.getSenderUid(), message.getReceiverUid(), message.getDate());
                            activity.removeMessage(message);
                            dialogInterface.dismiss();
                        }
                    });
                    dialog.show();
                }
            });
        }
        return convertView;
    }
}
