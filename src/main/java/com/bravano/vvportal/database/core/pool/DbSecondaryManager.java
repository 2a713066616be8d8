/*
 * Reuses DatabaseManager's counted open and close for a second file that holds books and their
 * downloads, with its own schema and singleton. It overrides newConnection so the shared
 * connection is a DbSecondaryConnection, which is what lets openConnection cast its result.
 */
package com.bravano.vvportal.database.core.pool;

import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.dao.BookDao;
import com.bravano.vvportal.database.dao.BookInfoDao;

/** Hands out the counted connection to the secondary database: books and their downloads. */
public class DbSecondaryManager extends DatabaseManager {

    private static final String[] SCHEMA = {
            BookInfoDao.CREATE_TABLE,
            BookDao.CREATE_PDF_INFO,
            BookDao.CREATE_TASK,
            BookDao.CREATE_ITEM,
    };

    private static DbSecondaryManager instance;

    /**
     * This static method hides the parent's getInstance, so callers must name DbSecondaryManager
     * to get this manager; it is rebuilt on a new application just like the parent.
     */
    public static synchronized DbSecondaryManager getInstance() {
        if (instance == null || instance.owner != VVPApplication.app) {
            instance = new DbSecondaryManager();
        }
        return instance;
    }

    private DbSecondaryManager() {
        super("vvportal_books.db", SCHEMA);
    }

    @Override
    protected DatabaseConnection newConnection(SQLiteDatabase db) {
        return new DbSecondaryConnection(db);
    }

    @Override
    public DbSecondaryConnection openConnection() {
        // The cast holds because newConnection here always builds a DbSecondaryConnection; locking
        // comes from the synchronized method of the superclass.
        return (DbSecondaryConnection) super.openConnection();
    }
}
