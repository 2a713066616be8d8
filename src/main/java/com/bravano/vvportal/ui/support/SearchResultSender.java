/*
 * Runs search work on the application's executor and publishes the results as local broadcasts.
 * requestKeywordList produces a list of suggestion strings from the primary database.
 * requestSearchResults also opens the secondary pool and produces a list of Book. Both append a
 * caller-supplied suffix to the broadcast action, so a receiver filtering on a suffixed action
 * sees only requests made with that suffix. Both log any exception and then report a failure with
 * error code 0.
 */
package com.bravano.vvportal.ui.support;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.bean.Book;
import com.bravano.vvportal.database.core.pool.DatabaseConnection;
import com.bravano.vvportal.database.core.pool.DatabaseManager;
import com.bravano.vvportal.database.core.pool.DbSecondaryConnection;
import com.bravano.vvportal.database.core.pool.DbSecondaryManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.network.ResponseParser;
import com.bravano.vvportal.util.BroadcastHelper;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchResultSender {

    // --- Helper methods that open a connection, perform work, and broadcast result ---

    public static void requestKeywordList(int taskCode, String keyword, String suffix) {
        VVPApplication.app.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Opened before the try, so the finally block runs only once a connection has been
                // obtained.
                DatabaseConnection conn = DatabaseManager.getInstance().openConnection();
                try {
                    ArrayList<String> keywords = ResponseParser.parseKeywords(conn, keyword);
                    // ArrayList is Serializable, which the cast in broadcastSearchSuccess relies
                    // on.
                    broadcastSearchSuccess(taskCode, keywords, suffix);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastSearchFail(0, taskCode, suffix);
                } finally {
                    DatabaseManager.getInstance().closeConnection();
                }
            }
        });
    }

    private static void broadcastSearchFail(int errorCode, int taskCode, String suffix) {
        Intent intent = new Intent();
        // Only task code 90 counts as a keyword request; every other code is reported as a search.
        // For example, code 90 with suffix "_a" gives the action "search_keyword_fail_a".
        if (taskCode == 90) {
            intent.setAction("search_keyword_fail" + suffix);
        } else {
            intent.setAction("search_search_fail" + suffix);
        }
        intent.putExtra("key_worker_error_code", errorCode);
        intent.putExtra("key_worker_flag", taskCode);
        BroadcastHelper.sendLocalBroadcast(intent);
    }

    /**
     * The parameter order differs from broadcastSearchFail: the task code comes first here.
     */
    private static void broadcastSearchSuccess(int taskCode, Object data, String suffix) {
        Intent intent = new Intent();
        if (taskCode == 90) {
            intent.setAction("search_keyword_success" + suffix);
        } else {
            intent.setAction("search_search_success" + suffix);
        }
        intent.putExtra("key_worker_flag", taskCode);
        intent.putExtra("key_worker_data", (Serializable) data);
        BroadcastHelper.sendLocalBroadcast(intent);
    }

    public static void requestSearchResults(int taskCode, String query, String tag) {
        VVPApplication.app.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Both pools are opened before the try and closed in reverse order in finally.
                DatabaseConnection db1 = DatabaseManager.getInstance().openConnection();
                DbSecondaryConnection db2 = DbSecondaryManager.getInstance().openConnection();
                try {
                    // The parser reads from both connections, so both must stay open until it
                    // returns.
                    ArrayList<Book> books = ResponseParser.parseSearchResults(db1, db2, query);
                    broadcastSearchSuccess(taskCode, books, tag);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastSearchFail(0, taskCode, tag);
                } finally {
                    DbSecondaryManager.getInstance().closeConnection();
                    DatabaseManager.getInstance().closeConnection();
                }
            }
        });
    }
}
