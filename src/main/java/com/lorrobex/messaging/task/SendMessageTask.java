/*
 * Runs one exchange with the message server on a separate thread through MessageServerClient,
 * built either to send a payload or to receive pending messages. doInBackground starts the client
 * thread, waits for it, and turns its status into an int code. onPostExecute uses that code to
 * store a sent message or parse received lines, then refreshes the adapter and notifies the
 * listener. Without an adapter it only broadcasts that messages changed.
 */
package com.lorrobex.messaging.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.freemindtronic.evicardnfc.R;
import com.lorrobex.messaging.MessageManager;
import com.lorrobex.messaging.MessageServerClient;
import com.lorrobex.messaging.adapter.MessageAdapter;
import com.lorrobex.messaging.model.Message;

import java.util.ArrayList;

public class SendMessageTask extends AsyncTask<Object, Void, Object> {

    private MessageAdapter adapter = null;
    private Context context;
    private String senderUid;
    private String receiverUid;
    private String date;
    private boolean isLocal;

    private MessageServerClient messenger;

    public interface SendListener
    {
        void onMessageSent();
    }

    private SendListener listener;

    public SendMessageTask(Context context, MessageAdapter adapter, String own, String buddy, String date, boolean isLocal){
        this.adapter = adapter;
        this.context = context;
        this.senderUid = own;
        this.receiverUid = buddy;
        this.date = date;
        this.isLocal = isLocal;
    }

    /**
     * For "a#b#msg%date#x" this returns "msg"; fewer than four '#' fields gives an empty string.
     */
    private String extractBody(String payload)
    {
        String[] entities = payload.split("#");
        if(entities.length < 4) return "";
        String messageAndDate = entities[2];
        String[] messageParts = messageAndDate.split("%");
        return messageParts[0];
    }

    /**
     * Same "sender$message%date#..." format as the fetch task. Each entry is stored through
     * MessageManager and also added to the adapter. The adapter copy keeps the whole
     * "message%date" entry as its encrypted text and this task's receiverUid as its receiver. The
     * local senderUid, taken from the line, shadows the field.
     */
    private ArrayList<String> saveMessages(String messages, String ownerUid)
    {
        String senderUid;
        try{
            String[] entities = messages.split("\\$");
            senderUid = entities[0];
            String[] messageEntries = entities[1].split("#");
            ArrayList<String> readMessages = new ArrayList<>();
            for(String messageEntry : messageEntries)
            {
                String[] messageComponents = messageEntry.split("%");
                String encodedMessage = messageComponents[0];
                String encodedDate = messageComponents[1];
                MessageManager.getInstance().addMessage(context, senderUid, ownerUid, encodedMessage, encodedDate, 1000, Message.Direction.RECEIVED);
                Message receivedMessage = new Message(senderUid, receiverUid, 1000, encodedDate, messageEntry, Message.Direction.RECEIVED);
                adapter.add(receivedMessage);
                readMessages.add(messageEntry);
            }
            return readMessages;
        }
        catch(Exception e){
            Log.e(getClass().getSimpleName(), "Exception", e);
            return new ArrayList<>();
        }
    }

    /**
     * Valid only after doInBackground has created messenger.
     */
    public int getResultCode(){return messenger.getResultCode();}
    public int getMessageCount(){
        // Each line holds every message of one sender, separated by '#'
        int count = 0;
        // For the lines "A$m1#m2" and "B$m3" the count is 3.
        for(String line : messenger.getResponseLines()) count += line.split("#").length;
        return count;
    }

    @Override
    protected Object doInBackground(Object... params) {

        // Expects a Boolean in params[0] and the payload string in params[1]; other types throw
        // ClassCastException.
        Boolean isReceive = (Boolean)params[0];
        String payload = (String)params[1];

        messenger = new MessageServerClient(isReceive, payload, context);
        Thread thread = new Thread(messenger);
        thread.start();
        try{
            // Blocks this background thread until the client thread ends, so messenger's status
            // and lines are complete when read.
            thread.join();
        }catch(InterruptedException e){
            return -2;
        }

        // A status of 1 gives 2 when the client was built with isReceive set, and 1 otherwise. Any
        // other status gives 0, and an interrupted wait gives -2.
        return messenger.getStatus() == 1? (messenger.isReceive()? 2:1) : 0;
    }

    @Override
    protected void onPostExecute(Object val)
    {
        // With no adapter the result code is ignored and only the broadcast is sent.
        if(adapter == null){
            Intent mIntent = new Intent();
            mIntent.setAction("com.freemindtronic.broadcast.messages");
            context.sendBroadcast(mIntent);
        }
        else if(val != null)
        {
            switch ((int)val)
            {
                case 2: //successfully sent
                    String body = extractBody(messenger.getPayload());
                    // Passes receiverUid before senderUid, the reverse of the Message built below,
                    // and uses the date given at construction.
                    MessageManager.getInstance().addMessage(context, receiverUid, senderUid, body, date, 1000, Message.Direction.SENT);
                    Message sentMessage = new Message(senderUid, receiverUid, 1000, date, body, Message.Direction.SENT);

                    adapter.add(sentMessage);
                    adapter.notifyDataSetChanged();
                    if(listener != null) listener.onMessageSent();
                    break;
                case 1: //succesfully received
                    // Each non-empty response line goes through saveMessages, with this task's
                    // sender as owner.
                    for(String msg : messenger.getResponseLines())
                        if(msg != null && !msg.equals("")) saveMessages(msg, senderUid);
                    adapter.notifyDataSetChanged();
                    if(listener != null) listener.onMessageSent();
                    break;
                // An interrupted wait only shows a toast; the list is not refreshed and the
                // listener is not called.
                case -2:
                    Toast.makeText(context, context.getResources().getString(R.string.async_task_interrupt), Toast.LENGTH_SHORT).show();
                    break;
                // Code 0 still refreshes the list and notifies the listener.
                default:
                    adapter.notifyDataSetChanged();
                    if(listener != null) listener.onMessageSent();
            }
        }
    }

    public void setListener(SendListener listener) {
        this.listener = listener;
    }
}
