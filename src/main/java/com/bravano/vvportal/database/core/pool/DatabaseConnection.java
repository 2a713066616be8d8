package com.bravano.vvportal.database.core.pool;

import android.database.sqlite.SQLiteDatabase;

/** An open connection to the primary database, which holds the user's own data. */
public class DatabaseConnection {

    /**
     * Shared by everyone holding an open. It is closed once the manager's last close runs.
     */
    public final SQLiteDatabase db;

    public DatabaseConnection(SQLiteDatabase db) {
        this.db = db;
    }
}
