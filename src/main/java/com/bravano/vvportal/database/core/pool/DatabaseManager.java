/*
 * Shares one connection to a database file among its callers by counting opens: openConnection
 * opens the writable database on the first open, closeConnection closes the helper when the count
 * falls back to zero. Each open has to be paired with one close, usually in a finally block, or
 * the database stays open. The singleton is rebuilt once VVPApplication.app changes. The schema
 * statements run, in order, only when the database file is created; with the version fixed at 1,
 * onUpgrade has nothing to do.
 */
package com.bravano.vvportal.database.core.pool;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.DataRecorder;
import com.bravano.vvportal.database.dao.MessageDao;
import com.bravano.vvportal.database.dao.UserDao;
import com.bravano.vvportal.statistic.StatisticsReporter;

/**
 * Hands out the connection to the primary database. Opens are counted, so the database closes when
 * the last user closes its connection.
 */
public class DatabaseManager {

    /**
     * Run in this order only when the file is new; a table added here does not reach a file that
     * already exists, since the version stays 1.
     */
    private static final String[] SCHEMA = {
            UserDao.CREATE_TABLE,
            MessageDao.CREATE_TABLE,
            DataRecorder.CREATE_RECORD_TABLE,
            StatisticsReporter.CREATE_TABLE,
    };

    private static DatabaseManager instance;

    // A new application (as in each test run) gets a manager of its own.
    final VVPApplication owner = VVPApplication.app;
    private final SQLiteOpenHelper helper;
    private DatabaseConnection connection;
    private int openCount;

    public static synchronized DatabaseManager getInstance() {
        // Example: after a new application object replaces app, owner no longer matches and a
        // fresh manager with its own helper and zero count is made.
        if (instance == null || instance.owner != VVPApplication.app) {
            instance = new DatabaseManager("vvportal.db", SCHEMA);
        }
        return instance;
    }

    protected DatabaseManager(String name, final String[] schema) {
        // SQLiteOpenHelper opens lazily, so the file is first touched by getWritableDatabase in
        // openConnection.
        helper = new SQLiteOpenHelper(VVPApplication.app, name, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : schema) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Subclasses override this to wrap the database in their own connection type.
     */
    protected DatabaseConnection newConnection(SQLiteDatabase db) {
        return new DatabaseConnection(db);
    }

    public synchronized DatabaseConnection openConnection() {
        // Post-increment: only the call that raises the count from 0 to 1 opens the database;
        // later callers share the same connection object.
        if (openCount++ == 0) {
            connection = newConnection(helper.getWritableDatabase());
        }
        return connection;
    }

    public synchronized void closeConnection() {
        // A close at count 0 is ignored instead of going negative; e.g. a count of 2 drops to 1
        // and stays open, 1 drops to 0 and closes the helper and drops the connection.
        if (openCount > 0 && --openCount == 0) {
            helper.close();
            connection = null;
        }
    }
}
