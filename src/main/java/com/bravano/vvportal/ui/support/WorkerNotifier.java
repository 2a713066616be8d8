/*
 * Runs user-info edits and logout on the application executor and reports the outcomes as local
 * broadcasts. uploadEditInfo sends the request through ApiRequester and resends it on failures
 * that ApiRequester.shouldRetry accepts. On success, notifyDbResult parses the response on a
 * pooled database connection and broadcasts "edit_info_success"; on any failure it broadcasts
 * "edit_info_fail" with error code 0. Broadcasts from uploadEditInfo carry flag 50 and the edit
 * type under "key_worker_data_2". Receivers must match these action strings and extra keys.
 */
package com.bravano.vvportal.ui.support;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.core.pool.DatabaseConnection;
import com.bravano.vvportal.database.core.pool.DatabaseManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.network.ApiRequester;
import com.bravano.vvportal.network.ResponseParser;
import com.bravano.vvportal.util.BroadcastHelper;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.sql.SQLException;

import org.json.JSONException;

public class WorkerNotifier {

    /**
     * Parsing runs as a task on the application executor. closeConnection sits in finally so the
     * connection is released even when parsing throws. Only JSONException becomes a fail
     * broadcast; any other exception escapes the task and broadcasts nothing.
     */
    private static void notifyDbResult(final int flag, final String response, final int extra) {
        VVPApplication.app.executor.execute(new Runnable() {
            @Override
            public void run() {
                // openConnection and closeConnection take no connection argument, so
                // DatabaseManager tracks which connection is open.
                DatabaseConnection conn = DatabaseManager.getInstance().openConnection();
                try {
                    broadcastEditInfoSuccess(ResponseParser.parseEditInfoResult(conn, response), flag, extra);
                } catch (JSONException e) {
                    ErrorLogger.log(e);
                    broadcastEditInfoFail(0, flag, extra);
                } finally {
                    DatabaseManager.getInstance().closeConnection();
                }
            }
        });
    }

    /**
     * result is cast to Serializable, so a non-serializable result throws ClassCastException
     * before anything is sent. key_worker_data_2 is added only when flag is 50.
     */
    public static void broadcastEditInfoSuccess(Object result, int flag, int extra) {
        Intent localIntent = new Intent();
        localIntent.setAction("edit_info_success");
        localIntent.putExtra("key_worker_data", (Serializable) result);
        localIntent.putExtra("key_worker_flag", flag);
        if (flag == 50) {
            localIntent.putExtra("key_worker_data_2", extra);
        }
        BroadcastHelper.sendLocalBroadcast(localIntent);
    }

    public static void broadcastEditInfoFail(int errorCode, int flag, int extra) {
        Intent localIntent = new Intent();
        localIntent.setAction("edit_info_fail");
        localIntent.putExtra("key_worker_error_code", errorCode);
        localIntent.putExtra("key_worker_flag", flag);
        if (flag == 50) {
            localIntent.putExtra("key_worker_data_2", extra);
        }
        BroadcastHelper.sendLocalBroadcast(localIntent);
    }

    /**
     * Exceptions thrown synchronously by editUserInfo are logged and turned into a fail broadcast
     * with code 0.
     */
    public static void uploadEditInfo(final int type, final Object data) {
        VVPApplication.app.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ApiRequester.editUserInfo(type, data, new TextHttpResponseHandler() {
                        // This counter belongs to the handler instance, starts at 0, and only
                        // increments when shouldRetry is true. Because of the post-increment, a
                        // MAX_RETRIES of 3 passes at 0, 1 and 2 and fails at 3, giving at most
                        // four attempts in all.
                        private int retries;

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String response) {
                            // The edit type goes along as the extra, so receivers can tell which
                            // field the result belongs to.
                            notifyDbResult(50, response, type);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                            // resend the request with this handler when the error allows it,
                            // up to ApiRequester.MAX_RETRIES times
                            if (ApiRequester.shouldRetry(e) && retries++ < ApiRequester.MAX_RETRIES) {
                                try {
                                    // Passing this reuses the handler, so retries keeps counting
                                    // across attempts.
                                    ApiRequester.editUserInfo(type, data, this);
                                } catch (Exception ex) {
                                    ErrorLogger.log(ex);
                                    broadcastEditInfoFail(0, 50, type);
                                }
                            }
                            else {
                                broadcastEditInfoFail(0, 50, type);
                            }
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastEditInfoFail(0, 50, type);
                }
            }
        });
    }

    /**
     * The parsed code travels under "key_worker_data", the same key that edit broadcasts use for
     * their result.
     */
    private static void broadcastLogoutSuccess(int code) {
        Intent localIntent = new Intent();
        localIntent.setAction("setting_logout_success");
        localIntent.putExtra("key_worker_data", code);
        BroadcastHelper.sendLocalBroadcast(localIntent);
    }

    private static void broadcastLogoutFail(int code) {
        Intent localIntent = new Intent();
        localIntent.setAction("setting_logout_fail");
        localIntent.putExtra("key_worker_data", code);
        BroadcastHelper.sendLocalBroadcast(localIntent);
    }

    /**
     * Despite the name, no network call is made here. The result comes from
     * ResponseParser.parseLogoutResult on a pooled connection, and failure is broadcast with code 0.
     */
    public static void logout(final String userEmail) {
        VVPApplication.app.executor.execute(new Runnable() {
            @Override
            public void run() {
                // The connection is released in finally on both the success and the
                // caught-exception paths.
                DatabaseConnection conn = DatabaseManager.getInstance().openConnection();
                try {
                    broadcastLogoutSuccess(ResponseParser.parseLogoutResult(conn, userEmail));
                } catch (JSONException | SQLException e) {
                    ErrorLogger.log(e);
                    broadcastLogoutFail(0);
                } finally {
                    DatabaseManager.getInstance().closeConnection();
                }
            }
        });
    }

}
