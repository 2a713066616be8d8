package com.bravano.vvportal.network;

import com.bravano.vvportal.bean.User;
import com.bravano.vvportal.database.core.pool.DatabaseConnection;
import com.bravano.vvportal.database.dao.UserDao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends the app's requests, reads the server's answers and stores what they carry. */
public class ResponseParser {

    /** The answer itself when its code is 1 (success); a refusal throws. */
    private static JSONObject checked(JSONObject answer) throws JSONException {
        if (answer.optInt("code") != 1) {
            throw new JSONException("refused with code " + answer.optInt("code"));
        }
        return answer;
    }

    static User parseUser(JSONObject json) {
        return new User(json.optInt("id"), json.optInt("loginType"), json.optInt("sex"), json.optLong("birthday"),
                json.optDouble("balance", 0), json.optString("email"), json.optString("token"), json.optString("nickName"),
                json.optString("phone"), json.optString("avatarUrl"), json.optString("signature"), json.optString("address"),
                json.optInt("provinceId"), json.optInt("cityId"), json.optLong("registerTime"));
    }

    /** The id of the account with that name, 0 when there is none. */
    public static int parseCheckUserResult(DatabaseConnection db, String account) throws IOException, JSONException {
        JSONObject answer = ApiRequester.request("/index.php/user/checkUser", new JSONObject().put("account", account));
        return checked(answer).getInt("userId");
    }

    /** The verification code the server issued for the phone. */
    public static int parseRegisterResult(DatabaseConnection db, String phone) throws IOException, JSONException {
        JSONObject answer = ApiRequester.request("/index.php/user/register", new JSONObject().put("phone", phone));
        return checked(answer).getInt("checkCode");
    }

    /** The server's code: 1 when the password was changed. */
    public static int parseModifyPasswordResult(DatabaseConnection db, String json) throws IOException, JSONException {
        return ApiRequester.request("/index.php/user/modifyPassword", new JSONObject(json)).getInt("code");
    }

    /** The server's code: 1 when the password was reset. */
    public static int parseResetPasswordResult(DatabaseConnection db, String credentials) throws IOException, JSONException {
        return ApiRequester.request("/index.php/user/resetPassword", new JSONObject(credentials)).getInt("code");
    }

    /** {User or null, the answer's code}; a signed-in user is stored. */
    public static Object[] parseThirdLoginResponse(DatabaseConnection conn, HashMap<String, String> params, String response) throws JSONException {
        JSONObject answer = new JSONObject(response);
        JSONObject json = answer.optJSONObject("user");
        User user = json == null ? null : parseUser(json);
        int code = answer.getInt("code");
        if (user != null && code == 1) {
            UserDao.getInstance().save(conn, user);
        }
        return new Object[]{user, code};
    }

    /** Stores and returns the user the edit answer carries. */
    public static User parseEditInfoResult(DatabaseConnection conn, String response) throws JSONException {
        User user = parseUser(checked(new JSONObject(response)).getJSONObject("user"));
        UserDao.getInstance().save(conn, user);
        return user;
    }

    /** Logs out the logged-in user with that e-mail; 1 when done. */
    public static int parseLogoutResult(DatabaseConnection conn, String userEmail) throws JSONException, SQLException {
        if (UserDao.getInstance().logout(conn, userEmail) == 0) {
            throw new SQLException("no logged-in user " + userEmail);
        }
        return 1;
    }
}
