/*
 * Runs background tasks on the application's executor for the personal area, a service check,
 * project data fetches and code activation. Most tasks open a DatabaseManager connection, plus the
 * secondary pool where messages are read. They call a ResponseParser or ApiRequester method and
 * then close what they opened in finally. Results leave either as local broadcasts whose action
 * comes from the task code, or through a caller's TaskCallback or ActivateInfo. Activation runs in
 * two stages: requestActivation calls the API, and its success handler queues activateAndNotify,
 * which parses the response, may write a visit record and reports the outcome.
 */
package com.bravano.vvportal.ui.support;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.bean.ActivateInfo;
import com.bravano.vvportal.bean.Message;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.database.DataRecorder;
import com.bravano.vvportal.database.core.pool.DatabaseConnection;
import com.bravano.vvportal.database.core.pool.DatabaseManager;
import com.bravano.vvportal.database.core.pool.DbSecondaryConnection;
import com.bravano.vvportal.database.core.pool.DbSecondaryManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.network.ApiRequester;
import com.bravano.vvportal.network.ResponseParser;
import com.bravano.vvportal.ui.ActivateResultNotifier;
import com.bravano.vvportal.ui.UpdateTimeHelper;
import com.bravano.vvportal.util.BroadcastHelper;

import java.io.Serializable;
import java.util.ArrayList;

public class TaskResultSender {

    /**
     * These task codes are shared with callers; broadcastPersonalSuccess and broadcastPersonalFail
     * map each one to its own action.
     */
    public static final int TASK_FETCH_USER_INFO = 80;
    public static final int TASK_FETCH_MESSAGE_LIST_GROUP = 81;

    public static final int TASK_FETCH_BUY_LIST = 82;

    public static final int TASK_FETCH_MESSAGE_LIST_PERSONAL = 83;

    // --- Background tasks ---

