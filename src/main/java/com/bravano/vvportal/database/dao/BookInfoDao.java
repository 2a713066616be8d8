package com.bravano.vvportal.database.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.bean.Book;
import com.bravano.vvportal.database.core.pool.DbSecondaryConnection;

/** The book table of the secondary database. */
public class BookInfoDao {

    public static final String CREATE_TABLE = "CREATE TABLE book (id INTEGER PRIMARY KEY, name TEXT, author TEXT,"
            + " cover TEXT, type INTEGER, version INTEGER)";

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
        conn.db.insertWithOnConflict("book", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
