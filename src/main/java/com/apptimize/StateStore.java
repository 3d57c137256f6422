/*
 * Opens a transaction in the constructor that spans every read until close. Callers must call
 * close, and must call markSuccessful first if the transaction should commit; otherwise
 * endTransaction rolls it back.
 */
package com.apptimize;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the event log's state in one transaction: its last event and the number of events not delivered.
 */
class StateStore {
    private final SQLiteDatabase db;

    StateStore(SQLiteDatabase db) {
        this.db = db;
        db.beginTransaction();
    }

    JSONObject readState() throws JSONException {
        Cursor cursor = db.rawQuery("SELECT json FROM events ORDER BY seq DESC LIMIT 1", null);
        try {
            // Null when the events table is empty. The row with the highest seq is parsed, and
            // malformed JSON in it throws JSONException.
            return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    int readEventCount() {
        // Counts the rows whose sent column is 0.
        return (int) DatabaseUtils.queryNumEntries(db, "events", "sent = 0");
    }

    void markSuccessful() {
        db.setTransactionSuccessful();
    }

    void close() {
        db.endTransaction();
    }
}
