package com.bravano.vvportal.database.dao;

import android.content.ContentValues;

import com.bravano.vvportal.bean.User;
import com.bravano.vvportal.database.core.pool.DatabaseConnection;

/** The user table of the primary database; one user at a time is the logged-in one. */
public class UserDao {

    public static final String CREATE_TABLE = "CREATE TABLE user (id INTEGER PRIMARY KEY, login_type INTEGER, sex INTEGER,"
            + " birthday INTEGER, balance REAL, email TEXT, token TEXT, nick_name TEXT, phone TEXT, avatar_url TEXT,"
            + " signature TEXT, address TEXT, province_id INTEGER, city_id INTEGER, register_time INTEGER,"
            + " is_login INTEGER NOT NULL DEFAULT 0)";

    private static final UserDao instance = new UserDao();

    public static UserDao getInstance() {
        return instance;
    }

    /** Inserts the user, or updates it keeping its login state. */
    public void save(DatabaseConnection conn, User user) {
        ContentValues values = new ContentValues();
        values.put("id", user.id);
        values.put("login_type", user.loginType);
        values.put("sex", user.sex);
        values.put("birthday", user.birthday);
        values.put("balance", user.balance);
        values.put("email", user.email);
        values.put("token", user.token);
        values.put("nick_name", user.nickName);
        values.put("phone", user.phone);
        values.put("avatar_url", user.avatarUrl);
        values.put("signature", user.signature);
        values.put("address", user.address);
        values.put("province_id", user.provinceId);
        values.put("city_id", user.cityId);
        values.put("register_time", user.registerTime);
        // Update first, and insert only when no row has this id. is_login is not in values, so it
        // keeps its value, and a new user starts logged out by the column default.
        if (conn.db.update("user", values, "id = ?", new String[]{String.valueOf(user.id)}) == 0) {
            conn.db.insert("user", null, values);
        }
    }

    /** Makes that user the logged-in one. */
    public void updateLoginUser(DatabaseConnection conn, int userId) {
        // (id = ?) gives 1 for that user's row and 0 for all others, so at most one user is logged
        // in. An id with no row logs everyone out.
        conn.db.execSQL("UPDATE user SET is_login = (id = ?)", new Object[]{userId});
    }

    /** Logs out the logged-in user with that e-mail; the number of users logged out. */
    public int logout(DatabaseConnection conn, String email) {
        ContentValues values = new ContentValues();
        values.put("is_login", 0);
        // Only a logged-in row with that e-mail changes. The result is 0 when none matches.
        return conn.db.update("user", values, "email = ? AND is_login = 1", new String[]{email});
    }
}
