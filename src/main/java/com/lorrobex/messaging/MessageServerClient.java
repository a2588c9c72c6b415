/*
 * Runs one request to the messaging server over a plain TCP socket as a Runnable. It leaves the
 * outcome in volatile fields that another thread reads through the getters afterwards. run reads
 * the host and port from default preferences, sends rec or get, waits for SUCCESS and then sends
 * the payload. A get collects every line until the server closes the stream, while a rec reads one
 * numeric acknowledgement.
 */
package com.lorrobex.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

public class MessageServerClient implements Runnable {

    /**
     * Static, so all instances share them. Each run overwrites them from preferences.
     */
    private static String serverIp;
    private static int serverPort;

    Socket socket;
    BufferedReader reader;
    PrintWriter writer;

    private volatile boolean receive;
    private volatile String payload;
    /**
     * Stays 0 until a transaction completes. It becomes 1 on completion, or 2 when a rec is not
     * acknowledged with 0.
     */
    private volatile int status;
    /**
     * Outcome codes set by run: 1 means the rec was acknowledged, 2 the rec was refused, 3 the get
     * returned lines, 5 the get returned none, and 6 the handshake failed or an exception
     * occurred.
     */
    private volatile int resultCode;
    private volatile ArrayList<String> responseLines;
    private Context context;

    public MessageServerClient(boolean receive, String payload, Context context) {
        this.receive = receive;
        this.payload = payload;

        this.context = context;
        this.status = 0;
    }

    public int getResultCode() {
        return this.resultCode;
    }

    public int getStatus() {
        return this.status;
    }

    public boolean isReceive() {
        return this.receive;
    }

    public String getPayload() {
        return this.payload;
    }

    public ArrayList<String> getResponseLines() {
        return this.responseLines;
    }

    @Override
    public void run() {
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            serverIp = pref.getString("messaging_server_ip", "messaging.example");
            // The port is stored as a string. A non-numeric value throws NumberFormatException,
            // which is caught below as IllegalArgumentException and reported as resultCode 6.
            serverPort = Integer.parseInt(pref.getString("messaging_server_port", "7928"));
            socket = new Socket(serverIp, serverPort);
            // A read that blocks for more than 5 seconds throws SocketTimeoutException, an
            // IOException, which ends run with resultCode 6. Inside the get loop this leaves the
            // lines read so far in responseLines and status at 0.
            socket.setSoTimeout(5000);
            // The streams are local; closing the socket releases them
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);

            if(receive)
                writer.println("rec");
            else
                writer.println("get");

            //The server responds with SUCCESS if everything is ok
            String serverMessage = reader.readLine();
            if(serverMessage != null && serverMessage.equals("SUCCESS")) {
                writer.println(payload);
            } else {
                resultCode = 6;
                return;
            }

            if(!receive) {
                responseLines = new ArrayList<>();

                // readLine returns null only when the server closes its side, which ends the list.
                while (true) {
                    String s = reader.readLine();
                    if (s != null) {
                        responseLines.add(s);
                    } else
                        break;
                }

                status = 1;
                if(responseLines.size() == 0) {
                    resultCode = 5;
                } else {
                    resultCode = 3;
                }
            } else {
                //If this is a receiving transaction confirm it succeeded
                String result = reader.readLine();

                // A non-numeric reply also ends in resultCode 6, not 2.
                if(result != null && Integer.parseInt(result) == 0) {
                    resultCode = 1;
                    status = 1;
                } else {
                    resultCode = 2;
                    status = 2;
                }
            }

        } catch(IOException | IllegalArgumentException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            resultCode = 6;
        } finally {
            // A failure while closing is only logged and leaves resultCode as it was set.
            try {
                if(writer != null)
                    writer.close();
                if(reader != null)
                    reader.close();
                if(socket != null)
                    socket.close();
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Exception", e);
            }
        }
    }
}
