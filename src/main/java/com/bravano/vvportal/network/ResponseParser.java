package com.bravano.vvportal.network;

import com.bravano.vvportal.bean.ActivateInfo;
import com.bravano.vvportal.bean.Book;
import com.bravano.vvportal.bean.Message;
import com.bravano.vvportal.bean.User;
import com.bravano.vvportal.database.core.pool.DatabaseConnection;
import com.bravano.vvportal.database.core.pool.DbSecondaryConnection;
import com.bravano.vvportal.database.dao.BookInfoDao;
import com.bravano.vvportal.database.dao.MessageDao;
import com.bravano.vvportal.database.dao.UserDao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Sends the app's requests, reads the server's answers and stores what they carry. */
public class ResponseParser {

    /** The answer itself when its code is 1 (success); a refusal throws. */
    private static JSONObject checked(JSONObject answer) throws JSONException {
        // A missing code reads as 0, so it counts as a refusal.
        if (answer.optInt("code") != 1) {
            // A refusal reaches callers through the same JSONException as a malformed answer.
            throw new JSONException("refused with code " + answer.optInt("code"));
        }
        return answer;
    }

    static User parseUser(JSONObject json) {
        // No field is required: missing ones become 0, 0.0 or an empty string.
        return new User(json.optInt("id"), json.optInt("loginType"), json.optInt("sex"), json.optLong("birthday"),
                json.optDouble("balance", 0), json.optString("email"), json.optString("token"), json.optString("nickName"),
                json.optString("phone"), json.optString("avatarUrl"), json.optString("signature"), json.optString("address"),
                json.optInt("provinceId"), json.optInt("cityId"), json.optLong("registerTime"));
    }

    /** The id of the account with that name, 0 when there is none. */
    public static int parseCheckUserResult(DatabaseConnection db, String account) throws IOException, JSONException {
        JSONObject answer = ApiRequester.request("/index.php/user/checkUser", new JSONObject().put("account", account));
        // A successful answer without a userId throws JSONException.
        return checked(answer).getInt("userId");
    }

    /** The verification code the server issued for the phone. */
    public static int parseRegisterResult(DatabaseConnection db, String phone) throws IOException, JSONException {
        JSONObject answer = ApiRequester.request("/index.php/user/register", new JSONObject().put("phone", phone));
        // A successful answer without a checkCode throws JSONException.
        return checked(answer).getInt("checkCode");
    }

    /** The server's code: 1 when the password was changed. */
    public static int parseModifyPasswordResult(DatabaseConnection db, String json) throws IOException, JSONException {
        // The json text is sent with its fields as form values. The code is returned unchecked, so
        // the caller compares it with 1; a missing code throws.
        return ApiRequester.request("/index.php/user/modifyPassword", new JSONObject(json)).getInt("code");
    }

    /** The server's code: 1 when the password was reset. */
    public static int parseResetPasswordResult(DatabaseConnection db, String credentials) throws IOException, JSONException {
        // credentials must be the text of a JSON object; its fields are sent as form values.
        return ApiRequester.request("/index.php/user/resetPassword", new JSONObject(credentials)).getInt("code");
    }

    /** {User or null, the answer's code}; a signed-in user is stored. */
    public static Object[] parseThirdLoginResponse(DatabaseConnection conn, HashMap<String, String> params, String response) throws JSONException {
        // The user is parsed even from a refusal, but it is stored only when the code is 1.
        JSONObject answer = new JSONObject(response);
        JSONObject json = answer.optJSONObject("user");
        User user = json == null ? null : parseUser(json);
        // A missing code throws JSONException.
        int code = answer.getInt("code");
        if (user != null && code == 1) {
            UserDao.getInstance().save(conn, user);
        }
        return new Object[]{user, code};
    }

    /** Stores and returns the user the edit answer carries. */
    public static User parseEditInfoResult(DatabaseConnection conn, String response) throws JSONException {
        // A refusal throws before anything is stored.
        User user = parseUser(checked(new JSONObject(response)).getJSONObject("user"));
        UserDao.getInstance().save(conn, user);
        return user;
    }

    /** Logs out the logged-in user with that e-mail; 1 when done. */
    public static int parseLogoutResult(DatabaseConnection conn, String userEmail) throws JSONException, SQLException {
        // A result of 0 from logout is treated as there being no such logged-in user.
        if (UserDao.getInstance().logout(conn, userEmail) == 0) {
            throw new SQLException("no logged-in user " + userEmail);
        }
        return 1;
    }

