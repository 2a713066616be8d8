/*
 * Adds up download bytes per book in a traffic table of the primary database, one row per book.
 * Each report first makes sure the book's row exists, then adds the new bytes to its count.
 */
package com.bravano.vvportal.statistic;

import com.bravano.vvportal.database.core.pool.DatabaseConnection;
import com.bravano.vvportal.database.core.pool.DatabaseManager;

/** Keeps each book's download traffic in the primary database. */
public class StatisticsReporter {

    public static final String CREATE_TABLE = "CREATE TABLE traffic (book_id INTEGER PRIMARY KEY, owner_id INTEGER,"
            + " bytes INTEGER NOT NULL DEFAULT 0)";

    /** Adds the bytes to the book's traffic record. */
    public static void reportTraffic(int bookId, int ownerId, int type, int itemId, long bytes, int appType) {
        DatabaseConnection conn = DatabaseManager.getInstance().openConnection();
        try {
            // INSERT OR IGNORE keeps the first owner_id and an existing row's bytes. A new row
            // starts at 0, so the update below always finds a row.
            conn.db.execSQL("INSERT OR IGNORE INTO traffic (book_id, owner_id) VALUES (?, ?)", new Object[]{bookId, ownerId});
            conn.db.execSQL("UPDATE traffic SET bytes = bytes + ? WHERE book_id = ?", new Object[]{bytes, bookId});
        } finally {
            DatabaseManager.getInstance().closeConnection();
        }
    }
}