    public static void requestAndNotify(int taskCode, int userId, String appKey) {
        VVPApplication.app.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseConnection db = DatabaseManager.getInstance().openConnection();
                try {
                    // The parser signals success with 1, and the success broadcast carries no
                    // data. Any other value is reported as a failure with error code 0.
                    int result = ResponseParser.parsePersonalResponse(db, appKey, userId);
                    if (result == 1) {
                        broadcastPersonalSuccess(taskCode, null);
                    } else {
                        broadcastPersonalFail(0, taskCode);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastPersonalFail(0, taskCode);
                } finally {
                    DatabaseManager.getInstance().closeConnection();
                }
            }
        });
    }

    public static void requestPersonalData(int taskCode, String json) {
        VVPApplication.app.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseConnection db = DatabaseManager.getInstance().openConnection();
                try {
                    // The parse result is discarded; on success the broadcast data is Integer 0.
                    ResponseParser.parsePersonalData(db, json);
                    broadcastPersonalSuccess(taskCode, 0);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastPersonalFail(0, taskCode);
                } finally {
                    DatabaseManager.getInstance().closeConnection();
                }
            }
        });
    }

    public static void checkServiceAndNotify(String bindId, int projectId) {
        VVPApplication.app.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseConnection conn = DatabaseManager.getInstance().openConnection();
                try {
                    int result = ResponseParser.parseServiceResponse(conn, bindId, projectId);
                    // Only a return of 1 counts as success. Neither service broadcast carries
                    // extras.
                    if (result == 1) {
                        broadcastServiceSuccess();
                    } else {
                        broadcastServiceFail();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastServiceFail();
                } finally {
                    DatabaseManager.getInstance().closeConnection();
                }
            }
        });
    }

    public static void requestPersonalMessages(String bindId, int taskCode, boolean filterNew, int from, int step) {
        VVPApplication.app.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseConnection db1 = DatabaseManager.getInstance().openConnection();
                DbSecondaryConnection db2 = DbSecondaryManager.getInstance().openConnection();

                try {
                    // Code 83 broadcasts no payload and code 81 broadcasts the parsed messages.
                    // Any other code broadcasts nothing, although both connections are still
                    // closed.
                    if (taskCode == TASK_FETCH_MESSAGE_LIST_PERSONAL) {
                        ResponseParser.parsePersonalMessages(db1, db2, bindId, filterNew, from, step);
                        broadcastPersonalSuccess(taskCode, null);

                    } else if (taskCode == TASK_FETCH_MESSAGE_LIST_GROUP) {
                        ArrayList<Message> messages = ResponseParser.parseMessages(db1, db2, bindId, filterNew, from, step);
                        broadcastPersonalSuccess(taskCode, messages);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastPersonalFail(0, taskCode);
                } finally {
                    // Closed in the reverse order of opening.
                    DbSecondaryManager.getInstance().closeConnection();
                    DatabaseManager.getInstance().closeConnection();
                }
            }
        });
    }

    public static void fetchWithCallback(final boolean skipIfNone, final int projectId, final String appKey, final TaskCallback callback) {

        // Without a network the method returns at once, so the caller gets neither onSuccess nor
        // onError.
        if (!ApiRequester.isNetworkAvailable()) return;

        VVPApplication.app.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseConnection dbConnection = DatabaseManager.getInstance().openConnection();
                try {
                    // When skipIfNone is set and needsUpdate reports false, the task returns
                    // without calling back. The finally block still closes the connection.
                    if (skipIfNone && !ApiRequester.needsUpdate(dbConnection, 9))
                        return;

                    // requestData is given only the app key and the project id, not the
                    // connection; its outcome is passed straight to the caller's callback.
                    ApiRequester.requestData(appKey, projectId, new ApiCallback() {
                        @Override
                        public void onFail() {
                            callback.onError();
                        }

                        @Override
                        public void onSuccess(String response) {
                            callback.onSuccess(response);
                        }
                    });
                } catch (Exception e) {
                    // Exceptions here are not logged; they are reported only through onError.
                    callback.onError();
                } finally {
                    DatabaseManager.getInstance().closeConnection();
                }
            }
        });
    }

    /**
     * Follows the same flow as fetchWithCallback, but checks needsUpdate with 4 instead of 9 and
     * passes the project's stored update time to requestUpdatedData.
     */
    public static void fetchTimedWithCallback(final boolean skipIfNone, final int projectId, final String appKey, final TaskCallback callback) {

        if (!ApiRequester.isNetworkAvailable()) return;

        VVPApplication.app.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseConnection dbConnection = DatabaseManager.getInstance().openConnection();
                try {
                    if (skipIfNone && !ApiRequester.needsUpdate(dbConnection, 4))
                        return;

                    // Read inside the task, so the value used is the one stored when the task
                    // runs, not when it was queued.
                    long updateTime = UpdateTimeHelper.getUpdateTime(projectId);

                    ApiRequester.requestUpdatedData(appKey, projectId, updateTime, new ApiCallback() {
                        @Override
                        public void onFail() {
                            callback.onError();
                        }

                        @Override
                        public void onSuccess(String response) {
                            callback.onSuccess(response);
                        }
                    });
                } catch (Exception e) {
                    callback.onError();
                } finally {
                    DatabaseManager.getInstance().closeConnection();
                }
            }
        });
    }

    /**
     * Only the activation code goes into the API call. The other arguments are carried through to
     * activateAndNotify for the visit record and for delivering the result.
     */
    public static void requestActivation(final String code, final int typeId, final int bookId, final int schoolId, final int pageId, final String ip, final String pageUrl, final ActivateInfo callback) {
        VVPApplication.app.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ApiRequester.activate(null, code, new ApiCallback() {
                        @Override
                        public void onFail() {
                            // An API failure is broadcast with code 0 even when a callback was
                            // supplied.
                            broadcastActivateFail(0);
                        }

                        @Override
                        public void onSuccess(String response) {
                            // The raw response is passed on as projectName and handled in a new
                            // executor task.
                            activateAndNotify(response, typeId, bookId, schoolId, pageId, ip, pageUrl, callback);
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastActivateFail(0);
                }
            }
        });
    }

    /**
     * Runs as its own executor task and owns the connection it opens. A result of 1 is success.
     * Any other value goes to the broadcast or the callback unchanged, so the receiver sees the
     * parser's own code.
     */
    private static void activateAndNotify(final String projectName, final int typeId, final int bookId, final int schoolId, final int pageId, final String ip, final String pageUrl, final ActivateInfo callback) {

        VVPApplication.app.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseConnection db = DatabaseManager.getInstance().openConnection();
                try {
                    int result = ResponseParser.parseActivateResponse(db, projectName, callback, true, null, null);

                    if (result == 1) {

                        // log
                        if (typeId != -1 && bookId != -1 && schoolId != -1 && (VVPApplication.app.settings.mode == 3 || VVPApplication.app.settings.mode == 5)) {
                            // A record is written only when none of the type, book and school ids
                            // is -1 and the settings mode is 3 or 5. For example, bookId -1 skips
                            // the record, but success is still reported.
                            DataRecorder.addRecord(typeId, bookId, schoolId, pageId, ip, pageUrl, null);
                        }

                        // A null callback selects the broadcast path; otherwise only the callback
                        // is told.
                        if (callback == null) {
                            broadcastActivateSuccess();
                        } else {
                            ActivateResultNotifier.notifySuccess(callback, true);
                        }

                    } else {
                        if (callback == null) {
                            broadcastActivateFail(result);
                        } else {
                            ActivateResultNotifier.notifyFailure(callback, result);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    if (callback == null) {
                        broadcastActivateFail(0);
                    } else {
                        // On an exception a callback receives Integer.MIN_VALUE, while the
                        // broadcast path sends 0.
                        ActivateResultNotifier.notifyFailure(callback, Integer.MIN_VALUE);
                    }
                } finally {
                    DatabaseManager.getInstance().closeConnection();
                }
            }
        });
    }

    // --- Broadcast helpers ---

    private static void broadcastServiceSuccess() {
        BroadcastHelper.sendLocalBroadcast(new Intent("get_service_success"));
    }

    private static void broadcastServiceFail() {
        BroadcastHelper.sendLocalBroadcast(new Intent("get_service_fail"));
    }

    /**
     * A task code other than the four constants leaves the action unset. data may be null;
     * otherwise it must be Serializable, or the cast throws ClassCastException.
     */
    public static void broadcastPersonalSuccess(int taskCode, Object data) {
        Intent intent = new Intent();
        if (taskCode == TASK_FETCH_USER_INFO) {
            intent.setAction("personal_user_info_success");
        } else if (taskCode == TASK_FETCH_MESSAGE_LIST_GROUP) {
            intent.setAction("personal_message_message_success");
        } else if (taskCode == TASK_FETCH_MESSAGE_LIST_PERSONAL) {
            intent.setAction("personal_message_personal_success");
        } else if (taskCode == TASK_FETCH_BUY_LIST) {
            intent.setAction("personal_buy_list_success");
        }
        intent.putExtra("key_worker_flag", taskCode);
        intent.putExtra("key_worker_data", (Serializable) data);
        BroadcastHelper.sendLocalBroadcast(intent);
    }

    /**
     * Mirrors the success mapping with the _fail actions and adds key_worker_error_code.
     */
    public static void broadcastPersonalFail(int errorCode, int taskCode) {
        Intent intent = new Intent();
        if (taskCode == TASK_FETCH_USER_INFO) {
            intent.setAction("personal_user_info_fail");
        } else if (taskCode == TASK_FETCH_MESSAGE_LIST_GROUP) {
            intent.setAction("personal_message_message_fail");
        } else if (taskCode == TASK_FETCH_MESSAGE_LIST_PERSONAL) {
            intent.setAction("personal_message_personal_fail");
        } else if (taskCode == TASK_FETCH_BUY_LIST) {
            intent.setAction("personal_buy_list_fail");
        }
        intent.putExtra("key_worker_error_code", errorCode);
        intent.putExtra("key_worker_flag", taskCode);
        BroadcastHelper.sendLocalBroadcast(intent);
    }

    private static void broadcastActivateSuccess() {
        BroadcastHelper.sendLocalBroadcast(new Intent("activate_success"));
    }

    private static void broadcastActivateFail(int apiCode) {
        Intent intent = new Intent("activate_fail");
        // The code travels in bundle_key_api_result. It is 0 for API failures and exceptions, and
        // otherwise the non-1 result returned by the parser.
        intent.putExtra("bundle_key_api_result", apiCode);
        BroadcastHelper.sendLocalBroadcast(intent);
    }

    // --- Callback interface ---

    public interface TaskCallback {
        /**
         * Receives the raw response string that ApiRequester passes on.
         */
        void onSuccess(String data);

        /**
         * Called on an API failure or an exception inside the task. It is never called when the
         * network check or the needsUpdate check skips the fetch.
         */
        void onError();
    }
}
