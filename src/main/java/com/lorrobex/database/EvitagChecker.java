/*
 * Looks up and records paired cards in the pkeys table, keyed by tag uid in upper-case hex. Each
 * query opens with ensureOpen and closes in finally, so the close also runs when the query fails.
 * Failures are logged and sent to Crashlytics, and the method returns its default (0 or null)
 * instead of throwing. CardSession uses findTag to get the pairing key it presents to unlock a
 * paired card.
 */
package com.lorrobex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.nio.charset.StandardCharsets;

/**
 * The paired cards (pkeys table): tag uid as upper-case hex and the card's pairing key.
 */
public class EvitagChecker extends BaseDatabase {

    public EvitagChecker(final Context context) {
        super(context);
        this.database = this.openWritableDatabase();
    }

    public int getTagCount() {
        int count = 0;
        try {
            this.ensureOpen();
            // The count is the cursor's row count; an empty table gives 0.
            final Cursor cursor = this.database.rawQuery("SELECT uid FROM pkeys", new String[0]);
            count = cursor.getCount();
            cursor.close();
        }
        catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), "Exception", ex);
            Crashlytics.logException(ex);
        }
        finally {
            this.database.close();
        }
        return count;
    }

    public boolean containsTag(final String uid) {
        return this.findTag(uid) != null;
    }

    /**
     * Same result as containsTag.
     */
    public boolean isKnownTag(final String uid) {
        return this.containsTag(uid);
    }

    /**
     * Returns null when the tag is not paired or the query fails.
     */
    public TagRecord findTag(final String uid) {
        TagRecord record = null;
        try {
            this.ensureOpen();
            // Only the first row is used if a uid appears more than once.
            final Cursor cursor = this.database.rawQuery("SELECT pkey, isSplit FROM pkeys WHERE uid=? LIMIT 1", new String[]{ uid });
            if (cursor.moveToFirst()) {
                // The key is stored as UTF-8 bytes by insertTag and decoded with the same charset.
                // Status is the isSplit column.
                record = new TagRecord(new String(cursor.getBlob(0), StandardCharsets.UTF_8), cursor.getInt(1));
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
        return record;
    }

    /**
     * New rows start with isSplit and nb at 0. The uid must be in the bytesToHex form for findTag
     * to match it.
     */
    public void insertTag(final String uid, final String pairingKey) {
        final ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("pkey", pairingKey.getBytes(StandardCharsets.UTF_8));
        values.put("isSplit", 0);
        values.put("nb", 0);
        this.insert("pkeys", values);
    }

    /**
     * Holds the pairing key and the row's isSplit value.
     */
    public static class TagRecord {
        private final String key;
        private final int status;

        TagRecord(final String key, final int status) {
            this.key = key;
            this.status = status;
        }

        public String getKey() {
            return key;
        }

        public int getStatus() {
            return status;
        }
    }
}
