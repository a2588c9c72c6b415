package com.lorrobex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class BaseDatabase {
    protected SQLiteDatabase database;
    protected DatabaseHelper helper;

    /**
     * Opening the helper runs onCreate or onUpgrade. createTables runs again anyway, then the
     * handle is closed, so subclasses must reopen it.
     */
    public BaseDatabase(final Context context) {
        this.helper = new DatabaseHelper(context, null, 2);
        this.database = this.getWritableDatabase();
        this.helper.createTables(this.database);
        this.database.close();
    }

    public SQLiteDatabase openWritableDatabase() {
        return this.helper.getWritableDatabase();
    }

    /**
     * Needed because every method closes the handle in finally.
     */
    public void ensureOpen() {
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
}
