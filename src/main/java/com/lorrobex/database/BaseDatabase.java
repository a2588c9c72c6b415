/*
 * Holds one SQLite handle from DatabaseHelper and shares it with subclasses. Subclasses reopen the
 * handle with ensureOpen at the start of each call and close it when the call ends. Construction
 * makes sure every table exists before any query runs.
 */
package com.lorrobex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class BaseDatabase {
    protected SQLiteDatabase database;
    protected DatabaseHelper helper;

    public BaseDatabase(final Context context) {
        // Version 2 is the value DatabaseHelper compares with the stored version when deciding
        // whether onUpgrade runs.
        this.helper = new DatabaseHelper(context, null, 2);
        this.database = this.getWritableDatabase();
        this.helper.createTables(this.database);
        this.database.close();
    }

    public SQLiteDatabase openWritableDatabase() {
        return this.helper.getWritableDatabase();
    }

    public void ensureOpen() {
        // A closed handle is replaced by a fresh one from the helper, and an open one is reused as
        // it is.
        if (!this.database.isOpen()) {
            this.database = this.openWritableDatabase();
        }
    }

    public SQLiteDatabase getWritableDatabase() {
        return this.helper.getWritableDatabase();
    }

    public DatabaseHelper getHelper() {
        return this.helper;
    }

    /**
     * Inserts one row on its own handle, as the other methods do; a failure is logged.
     */
    protected void insert(final String table, final ContentValues values) {
        try {
            this.ensureOpen();
            this.database.insert(table, null, values);
        }
        catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), "Exception", ex);
            Crashlytics.logException(ex);
        }
        finally {
            this.database.close();
        }
    }
}
