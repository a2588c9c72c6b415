/*
 * Pulls pending messages for one conversation from a relay server over a plain socket and stores
 * them through MessageManager, then starts a new task for the next conversation. The server
 * address and port are read from default shared preferences on each run. A fetch sends "get",
 * expects "SUCCESS", sends the participant's tag id, and reads lines until the server closes the
 * stream. Each task handles the conversation at its own index, so the tasks run one after another.
 */
package com.lorrobex.messaging.task;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrobex.contacts.ChatParticipant;
import com.lorrobex.messaging.MessageManager;
import com.lorrobex.messaging.fetch.FetchTypes;
import com.lorrobex.messaging.model.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class MessageFetchTask extends AsyncTask<Void, Void, Object> {

    private ArrayList<ChatParticipant> conversations;
    private Context context;
    private int index;
    /**
     * Replaced by a fresh list on each successful handshake.
     */
    private volatile ArrayList<String> fetchedLines;

    /**
     * Static, so all fetch tasks share the last address and port read.
     */
    private static String serverIp;
    private static int serverPort;

    /**
     * Kept as fields so onPostExecute can close them after the background step.
     */
    Socket socket;
    PrintWriter writer;
    BufferedReader reader;

    public MessageFetchTask(ArrayList<ChatParticipant> conversations, Context context)
    {
        this.conversations = conversations;
        this.context = context;
        this.index = 0;
    }

    public MessageFetchTask(ArrayList<ChatParticipant> conversations, Context context, int index)
    {
        this.conversations = conversations;
        this.context = context;
        this.index = index;
    }

    // line format: <sender uid>$entry#entry..., each entry being two %-separated parts
    private ArrayList<String> storeMessages(String messages, String ownerUid)
    {
        try{
            // For "A$m1%d1#m2%d2" the sender is A, and two messages are stored: m1 dated d1 and m2
            // dated d2. A malformed part throws inside the try, is logged and gives an empty list;
            // entries stored before the failure remain.
            String[] entities = messages.split("\\$");
            String senderUid = entities[0];
            String[] messageEntries = entities[1].split("#");
            MessageManager messageManager = MessageManager.getInstance();
            ArrayList<String> readMessages = new ArrayList<>();
            for(String messageEntry : messageEntries)
            {
                String[] messageComponents = messageEntry.split("%");
                String encodedMessage = messageComponents[0];
                String encodedDate = messageComponents[1];
                // Stored as received, from the line's sender to the owner, with a timer of 1000.
                messageManager.addMessage(context, senderUid, ownerUid, encodedMessage, encodedDate, 1000, Message.Direction.RECEIVED);
                readMessages.add(messageEntry);
            }
            return readMessages;
        }
        catch (Exception e){
            Log.e(getClass().getSimpleName(), "Exception", e);
        }
        return new ArrayList<>();
    }

    protected Object fetchMessages(Void... params)
    {
        // index must be below the list size; onPreExecute cancels the task otherwise.
        ChatParticipant participant = conversations.get(index);
        try {
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
            serverIp = shared.getString("messaging_server_ip", "relay.server.example");
            // A non-numeric port makes parseInt throw NumberFormatException, an
            // IllegalArgumentException, so it is reported as IOEXCEPTION.
            serverPort = Integer.parseInt(shared.getString("messaging_server_port", "7928"));
            socket = new Socket(serverIp, serverPort);
            // A read that waits more than 5 seconds throws SocketTimeoutException, which gives
            // TIMEOUT.
            socket.setSoTimeout(5000);

            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Auto-flush makes each println reach the server before the blocking readLine that
            // follows.
            writer = new PrintWriter(socket.getOutputStream(), true);
            writer.println("get");

            String input = reader.readLine();

            // Any reply other than SUCCESS, including a closed stream, is reported as IOEXCEPTION.
            if(input != null && input.equals("SUCCESS")) {
                writer.println(participant.getTagId());
                fetchedLines = new ArrayList<>();
                // The loop ends only when the server closes the stream. A silent server instead
                // hits the read timeout, which gives TIMEOUT even if lines were already read and
                // none of them is stored.
                while (true) {

                    input = reader.readLine();
                    if (input == null)
                        break;
                    fetchedLines.add(input);
                }

                if (fetchedLines.size() == 0)
                    return FetchTypes.FetchResult.NO_MESSAGE;

                for (String line : fetchedLines) {
                    if (line != null && !line.equals("")) {
                        storeMessages(line, participant.getTagId());
                    }
                }
            } else {
                return FetchTypes.FetchError.IOEXCEPTION;
            }
            // SUCCESS is returned even if every line fails to parse, because storeMessages catches
            // its own errors.
            return FetchTypes.FetchResult.SUCCESS;

        } catch (SocketTimeoutException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            return FetchTypes.FetchError.TIMEOUT;
        } catch (IOException | IllegalArgumentException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            return FetchTypes.FetchError.IOEXCEPTION;
        }
    }

    @Override
    protected Object doInBackground(Void... params) {
        return fetchMessages(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        if(result instanceof FetchTypes.FetchError)
        {
            FetchTypes.FetchError error = (FetchTypes.FetchError)result;
            switch (error)
            {
                default:
            }
        }
        else if(result instanceof FetchTypes.FetchResult)
        {
            FetchTypes.FetchResult fetchResult = (FetchTypes.FetchResult)result;
            switch (fetchResult)
            {
                case SUCCESS:
                    Intent mIntent = new Intent();
                    // Only SUCCESS broadcasts; other outcomes just close the connection.
                    mIntent.setAction("com.freemindtronic.broadcast.messages");
                    context.sendBroadcast(mIntent);
                    break;
                default:
            }
        }
        try {
            if (writer != null) writer.close();
            if (reader != null) reader.close();
            if (socket != null) socket.close();
        }
        catch(IOException e){
            Log.e(getClass().getSimpleName(), "Exception", e);
        }

        // Moves on to the next conversation after every outcome, success or error.
        if(index <= conversations.size())
        {
            index++;
            MessageFetchTask fetchTask = new MessageFetchTask(conversations, context, index);
            fetchTask.execute();
        }
    }

    @Override
    protected void onPreExecute()
    {
        // Cancelling here ends the chain, because a cancelled task does not reach onPostExecute,
        // which is what starts the next task.
        if(index >= conversations.size()) this.cancel(true);
    }
}
