/*
 * Opens the SQLite file FullTokenDB and defines its five tables. createTables uses IF NOT EXISTS,
 * so it can run both from onCreate on a fresh file and from every BaseDatabase constructor without
 * harm. A version rise makes onUpgrade drop each table and create them again, so stored rows do
 * not survive an upgrade.
 */
package com.lorrobex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private String databaseName;

    public DatabaseHelper(final Context context, final SQLiteDatabase.CursorFactory cursorFactory, final int version) {
        // The file name is fixed here, while the version comes from the caller, which passes 2 in
        // BaseDatabase.
        super(context, "FullTokenDB", cursorFactory, version);
        this.databaseName = "FullTokenDB";
    }

    public void createTables(final SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS pkeys ( id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT NOT NULL, pkey BLOB, isSplit INTEGER, nb INTEGER);");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS labels ( id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT, pos INTEGER, pid TEXT, FOREIGN KEY (pid) REFERENCES pkeys(uid));");
        // Column order matters here, because ContactDatabase.insertContact binds six values by
        // position into this table with no column list.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS contact ( uid_sender TEXT NOT NULL, uid_receiver TEXT NOT NULL, random1 INTEGER, label TEXT NOT NULL, complete INTEGER, pos INTEGER);");
        // The autoincrement id gives a new key to every row written without one.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS history ( id INTEGER PRIMARY KEY AUTOINCREMENT, uid_sender TEXT NOT NULL, uid_receiver TEXT NOT NULL, date TEXT, timer INTEGER, msg BLOB, direction INTEGER); ");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS certificates ( id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT, uid TEXT, key TEXT );");
    }

    public void dropLabelsTable(final SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS labels");
    }

    public void dropPkeysTable(final SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS pkeys");
    }

    public void dropContactTable(final SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS contact");
    }

    /**
     * createTables never makes synchronisation, and IF EXISTS lets this drop pass on a file that
     * lacks it.
     */
    public void dropSynchronisationTable(final SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS synchronisation");
    }

    public void dropHistoryTable(final SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS history");
    }

    public void dropCertificatesTable(final SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS certificates");
    }

    @Override
    public void onCreate(final SQLiteDatabase sqLiteDatabase) {
        this.createTables(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
        this.dropLabelsTable(sqLiteDatabase);
        this.dropPkeysTable(sqLiteDatabase);
        this.dropContactTable(sqLiteDatabase);
        this.dropSynchronisationTable(sqLiteDatabase);
        this.dropHistoryTable(sqLiteDatabase);
        this.dropCertificatesTable(sqLiteDatabase);
        this.onCreate(sqLiteDatabase);
    }
}
