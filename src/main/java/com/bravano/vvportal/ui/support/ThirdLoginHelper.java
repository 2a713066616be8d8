/*
 * Drives a Tencent third-party login through a chain of executor tasks and reports each outcome as
 * a local broadcast. loginWithTencent asks the Tencent SDK for the user's profile. The profile
 * JSON is turned into a login request carrying avatar, province and gender, which is posted with
 * retries. The server's answer is then parsed against the local database. Depending on the parsed
 * check code, the chain ends with a kick_member broadcast, with a pending user stored for the
 * bind_pn step, or with the user saved as the current login. Shared state lives on
 * VVPApplication.app: currentUser after a login, and pendingUser and pendingAvatar for the bind
 * step.
 */
package com.bravano.vvportal.ui.support;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.Tourism.aNKsMR4.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.bean.User;
import com.bravano.vvportal.database.DataRecorder;
import com.bravano.vvportal.database.core.pool.DatabaseConnection;
import com.bravano.vvportal.database.core.pool.DatabaseManager;
import com.bravano.vvportal.database.dao.UserDao;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.network.ApiRequester;
import com.bravano.vvportal.network.RequestBuilder;
import com.bravano.vvportal.network.ResponseParser;
import com.bravano.vvportal.util.BroadcastHelper;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class ThirdLoginHelper {

    // --- Static helper methods ---

    public static void broadcastThirdLoginEnabled() {
        Intent intent = new Intent("third_login_set_btn_true");
        BroadcastHelper.sendLocalBroadcast(intent);
    }

    /**
     * Uses the caller's connection and does not close it. The user is stored through UserDao and
     * DataRecorder before becoming the app's current user.
     */
    public static void saveThirdLoginUser(DatabaseConnection conn, User user) {
        UserDao.getInstance().updateLoginUser(conn, user.id);
        DataRecorder.saveUser(user);
        VVPApplication.app.currentUser = user;
        VVPApplication.app.updateUser(user);
    }

    // --- Helper methods that wrap asynchronous HTTP or DB work in executor tasks ---

    public static void loginWithTencent(final Tencent tencent) {
        VVPApplication.app.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Catches only exceptions thrown while starting the SDK request. Later
                    // failures are reported by the listener and by the tasks that follow.
                    requestTencentUserInfo(tencent);
                } catch (Exception e) {
                    broadcastThirdLoginFail();
                    ErrorLogger.log(e);
                }
            }
        });
    }

    public static void broadcastThirdLoginSuccess() {
        Intent intent = new Intent("third_login_success");
        BroadcastHelper.sendLocalBroadcast(intent);
    }

    private static void fetchTencentUserInfo(final Object response, final Tencent tencent) {
        VVPApplication.app.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays 1 when the province is empty or is not found in R.array.province.
                int provinceId = 1;
                try {
                    String accessToken = tencent.getAccessToken();
                    // A response that is not a JSONObject throws here and ends in the failure
                    // broadcast.
                    String nickName = ((JSONObject) response).optString("nickname");
                    String avatarUrl = ((JSONObject) response).optString("figureurl_qq_2");
                    String province = ((JSONObject) response).optString("province");
                    int sexCode = genderToSexCode(((JSONObject) response).optString("gender"));

                    Bitmap avatar = null;
                    if (!TextUtils.isEmpty(avatarUrl)) {
                        // A failed download leaves avatar null, and the login still goes ahead
                        // without it.
                        avatar = downloadBitmap(avatarUrl);
                    }
                    if (!TextUtils.isEmpty(province)) {
                        String[] provinces = VVPApplication.app.getResources().getStringArray(R.array.province);
                        // Maps the province name to its 1-based position. For example, a match on
                        // the third entry (index 2) gives provinceId 3.
                        for (int i = 0; i < provinces.length; i++) {
                            if (province.equals(provinces[i])) {
                                provinceId = i + 1;
                                break;
                            }
                        }
                    }

                    // These copies are needed because provinceId and avatar are reassigned above.
                    // They are therefore not effectively final and cannot be used inside the
                    // anonymous handler.
                    final int finalProvinceId = provinceId;
                    final Bitmap finalAvatar = avatar;
                    // Login type 3 is also passed to handleLoginResult below. result[0] is the
                    // RequestParams to post; result[1] is the map that is later handed to the
                    // parser.
                    Object[] result = RequestBuilder.buildThirdLoginRequest(accessToken, 3, provinceId, sexCode, nickName, avatar, null, null, "");
                    final RequestParams handle = (RequestParams) result[0];
                    final HashMap<String, String> params = (HashMap<String, String>) result[1];

                    boolean success = ApiRequester.post(new TextHttpResponseHandler() {
                        // The counter lives on this handler instance, and the handler re-posts
                        // itself, so the count carries over from one attempt to the next.
                        private int retries;

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                            handleLoginResult(params, responseBody, accessToken, 3, finalProvinceId, sexCode, nickName, finalAvatar);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                            // retries++ compares before it increments. With MAX_RETRIES of N, the
                            // check passes for counts 0 through N-1, so a retryable error causes
                            // at most N further posts.
                            if (ApiRequester.shouldRetry(error) && retries++ < ApiRequester.MAX_RETRIES) {
                                if (!ApiRequester.post(this, handle)) {
                                    broadcastThirdLoginFail();
                                }
                            } else {
                                broadcastThirdLoginFail();
                            }
                        }
                    }, handle);

                    // A false return from the first post is treated as a failure, the same as a
                    // failed re-post above.
                    if (!success) {
                        broadcastThirdLoginFail();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastThirdLoginFail();
                }
            }
        });
    }

    private static void handleLoginResult(final HashMap<String, String> params, final String response, final String accessToken, final int loginType, final int provinceId, final int sexCode, final String nickName, final Bitmap avatar) {
        VVPApplication.app.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseConnection conn = DatabaseManager.getInstance().openConnection();
                try {
                    // result[1] is unboxed to int, so a null code throws and ends in the failure
                    // broadcast.
                    Object[] result = ResponseParser.parseThirdLoginResponse(conn, params, response);
                    User user = (User) result[0];
                    int checkCode = (Integer) result[1];

                    // Code 1216 sends the parsed user with the kick_member action; codes other
                    // than 1216 and 4013 fall through to the user check below.
                    if (checkCode == 1216) {
                        broadcastKickMember(user);

                    } else if (checkCode == 4013) {
                        // Built from the Tencent profile, with zero or blank values for every
                        // other field. It is stored with the avatar on the app for whoever handles
                        // the bind_pn broadcast.
                        User pnUser = new User(0, loginType, sexCode, 0L, 0.0, "", accessToken, nickName, "", "", "", "", provinceId, 0, 0L);
                        VVPApplication.app.pendingUser = pnUser;
                        VVPApplication.app.pendingAvatar = avatar;
                        broadcastBindPn(pnUser);

                    } else {
                        if (user != null) {
                            // The connection is still open here, because closeConnection runs only
                            // in finally.
                            saveAndFinishLogin(conn, user);
                        } else {
                            broadcastThirdLoginFail();
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastThirdLoginFail();
                } finally {
                    DatabaseManager.getInstance().closeConnection();
                }
            }
        });
    }

    private static int genderToSexCode(String gender) {
        int sexCode = 0;
        // Compares the gender against two string resources: the first gives 1, the second gives 2,
        // and anything else gives 0.
        if (gender.equals(VVPApplication.app.getResources().getString(R.string.sts_15010))) {
            sexCode = 1;
        } else if (gender.equals(VVPApplication.app.getResources().getString(R.string.sts_15013))) {
            sexCode = 2;
        }
        return sexCode;
    }

    // --- Broadcast helpers / utility methods ---

    private static void saveAndFinishLogin(DatabaseConnection conn, User user) {
        saveThirdLoginUser(conn, user);
        broadcastThirdLoginSuccess();
    }

    private static void broadcastKickMember(User user) {
        Intent intent = new Intent("third_login_kick_member");
        // The User is put as an extra, so this call needs User to be Serializable or Parcelable.
        intent.putExtra("key_worker_data", user);
        BroadcastHelper.sendLocalBroadcast(intent);
    }

    private static void requestTencentUserInfo(final Tencent tencent) {
        // getUserInfo reports through the listener; both onError and onCancel end the login with a
        // failure broadcast.
        UserInfo info = new UserInfo(VVPApplication.app, tencent.getQQToken());
        info.getUserInfo(new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // Hands the profile to a new executor task instead of processing it inside the SDK
                // callback.
                fetchTencentUserInfo(response, tencent);
            }

            @Override
            public void onError(UiError uiError) {
                broadcastThirdLoginFail();
            }

            @Override
            public void onCancel() {
                broadcastThirdLoginFail();
            }
        });
    }

    /**
     * Returns null when the URL is malformed, the connection or the read fails, the image cannot
     * be decoded, or memory runs out. The stream is closed before the connection is disconnected.
     */
    private static Bitmap downloadBitmap(String urlString) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private static void broadcastThirdLoginFail() {
        Intent intent = new Intent("third_login_fail");
        BroadcastHelper.sendLocalBroadcast(intent);
    }

    private static void broadcastBindPn(User user) {
        Intent intent = new Intent("third_login_bind_pn");
        intent.putExtra("key_worker_data", user);
        BroadcastHelper.sendLocalBroadcast(intent);
    }
}
