/*
 * Opens the event log's SQLite file and hands out two kinds of store that work on its writable
 * database. SQLiteOpenHelper runs onCreate the first time the file is opened at version 1. After
 * that, stateStore and batchStore each wrap that database in a new store object.
 */
package com.apptimize;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The event log's SQLite file: one row per event, with its sequence number, its JSON and whether it
 * was delivered. Each store it opens is one transaction.
 */
class EventDatabase extends SQLiteOpenHelper {
    static final String NAME = "sdk_events.db";

    EventDatabase(Context context) {
        super(context, NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Declaring seq as INTEGER PRIMARY KEY makes it the row id, so there is one row per
        // sequence number. A newly inserted event gets sent = 0 unless the insert sets it.
        db.execSQL("CREATE TABLE events (seq INTEGER PRIMARY KEY, json TEXT NOT NULL, sent INTEGER NOT NULL DEFAULT 0)");
    }

    /**
     * Only schema version 1 exists, so there is nothing to migrate, and this method does nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    StateStore stateStore() {
        // getWritableDatabase opens or creates the file on first use, which may run onCreate.
        // SQLiteOpenHelper keeps that database open, so every store shares it.
        return new StateStore(getWritableDatabase());
    }

    BatchStore batchStore() {
        return new BatchStore(getWritableDatabase());
    }
}
