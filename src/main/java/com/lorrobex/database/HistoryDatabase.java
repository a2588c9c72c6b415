/*
 * Keeps the message log in the history table, keyed by sender and receiver uids, and converts rows
 * to and from Message objects. Message text is stored as the bytes of getEncryptedMessage and read
 * back through new String, both using the platform default charset, so the two must stay paired.
 * Each method reopens the handle, runs one statement and closes it in finally, logging and
 * swallowing any error.
 */
package com.lorrobex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lorrobex.messaging.model.Message;

import java.util.ArrayList;

public class HistoryDatabase extends BaseDatabase {
    public HistoryDatabase(final Context context) {
        super(context);
        // The base constructor leaves its handle closed, so one is opened here for the first call.
        this.database = this.openWritableDatabase();
    }

    /**
     * Returns the messages for this sender and receiver in cursor order, or an empty list when
     * there are none or the query fails.
     */
    public ArrayList<Message> getHistory(final String senderUid, final String receiverUid) {
        final ArrayList<Message> list = new ArrayList<Message>();
        try {
            this.ensureOpen();
            final Cursor cursor = this.database.rawQuery("SELECT * FROM history WHERE uid_sender=? AND uid_receiver=?", new String[]{ senderUid, receiverUid });
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // The uids come from the arguments, not from the row, and direction is passed
                    // on as the stored integer.
                    list.add(new Message(senderUid, receiverUid, cursor.getInt(cursor.getColumnIndex("timer")), cursor.getString(cursor.getColumnIndex("date")), new String(cursor.getBlob(cursor.getColumnIndex("msg"))), cursor.getInt(cursor.getColumnIndex("direction"))));
                }
            }
            cursor.close();
        }
        catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e("HistoryDB", ex.getMessage());
        }
        finally {
            this.database.close();
        }
        return list;
    }

    public void insertHistory(final Message message) {
        this.insertHistoryRecord(message.getSenderUid(), message.getReceiverUid(), message.getTimer(), message.getDate(), message.getEncryptedMessage().getBytes(), message.getDirection());
    }

    public void deleteHistoryBySender(final String senderUid) {
        try {
            this.ensureOpen();
            this.database.delete("history", "uid_sender=?", new String[] { senderUid });
        }
        catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e("HistoryDB", ex.getMessage());
        }
        finally {
            this.database.close();
        }
    }

    public void insertHistoryRecord(final String senderUid, final String receiverUid, final int timer, final String date, final byte[] messageBytes, final Message.Direction direction) {
        try {
            this.ensureOpen();
            final ContentValues values = new ContentValues();
            values.put("uid_sender", senderUid);
            values.put("uid_receiver", receiverUid);
            values.put("timer", timer);
            values.put("msg", messageBytes);
            values.put("date", date);
            // RECEIVED is stored as 0 and every other direction as 1.
            values.put("direction", (direction == Message.Direction.RECEIVED) ? 0 : 1);
            // No id is supplied, so replace meets no conflict on the autoincrement key and each
            // call adds a new row.
            this.database.replace("history", null, values);
        }
        catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e("HistoryDB", ex.getMessage());
        }
        finally {
            this.database.close();
        }
    }

    /**
     * Removes only the entries whose date text exactly equals the given one for this pair. Several
     * entries sharing that date are all removed.
     */
    public void deleteHistoryEntry(final String senderUid, final String receiverUid, final String date) {
        try {
            this.ensureOpen();
            this.database.delete("history", "uid_sender=? AND uid_receiver=? AND date=?", new String[]{ senderUid, receiverUid, date });
        }
        catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e("HistoryDB", ex.getMessage());
        }
        finally {
            this.database.close();
        }
    }

    /**
     * Unlike deleteHistoryBySender, this keeps the sender's entries with other receivers.
     */
    public void deleteHistoryWithReceiver(final String senderUid, final String receiverUid) {
        try {
            this.ensureOpen();
            this.database.delete("history", "uid_sender=? AND uid_receiver=?", new String[]{ senderUid, receiverUid });
        }
        catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e("HistoryDB", ex.getMessage());
        }
        finally {
            this.database.close();
        }
    }
}
