/*
 * Wraps one SQLite transaction on the events table. The constructor begins it, add and write
 * change rows, and count and readPending read the unsent rows in seq order. markSuccessful
 * followed by close commits; close without markSuccessful rolls every change back.
 */
package com.apptimize;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event log's stored events, in one transaction: new events go in, delivered batches are marked
 * (only the last event of all is kept once delivered, as the log's state).
 */
class BatchStore {
    private final SQLiteDatabase db;

    BatchStore(SQLiteDatabase db) {
        this.db = db;
        db.beginTransaction();
    }

    void add(JSONObject event) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("seq", EventJson.getSequence(event));
        values.put("json", event.toString());
        // CONFLICT_REPLACE means a row that breaks a unique constraint is replaced instead of
        // making the insert fail.
        db.insertWithOnConflict("events", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void write(List<JSONObject> delivered) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("sent", 1);
        for (JSONObject event : delivered) {
            db.update("events", values, "seq = ?", new String[] {String.valueOf(EventJson.getSequence(event))});
        }
        // Deletes the delivered rows except the row with the highest seq in the table, which stays
        // even once sent. With seqs 1 to 5 all sent, only 5 remains.
        db.delete("events", "sent = 1 AND seq < (SELECT MAX(seq) FROM events)", null);
    }

    int count() {
        return (int) DatabaseUtils.queryNumEntries(db, "events", "sent = 0");
    }

    List<JSONObject> readPending(int limit) throws JSONException {
        List<JSONObject> events = new ArrayList<>();
        // Oldest first by seq, at most limit rows; only unsent rows are read.
        Cursor cursor = db.query("events", new String[] {"json"}, "sent = 0", null, null, null, "seq", String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                events.add(new JSONObject(cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    void markSuccessful() {
        db.setTransactionSuccessful();
    }

    void close() {
        db.endTransaction();
    }
}
