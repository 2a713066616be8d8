package com.bravano.vvportal.database;

import com.bravano.vvportal.bean.User;
import com.bravano.vvportal.database.core.pool.DatabaseConnection;
import com.bravano.vvportal.database.core.pool.DatabaseManager;
import com.bravano.vvportal.database.dao.UserDao;

/** Records the user's own data in the primary database, on a connection of its own. */
public class DataRecorder {

    public static void saveUser(User user) {
        DatabaseConnection conn = DatabaseManager.getInstance().openConnection();
        try {
            UserDao.getInstance().save(conn, user);
        } finally {
            DatabaseManager.getInstance().closeConnection();
        }
    }
}
