/*
 * Saves messages into the primary database's message table, each tagged with a bind id given by
 * the caller. Rows are keyed by message id and inserted with replace, so saving the same message
 * again overwrites it, bind id included; the caller opens and closes the connection.
 */
package com.bravano.vvportal.database.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.bean.Message;
import com.bravano.vvportal.database.core.pool.DatabaseConnection;

/** The user's personal messages, in the primary database. */
public class MessageDao {

    public static final String CREATE_TABLE = "CREATE TABLE message (id INTEGER PRIMARY KEY, bind_id TEXT, title TEXT,"
            + " content TEXT, time INTEGER, is_read INTEGER)";

    private static final MessageDao instance = new MessageDao();

    public static MessageDao getInstance() {
        return instance;
    }

    public void save(DatabaseConnection conn, String bindId, Message message) {
        ContentValues values = new ContentValues();
        values.put("id", message.id);
        values.put("bind_id", bindId);
        values.put("title", message.title);
        values.put("content", message.content);
        values.put("time", message.time);
        // The boolean is stored as 1 or 0, the form SQLite keeps for flags.
        values.put("is_read", message.read ? 1 : 0);
        conn.db.insertWithOnConflict("message", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
