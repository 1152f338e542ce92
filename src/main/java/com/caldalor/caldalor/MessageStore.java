/*
 * Keeps every message in a single SQLite table in messages.db, each row holding both numbers, the
 * text, a type, a read state and a timestamp, all as text. A conversation is keyed by the other
 * party: the sender for received rows and the receiver for sent rows, and that is how
 * getConversation, getInbox and markRead pick rows. Order comes from the autoincrement _id, so
 * insertion order, not the timestamp text, decides what counts as oldest and newest.
 */
package com.caldalor.caldalor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// The app's store of sent ("1") and received ("0") messages.
public class MessageStore extends SQLiteOpenHelper {

    public MessageStore(Context context) {
        super(context, "messages.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, sender TEXT, receiver TEXT,"
                + " message TEXT, type TEXT, readState TEXT, timestamp TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertMessage(String sender, String receiver, String message, String type, String readState, String timestamp) {
        ContentValues values = new ContentValues();
        values.put("sender", sender);
        values.put("receiver", receiver);
        values.put("message", message);
        values.put("type", type);
        values.put("readState", readState);
        values.put("timestamp", timestamp);
        getWritableDatabase().insert("messages", null, values);
    }

    // Sets the state of the messages received from that number.
    public void markRead(String number, String state) {
        ContentValues values = new ContentValues();
        values.put("readState", state);
        // Only received rows change: markRead("+911111111111", "read") updates the messages from
        // that number and leaves messages sent to it as they are.
        getWritableDatabase().update("messages", values, "type = '0' AND sender = ?", new String[]{number});
    }

    // One number's conversation, oldest first: message, type, timestamp, readState.
    public Cursor getConversation(String number) {
        // The same number is bound twice, once for each side of the OR.
        return getReadableDatabase().rawQuery("SELECT message, type, timestamp, readState FROM messages"
                + " WHERE (type = '0' AND sender = ?) OR (type = '1' AND receiver = ?) ORDER BY _id", new String[]{number, number});
    }

    // The latest message of each conversation, newest first: number, message, type, readState.
    public Cursor getInbox() {
        // Relies on SQLite's rule that, with a single MAX(), bare columns take their values from
        // the row holding that maximum. Take rows 1 (from +911…, "Old"), 2 (sent to +912…, "Hi B")
        // and 3 (from +911…, "New"). They group as +911… with latest 3 and "New", then +912… with
        // latest 2, in that order. The fifth column, latest, serves only the ordering.
        return getReadableDatabase().rawQuery("SELECT party, message, type, readState, MAX(_id) AS latest FROM"
                + " (SELECT CASE type WHEN '0' THEN sender ELSE receiver END AS party, message, type, readState, _id FROM messages)"
                + " GROUP BY party ORDER BY latest DESC", null);
    }
}
