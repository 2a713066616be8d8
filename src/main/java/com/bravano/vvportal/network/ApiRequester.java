package com.bravano.vvportal.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.database.core.pool.DatabaseConnection;
import com.bravano.vvportal.ui.UpdateTimeHelper;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends the app's requests to the API server of VVPApplication's settings. */
public class ApiRequester {

    /**
     * Each path starts with a slash, because url() joins it straight onto the server url.
     */
    static final String THIRD_LOGIN = "/index.php/user/thirdLogin";
    static final String EDIT_INFO = "/index.php/user/editInfo";

    // Requests run on the calling (executor) thread, and so do their handlers.
    private static final SyncHttpClient client = new SyncHttpClient();

    private static String url(String path) {
        return VVPApplication.app.secretKeys.apiServerUrl + path;
    }

    /** Posts the QQ login; false when it could not be sent. */
    public static boolean post(TextHttpResponseHandler handler, RequestParams params) {
        // Only this call checks connectivity first; the other requests here are sent without
        // checking.
        if (!isNetworkAvailable()) {
            return false;
        }
        // SyncHttpClient blocks until the handler has run, so when this returns true the answer
        // has already been handled.
        client.post(url(THIRD_LOGIN), params, handler);
        return true;
    }

    /** How many times a request is sent again after its first try. */
    public static final int MAX_RETRIES = 2;

    /** A timed-out request is worth sending again, up to MAX_RETRIES times. */
    public static boolean shouldRetry(Throwable error) {
        // Other failures, such as a refused connection or an unreadable answer, are not retried.
        return error instanceof SocketTimeoutException;
    }

    /** Sends one changed field of the signed-in user. */
    public static void editUserInfo(int type, Object data, TextHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        // Needs a signed-in user, since currentUser is read without a null check.
        params.put("userId", VVPApplication.app.currentUser.id);
        params.put("type", type);
        // The value is sent as its String.valueOf text; a null data becomes "null".
        params.put("value", String.valueOf(data));
        client.post(url(EDIT_INFO), params, handler);
    }

    /** The connected active network, null for none. */
    private static NetworkInfo connectedNetwork() {
        ConnectivityManager manager = (ConnectivityManager) VVPApplication.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    public static boolean isNetworkAvailable() {
        return connectedNetwork() != null;
    }

    /** Whether the server has new data of that type. */
    public static boolean needsUpdate(DatabaseConnection conn, int type) throws IOException, JSONException {
        // A missing update field reads as false.
        return request("/index.php/data/needsUpdate", new JSONObject().put("type", type)).optBoolean("update");
    }

    /** A project's data; its update time is kept. */
    public static void requestData(String appKey, int projectId, ApiCallback callback) {
        requestProjectData("/index.php/data/project", appKey, projectId, 0L, callback);
    }

    /** What changed in a project's data since updateTime; the new update time is kept. */
    public static void requestUpdatedData(String appKey, int projectId, long updateTime, ApiCallback callback) {
        requestProjectData("/index.php/data/updated", appKey, projectId, updateTime, callback);
    }

    private static void requestProjectData(String path, String appKey, int projectId, long updateTime, ApiCallback callback) {
        JSONObject answer;
        try {
            // Runs on the calling thread, and the callback is called on that same thread before
            // this returns.
            answer = request(path, new JSONObject().put("appKey", appKey).put("projectId", projectId).put("updateTime", updateTime));
        } catch (IOException | JSONException e) {
            callback.onFail();
            return;
        }
        // Any code but 1, a missing one included, is a failure and leaves the stored update time
        // unchanged.
        if (answer.optInt("code") != 1) {
            callback.onFail();
            return;
        }
        // Stored before onSuccess, so the callback already sees the new time; a missing updateTime
        // is stored as 0.
        UpdateTimeHelper.setUpdateTime(projectId, answer.optLong("updateTime"));
        callback.onSuccess(answer.toString());
    }

    /** Sends an activation code; the callback gets the server's answer, or a failure when there is none. */
    public static void activate(Object unused, String code, ApiCallback callback) {
        JSONObject answer;
        try {
            // The answer's code is not looked at here, so the callback gets refusals through
            // onSuccess too.
            answer = request("/index.php/user/activate", new JSONObject().put("code", code));
        } catch (IOException | JSONException e) {
            callback.onFail();
            return;
        }
        callback.onSuccess(answer.toString());
    }

    public static boolean isMobileNetwork() {
        NetworkInfo info = connectedNetwork();
        // False when there is no connected network.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** Whether downloads are held back: on a mobile network, unless the user allowed mobile downloads. */
    public static boolean isMobileLimited(boolean forDownload) {
        // The setting defaults to false, so a mobile network holds downloads back until the user
        // allows them.
        return isMobileNetwork() && !VVPApplication.app.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("mobile_download", false);
    }

    /** Posts the params form-encoded and returns the server's JSON answer. */
    public static JSONObject request(String path, JSONObject params) throws IOException, JSONException {
        // Builds key=value pairs joined by '&'. getString turns each value into text, e.g. {type:
        // 3} gives type=3.
        StringBuilder form = new StringBuilder();
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // The '&' goes only between pairs, so an empty params object sends an empty body.
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8"))
                    .append('=').append(URLEncoder.encode(params.getString(key), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
        try {
            // 30 s each to connect and to read. A timeout throws SocketTimeoutException, which
            // shouldRetry accepts.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body has to be written before getInputStream, which sends the request.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // An HTTP error status makes getInputStream throw IOException, so callers see it as a
            // failure rather than as an answer.
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    body.write(buffer, 0, len);
                }
            }
            // A body that is not a JSON object throws JSONException.
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            // The connection is freed whether the request succeeded or threw.
            conn.disconnect();
        }
    }
}
