/*
 * Stores chat contacts in the contact table, one row per sender uid, receiver uid, label and slot
 * position, and answers lookups by label, by sender or by sender-receiver pair. Most methods
 * reopen the shared handle with ensureOpen, run one query or statement, and close the handle in
 * finally, so calls can come in any order but each pays for an open and a close. Errors are logged
 * and swallowed, so callers only see defaults: an empty list, -1, false or an empty string. A
 * contact starts as a pending row from insertContact, and updateContact later fills it in by
 * matching the sender and the random value.
 */
package com.lorrobex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lorrobex.contacts.ChatParticipant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ContactDatabase extends BaseDatabase {
    public ContactDatabase(final Context context) {
        super(context);
        // The base constructor closes its handle after creating the tables, so a new one is opened
        // here for the first call.
        this.database = this.openWritableDatabase();
    }

    /**
     * Builds one ChatParticipant per row from label, sender uid, receiver uid and pos, in cursor
     * order. If an error occurs partway, the rows read so far are returned.
     */
    public ArrayList<ChatParticipant> getAllContacts() {
        ArrayList<ChatParticipant> list = new ArrayList<ChatParticipant>();
        try {
            this.ensureOpen();
            final Cursor cursor = this.database.rawQuery("SELECT label, uid_sender, uid_receiver, pos, random1 FROM contact", new String[0]);
            while (cursor.moveToNext()) {
                list.add(new ChatParticipant(cursor.getString(cursor.getColumnIndex("label")), cursor.getString(cursor.getColumnIndex("uid_sender")), cursor.getString(cursor.getColumnIndex("uid_receiver")), cursor.getInt(cursor.getColumnIndex("pos"))));
            }
            cursor.close();
        }
        catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), "Exception", ex);
            Crashlytics.logException(ex);
        }
        finally {
            this.database.close();
        }
        return list;
    }

    /**
     * Removes every row carrying this label, and a label that is not in the table deletes nothing.
     */
    public void deleteContact(final String label) {
        try {
            this.ensureOpen();
            this.database.delete("contact", "label=?", new String[]{ label });
        }
        catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), "Exception", ex);
            Crashlytics.logException(ex);
        }
        finally {
            this.database.close();
        }
    }

    /**
     * Completes a pending contact. The row is found by sender uid and by random1, with the random
     * value passed as its decimal text, so 42 matches a row stored with 42. The receiver and
     * position are then written, complete becomes 1, and random1 is reset to 0, so a later call
     * with the same nonzero value finds no row.
     */
    public void updateContact(final String senderUid, final long random, final String receiverUid, final int position) {
        try {
            this.ensureOpen();
            final ContentValues values = new ContentValues();
            values.put("complete", 1);
            values.put("uid_receiver", receiverUid);
            values.put("pos", position);
            values.put("random1", 0);
            this.database.update("contact", values, "uid_sender=? AND random1=?", new String[]{ senderUid, Long.toString(random) });
        }
        catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), "Exception", ex);
            Crashlytics.logException(ex);
        }
        finally {
            this.database.close();
        }
    }

    /**
     * Renames every row holding oldLabel, so a label used by several rows is renamed in all of
     * them.
     */
    public void updateLabel(final String oldLabel, final String newLabel) {
        try {
            this.ensureOpen();
            final ContentValues values = new ContentValues();
            values.put("label", newLabel);
            this.database.update("contact", values, "label=?", new String[]{ oldLabel });
        }
        catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), "Exception", ex);
            Crashlytics.logException(ex);
        }
        finally {
            this.database.close();
        }
    }

    /**
     * Adds a pending contact whose receiver is the text pending and whose complete flag is 0,
     * until updateContact matches it by sender and random.
     */
    public void insertContact(final String senderUid, final String random, final String label, final int position) {
        try {
            this.ensureOpen();
            // Columns: uid_sender, uid_receiver, random1, label, complete, pos
            final SQLiteStatement statement = this.database.compileStatement("INSERT INTO contact VALUES (?, ?, ?, ?, ?, ?)");
            statement.clearBindings();
            // The statement names no columns, so bindings 1 to 6 must follow the column order of
            // the contact CREATE TABLE in DatabaseHelper, and adding a column there breaks this
            // insert.
            statement.bindString(1, senderUid);
            statement.bindString(2, "pending");
            statement.bindString(3, random);
            statement.bindString(4, label);
            statement.bindLong(5, 0L);
            statement.bindLong(6, position);
            statement.executeInsert();
        }
        catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), "Exception", ex);
            Crashlytics.logException(ex);
        }
        finally {
            this.database.close();
        }
    }

    /**
     * Returns the pos of the first row matching both uids, or -1 when no row matches or the query
     * fails.
     */
    public int getContactPosition(final String senderUid, final String receiverUid) {
        int position = -1;
        try {
            this.ensureOpen();
            final Cursor cursor = this.database.rawQuery("SELECT pos FROM contact WHERE uid_sender=? AND uid_receiver=? LIMIT 1", new String[]{ senderUid, receiverUid });
            cursor.moveToFirst();
            // The code checks getCount rather than the result of moveToFirst. With LIMIT 1 the
            // count is either 0 or 1.
            if (cursor.getCount() == 1) {
                position = cursor.getInt(0);
            }
            cursor.close();
        }
        catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e("ContactDB", ex.getMessage());
        }
        finally {
            this.database.close();
        }
        return position;
    }

    /**
     * contact declares no primary key or unique column, so replace meets no conflict and adds a
     * row. The row holds a real receiver, with complete 0 and random1 0.
     */
    public void replaceContact(final String receiverUid, final String senderUid, final String label, final int position) {
        try {
            this.ensureOpen();
            final ContentValues values = new ContentValues();
            values.put("uid_receiver", receiverUid);
            values.put("uid_sender", senderUid);
            values.put("random1", 0);
            values.put("label", label);
            values.put("complete", 0);
            values.put("pos", position);
            this.database.replace("contact", null, values);
        }
        catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), "Exception", ex);
            Crashlytics.logException(ex);
        }
        finally {
            this.database.close();
        }
    }

    /**
     * Only the row count is used, and it is true as soon as one row has this label.
     */
    public boolean hasLabel(final String label) {
        boolean found = false;
        try {
            this.ensureOpen();
            final Cursor cursor = this.database.rawQuery("SELECT * FROM contact WHERE label= ?", new String[]{ label });
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                found = true;
            }
            cursor.close();
        }
        catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), "Exception", ex);
            Crashlytics.logException(ex);
        }
        finally {
            this.database.close();
        }
        return found;
    }

    public void deleteContactsBySender(final String senderUid) {
        try {
            this.ensureOpen();
            this.database.delete("contact", "uid_sender=?", new String[]{ senderUid });
        }
        catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), "Exception", ex);
            Crashlytics.logException(ex);
        }
        finally {
            this.database.close();
        }
    }

    /**
     * Relies on -1 being the not-found value of getContactPosition, and opens and closes the
     * handle once.
     */
    public boolean hasContact(final String senderUid, final String receiverUid) {
        return this.getContactPosition(senderUid, receiverUid) != -1;
    }

    /**
     * Returns the sender uid of the first row with this label, or an empty string when no row
     * matches or the query fails.
     */
    public String getSenderByLabel(final String label) {
        String senderUid = "";
        try {
            this.ensureOpen();
            final Cursor cursor = this.database.rawQuery("SELECT uid_sender FROM contact WHERE label=? LIMIT 1", new String[]{ label });
            cursor.moveToFirst();
            if (cursor.getCount() == 1) {
                senderUid = cursor.getString(0);
            }
            cursor.close();
        }
        catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), "Exception", ex);
            Crashlytics.logException(ex);
        }
        finally {
            this.database.close();
        }
        return senderUid;
    }

    /**
     * Performs the same lookup as getSenderByLabel but returns the receiver uid. For a pending row
     * from insertContact, this gives the text pending.
     */
    public String getReceiverByLabel(final String label) {
        String receiverUid = "";
        try {
            this.ensureOpen();
            final Cursor cursor = this.database.rawQuery("SELECT uid_receiver FROM contact WHERE label=? LIMIT 1", new String[]{ label });
            cursor.moveToFirst();
            if (cursor.getCount() == 1) {
                receiverUid = cursor.getString(0);
            }
            cursor.close();
        }
        catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), "Exception", ex);
            Crashlytics.logException(ex);
        }
        finally {
            this.database.close();
        }
        return receiverUid;
    }

    /**
     * Lists the pos of each of the sender's rows. Both the return in try and the one in catch run
     * the finally close before handing back the list.
     */
    public ArrayList<Integer> getPositionsBySender(final String senderUid) {
        final ArrayList<Integer> list = new ArrayList<Integer>();
        try {
            this.ensureOpen();
            final Cursor cursor = this.database.rawQuery("SELECT pos FROM contact WHERE uid_sender=?", new String[] { senderUid });
            while (cursor.moveToNext()) {
                list.add(cursor.getInt(0));
            }
            cursor.close();
            return list;
        }
        catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e("ContactDB", ex.getMessage());
            return list;
        }
        finally {
            this.database.close();
        }
    }

    /**
     * Picks the slot for this sender's next contact from the positions already stored. The list is
     * read through getPositionsBySender, which closes the handle before this method reopens it.
     */
    public int findFirstFreePosition(final String senderUid) {
        int n = 0;
        final ArrayList<Integer> positionsBySender = this.getPositionsBySender(senderUid);
        try {
            this.ensureOpen();
            // A sender with no rows gets slot 0.
            if (positionsBySender.isEmpty()) {
                return n;
            }
            // Returns the lowest unused position, or one past the highest if there is no gap
            int i = 0;
            // For positions 0, 1, 3, i=0 and i=1 are found and 2 is not, so 2 is returned. For 0,
            // 1, 2, i reaches 2, which equals the maximum, so 3 is returned. For 1, 2, the value 0
            // is missing and is returned at once.
            while (i < positionsBySender.size()) {
                boolean found = false;
                final Iterator<Integer> iterator = positionsBySender.iterator();
                while (iterator.hasNext()) {
                    // iterator.next() is unboxed here, so Integer values are compared by number,
                    // not by identity.
                    if (iterator.next() == i) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return i;
                }
                // If every value from 0 to size-1 is present, the list holds exactly those
                // numbers, so i meets the maximum before the loop ends. The -1 below is therefore
                // reached only after an exception.
                if (i == Collections.max(positionsBySender)) {
                    return i + 1;
                }
                ++i;
            }
        }
        catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e("ContactDB", ex.getMessage());
        }
        finally {
            this.database.close();
        }
        return -1;
    }

    /**
     * Takes the count from the cursor size without reading any rows, and returns 0 when there are
     * none or the query fails.
     */
    public int countContactsBySender(final String senderUid) {
        int count = 0;
        try {
            this.ensureOpen();
            final Cursor cursor = this.database.rawQuery("SELECT pos FROM contact WHERE uid_sender=?", new String[] { senderUid });
            count = cursor.getCount();
            cursor.close();
        }
        catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e("ContactDB", ex.getMessage());
        }
        finally {
            this.database.close();
        }
        return count;
    }
}
