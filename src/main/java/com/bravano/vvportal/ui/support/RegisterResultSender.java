/*
 * Runs account requests on the application's executor and reports each outcome as a local
 * broadcast: user check, registration, password change and password reset. Each request method
 * opens a DatabaseManager connection, passes it to a ResponseParser method and releases it in
 * finally, so the parser must finish its database work before it returns. A parsed int becomes the
 * success payload. Any exception is logged and turned into a failure broadcast with error code 0.
 * The task code selects the broadcast action and is also echoed in the key_worker_flag extra,
 * which lets receivers tell requests apart.
 */
package com.bravano.vvportal.ui.support;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.core.pool.DatabaseConnection;
import com.bravano.vvportal.database.core.pool.DatabaseManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.network.ResponseParser;
import com.bravano.vvportal.util.BroadcastHelper;

import java.io.Serializable;

public class RegisterResultSender {

    // --- Helper methods that open DB connections and broadcast results ---

    public static void requestCheckUser(int taskCode, String param) {
        VVPApplication.app.executor.execute(new Runnable() {
            @Override
            public void run() {
                // The connection is opened before the try, so the finally block, and with it
                // closeConnection, is reached only after openConnection has returned.
                DatabaseConnection db = DatabaseManager.getInstance().openConnection();
                try {
                    // The parsed user id is sent as the success payload. An exception thrown here,
                    // or while the success broadcast is sent, takes the failure path instead.
                    int userId = ResponseParser.parseCheckUserResult(db, param);
                    broadcastRegisterSuccess(userId, taskCode);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastRegisterFail(0, taskCode);
                } finally {
                    DatabaseManager.getInstance().closeConnection();
                }
            }
        });
    }

    /**
     * Task codes 40, 41 and 45 share the step-one actions, 43 maps to step two and 44 to the
     * password change. For any other code no action is set, but the intent is still sent with its
     * extras.
     */
    private static void broadcastRegisterFail(int errorCode, int taskCode) {
        Intent intent = new Intent();
        if (taskCode == 40 || taskCode == 41 || taskCode == 45) {
            intent.setAction("register_one_fail");

        } else if (taskCode == 43) {
            intent.setAction("register_two_fail");

        } else if (taskCode == 44) {
            intent.setAction("register_modify_pass_fail");

        }
        // Every caller in this class passes 0 here.
        intent.putExtra("key_worker_error_code", errorCode);
        intent.putExtra("key_worker_flag", taskCode);
        BroadcastHelper.sendLocalBroadcast(intent);
    }

    public static void requestRegister(int taskCode, String phoneNum) {
        VVPApplication.app.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseConnection db = DatabaseManager.getInstance().openConnection();
                try {
                    // The check code returned for the phone number becomes the success payload.
                    int checkCode = ResponseParser.parseRegisterResult(db, phoneNum);
                    broadcastRegisterSuccess(checkCode, taskCode);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastRegisterFail(0, taskCode);
                } finally {
                    DatabaseManager.getInstance().closeConnection();
                }
            }
        });
    }

    /**
     * Uses the same task-code-to-action mapping as broadcastRegisterFail; a new code has to be
     * added to both methods.
     */
    private static void broadcastRegisterSuccess(Object data, int taskCode) {
        Intent intent = new Intent();
        if (taskCode == 40 || taskCode == 41 || taskCode == 45) {
            intent.setAction("register_one_success");

        } else if (taskCode == 43) {
            intent.setAction("register_two_success");

        } else if (taskCode == 44) {
            intent.setAction("register_modify_pass_success");
        }
        // Callers pass an int, which autoboxes to Integer and so passes the Serializable cast.
        intent.putExtra("key_worker_data", (Serializable) data);
        intent.putExtra("key_worker_flag", taskCode);
        BroadcastHelper.sendLocalBroadcast(intent);
    }

    public static void requestModifyPassword(int taskCode, String json) {
        VVPApplication.app.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseConnection db = DatabaseManager.getInstance().openConnection();
                try {
                    // Whatever int the parser returns is forwarded as a success; no value of it is
                    // treated as a failure here, unlike the result == 1 checks in
                    // TaskResultSender.
                    int resultCode = ResponseParser.parseModifyPasswordResult(db, json);
                    broadcastRegisterSuccess(resultCode, taskCode);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastRegisterFail(0, taskCode);
                } finally {
                    DatabaseManager.getInstance().closeConnection();
                }
            }
        });
    }

    public static void requestResetPassword(int taskCode, String credentials) {
        VVPApplication.app.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseConnection db = DatabaseManager.getInstance().openConnection();
                try {
                    // Same pattern as the other requests: the parser's return value is the
                    // payload, and only an exception produces the failure broadcast.
                    int resultCode = ResponseParser.parseResetPasswordResult(db, credentials);
                    broadcastRegisterSuccess(resultCode, taskCode);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastRegisterFail(0, taskCode);
                } finally {
                    DatabaseManager.getInstance().closeConnection();
                }
            }
        });
    }
}
