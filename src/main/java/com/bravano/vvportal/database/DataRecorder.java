/*
 * Writes the user's own data to the primary database through DatabaseManager: addRecord inserts
 * one visit row stamped with the current time, and saveUser has UserDao update or insert the user.
 * Each call opens the counted connection and closes it in finally, so a failing write still gives
 * back its count and the database closes once no other holder remains.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;

import com.bravano.vvportal.bean.User;
import com.bravano.vvportal.database.core.pool.DatabaseConnection;
import com.bravano.vvportal.database.core.pool.DatabaseManager;
import com.bravano.vvportal.database.dao.UserDao;

/** Records the user's own data in the primary database, on a connection of its own. */
public class DataRecorder {

    /**
     * Part of DatabaseManager's schema, so the table is created only with a new database file;
     * SQLite assigns the id.
     */
    public static final String CREATE_RECORD_TABLE = "CREATE TABLE record (id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " type_id INTEGER, book_id INTEGER, school_id INTEGER, page_id INTEGER, ip TEXT, page_url TEXT, extra TEXT,"
            + " time INTEGER)";

    /** Stores a visit record. */
    public static void addRecord(int typeId, int bookId, int schoolId, int pageId, String ip, String pageUrl, String extra) {
        ContentValues values = new ContentValues();
        values.put("type_id", typeId);
        values.put("book_id", bookId);
        values.put("school_id", schoolId);
        values.put("page_id", pageId);
        values.put("ip", ip);
        values.put("page_url", pageUrl);
        values.put("extra", extra);
        // Milliseconds since the epoch at the moment of the call.
        values.put("time", System.currentTimeMillis());
        DatabaseConnection conn = DatabaseManager.getInstance().openConnection();
        try {
            // SQLiteDatabase.insert reports a failed row by returning -1 rather than by throwing.
            conn.db.insert("record", null, values);
        } finally {
            DatabaseManager.getInstance().closeConnection();
        }
    }

    public static void saveUser(User user) {
        DatabaseConnection conn = DatabaseManager.getInstance().openConnection();
        try {
            UserDao.getInstance().save(conn, user);
        } finally {
            DatabaseManager.getInstance().closeConnection();
        }
    }
}
