/*
 * Maps each card's vault item labels to vault slots in the labels table, with the tag's hex id in
 * the pid column, and stores certificate rows. Reads open with ensureOpen and close in finally. On
 * failure they log, report to Crashlytics and return their defaults: -1 for a position, an empty
 * list for labels. matches is getPosition with -1 read as absent.
 */
package com.lorrobex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

/**
 * Labels of the vault items of each card (labels table: label, vault slot, tag uid) and the
 * communication certificates (certificates table).
 */
public class KeyStorage extends BaseDatabase {

    public KeyStorage(final Context context) {
        super(context);
        this.database = this.openWritableDatabase();
    }

    /**
     * True when this tag holds an item with this label.
     */
    public boolean matches(final String tagId, final String label) {
        return this.getPosition(tagId, label) != -1;
    }

    /**
     * The vault slot of the label on this tag; -1 when there is none or the query fails.
     */
    public int getPosition(final String tagId, final String label) {
        // -1 is the default because 0 is a valid slot.
        int position = -1;
        try {
            this.ensureOpen();
            // With two rows for the same label on one tag, the one SQLite returns first wins.
            final Cursor cursor = this.database.rawQuery("SELECT pos FROM labels WHERE pid=? AND label=? LIMIT 1", new String[]{ tagId, label });
            if (cursor.moveToFirst()) {
                position = cursor.getInt(0);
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
        return position;
    }

    public ArrayList<String> getLabels(final String tagId) {
        final ArrayList<String> labels = new ArrayList<String>();
        try {
            this.ensureOpen();
            // Labels come back sorted alphabetically; an unknown tag gives an empty list.
            final Cursor cursor = this.database.rawQuery("SELECT label FROM labels WHERE pid=? ORDER BY label", new String[]{ tagId });
            while (cursor.moveToNext()) {
                labels.add(cursor.getString(0));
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
        return labels;
    }

    /**
     * position is the vault slot that CardSession.writeItem returned, from 0 to 15.
     */
    public void insertLabel(final String tagId, final String label, final int position) {
        final ContentValues values = new ContentValues();
        values.put("label", label);
        values.put("pos", position);
        values.put("pid", tagId);
        this.insert("labels", values);
    }

    /**
     * A certificate row holds a label, a uid and a key, with no tie to the labels table.
     */
    public void insertCertificate(final String label, final String uid, final String key) {
        final ContentValues values = new ContentValues();
        values.put("label", label);
        values.put("uid", uid);
        values.put("key", key);
        this.insert("certificates", values);
    }
}
