/*
 * Keeps books in the book table of the secondary database and reads back what is needed to open
 * one: save writes a book keyed by its id, and getBook returns its version and type. The caller
 * opens and closes the connection.
 */
package com.bravano.vvportal.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.bean.Book;
import com.bravano.vvportal.database.core.pool.DatabaseConnection;
import com.bravano.vvportal.database.core.pool.DbSecondaryConnection;
import com.bravano.vvportal.entity.BookData;

/** The book table of the secondary database. */
public class BookInfoDao {

    /**
     * save never writes mobile_allowed, so a row it creates gets 0;
     * BookDao.isMobileDownloadAllowed reads this column.
     */
    public static final String CREATE_TABLE = "CREATE TABLE book (id INTEGER PRIMARY KEY, name TEXT, author TEXT,"
            + " cover TEXT, type INTEGER, version INTEGER, mobile_allowed INTEGER NOT NULL DEFAULT 0)";

    private static final BookInfoDao instance = new BookInfoDao();

    public static BookInfoDao getInstance() {
        return instance;
    }

    public void save(DbSecondaryConnection conn, Book book) {
        ContentValues values = new ContentValues();
        values.put("id", book.id);
        values.put("name", book.name);
        values.put("author", book.author);
        values.put("cover", book.cover);
        values.put("type", book.type);
        values.put("version", book.version);
        // SQLite's REPLACE deletes the old row and inserts a new one, so saving a known book again
        // resets mobile_allowed to its default 0.
        conn.db.insertWithOnConflict("book", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The book's data version and type; null for a book the table lacks. */
    public BookData getBook(DatabaseConnection db, DbSecondaryConnection dbh2, int bookId) {
        // Reads the secondary connection only; BookData receives version first, then type, and the
        // cursor is closed by try-with-resources.
        try (Cursor cursor = dbh2.db.rawQuery("SELECT version, type FROM book WHERE id = ?", new String[]{String.valueOf(bookId)})) {
            return cursor.moveToFirst() ? new BookData(cursor.getInt(0), cursor.getInt(1)) : null;
        }
    }
}