    /** The keywords that contain the word. */
    public static ArrayList<String> parseKeywords(DatabaseConnection conn, String keyword) throws IOException, JSONException {
        JSONArray array = checked(ApiRequester.request("/index.php/search/keywords", new JSONObject().put("keyword", keyword)))
                .getJSONArray("keywords");
        ArrayList<String> keywords = new ArrayList<>();
        // An empty keywords array gives an empty list.
        for (int i = 0; i < array.length(); i++) {
            keywords.add(array.getString(i));
        }
        return keywords;
    }

    /** The books found, also stored in the book table. */
    public static ArrayList<Book> parseSearchResults(DatabaseConnection db1, DbSecondaryConnection db2, String query) throws IOException, JSONException {
        JSONArray array = checked(ApiRequester.request("/index.php/search/books", new JSONObject().put("query", query)))
                .getJSONArray("books");
        ArrayList<Book> books = new ArrayList<>();
        // Each book is saved as soon as it is read. If a later entry lacks its id and throws, the
        // books before it stay stored.
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            Book book = new Book(json.getInt("id"), json.optString("name"), json.optString("author"), json.optString("cover"),
                    json.optInt("type"), json.optInt("version"));
            BookInfoDao.getInstance().save(db2, book);
            books.add(book);
        }
        return books;
    }

    /** Fetches and stores the user; 1 on success, else the server's code. */
    public static int parsePersonalResponse(DatabaseConnection db, String appKey, int userId) throws IOException, JSONException {
        JSONObject answer = ApiRequester.request("/index.php/user/info", new JSONObject().put("appKey", appKey).put("userId", userId));
        // Only a code of 1 stores the user; a success without a user object throws JSONException.
        if (answer.optInt("code") == 1) {
            // The user goes over as text and is parsed again, the same way parsePersonalData
            // parses any stored user.
            parsePersonalData(db, answer.getJSONObject("user").toString());
        }
        return answer.optInt("code");
    }

    /** Stores the user data, in the form the server sends a user. */
    public static void parsePersonalData(DatabaseConnection db, String json) throws JSONException {
        // Goes through parseUser, so missing fields are stored as 0 or an empty string.
        UserDao.getInstance().save(db, parseUser(new JSONObject(json)));
    }

    /** 1 when the user is bound to the project, else the server's code. */
    public static int parseServiceResponse(DatabaseConnection conn, String bindId, int projectId) throws IOException, JSONException {
        // A missing code reads as 0.
        return ApiRequester.request("/index.php/user/service", new JSONObject().put("bindId", bindId).put("projectId", projectId))
                .optInt("code");
    }

    /** Stores the user's personal messages: unread only with filterNew, step of them from the from-th. */
    public static void parsePersonalMessages(DatabaseConnection db1, DbSecondaryConnection db2, String bindId, boolean filterNew, int from, int step) throws IOException, JSONException {
        // Messages are saved one at a time; if a save throws, the ones before it stay stored.
        for (Message message : requestMessages("/index.php/message/personal", bindId, filterNew, from, step)) {
            MessageDao.getInstance().save(db1, bindId, message);
        }
    }

    /** The group messages: unread only with filterNew, step of them from the from-th. */
    public static ArrayList<Message> parseMessages(DatabaseConnection db1, DbSecondaryConnection db2, String bindId, boolean filterNew, int from, int step) throws IOException, JSONException {
        return requestMessages("/index.php/message/group", bindId, filterNew, from, step);
    }

    private static ArrayList<Message> requestMessages(String path, String bindId, boolean filterNew, int from, int step) throws IOException, JSONException {
        // filterNew is sent as the text "true" or "false", because request turns every value into
        // a string.
        JSONArray array = checked(ApiRequester.request(path, new JSONObject().put("bindId", bindId).put("filterNew", filterNew)
                .put("from", from).put("step", step))).getJSONArray("messages");
        ArrayList<Message> messages = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // A message without an id throws JSONException, and then no list is returned at all.
            messages.add(new Message(json.getInt("id"), json.optString("title"), json.optString("content"), json.optLong("time"),
                    json.optBoolean("read")));
        }
        return messages;
    }

    /** Reads the activation answer: 1 on success, else the server's code. */
    public static int parseActivateResponse(DatabaseConnection db, String response, ActivateInfo info, boolean notify, Object extra, Object extra2) throws JSONException {
        // Only the code is read; a missing code throws JSONException.
        return new JSONObject(response).getInt("code");
    }
}
