package com.bravano.vvportal.database.core.pool;

import android.database.sqlite.SQLiteDatabase;

/** An open connection to the secondary database, which holds books and their downloads. */
public class DbSecondaryConnection extends DatabaseConnection {

    /**
     * A type of its own keeps secondary-database connections apart from primary ones in the DAO
     * signatures.
     */
    public DbSecondaryConnection(SQLiteDatabase db) {
        super(db);
    }
}
