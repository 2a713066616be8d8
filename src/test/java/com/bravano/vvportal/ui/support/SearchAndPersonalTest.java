/*
 * Robolectric tests of SearchResultSender and TaskResultSender against a backend that BackendRule
 * builds from the JSON below. Results come back either as broadcasts, which Broadcasts captures
 * and next() returns in order, or through TaskCallback. Callback answers go into a blocking queue
 * polled with a timeout, because they arrive from other threads. Rows the senders store are read
 * back with query().
 */
package com.bravano.vvportal.ui.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;

import com.bravano.vvportal.BackendRule;
import com.bravano.vvportal.Broadcasts;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.bean.ActivateInfo;
import com.bravano.vvportal.bean.Book;
import com.bravano.vvportal.bean.Message;
import com.bravano.vvportal.database.core.pool.DatabaseConnection;
import com.bravano.vvportal.database.core.pool.DatabaseManager;
import com.bravano.vvportal.database.core.pool.DbSecondaryManager;
import com.bravano.vvportal.network.ResponseParser;
import com.bravano.vvportal.ui.UpdateTimeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchAndPersonalTest {

    /**
     * In this data, user 5 is bound as b5 to project 3, and two of the three books contain
     * "Basics". Messages 1 to 3 are b5's personal ones, with 1 read, and 4 and 5 are group
     * messages, with 5 read. Project 3 has update time 200 and items updated at 100 and 200.
     * Update type 9 is the only one listed.
     */
    @Rule
    public BackendRule backend = new BackendRule("{\"appKey\":\"k1\",\"updateTypes\":[9],"
            + "\"users\":[{\"id\":5,\"nickName\":\"Ann\",\"bindId\":\"b5\",\"projects\":[3]}],"
            + "\"books\":[{\"id\":1,\"name\":\"Java Basics\",\"version\":2},{\"id\":2,\"name\":\"Go Basics\"},{\"id\":3,\"name\":\"Cooking\"}],"
            + "\"messages\":[{\"id\":1,\"bindId\":\"b5\",\"read\":true},{\"id\":2,\"bindId\":\"b5\"},{\"id\":3,\"bindId\":\"b5\"},"
            + "{\"id\":4,\"bindId\":\"b5\",\"group\":true,\"title\":\"g1\"},{\"id\":5,\"bindId\":\"b5\",\"group\":true,\"title\":\"g2\",\"read\":true}],"
            + "\"projects\":[{\"id\":3,\"updateTime\":200,\"items\":[{\"id\":1,\"updateTime\":100},{\"id\":2,\"updateTime\":200}]}]}");

    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    private final TaskResultSender.TaskCallback callback = new TaskResultSender.TaskCallback() {
        @Override
        public void onSuccess(String data) {
            answers.add(data);
        }

        @Override
        public void onError() {
            answers.add("error");
        }
    };

    @Test
    public void keywordsAndSearchResults() throws Exception {
        // Each request's last argument ("_s", "_t") is the ending of the actions listed here, so
        // the test expects it to end the broadcast action.
        Broadcasts search = new Broadcasts("search_keyword_success_s", "search_search_success_t", "search_keyword_fail_s");
        SearchResultSender.requestKeywordList(90, "Basics", "_s");
        // "Basics" matches Java Basics and Go Basics, in data order, but not Cooking.
        assertEquals(Arrays.asList("Java Basics", "Go Basics"), search.next().getSerializableExtra("key_worker_data"));

        SearchResultSender.requestSearchResults(91, "Java", "_t");
        ArrayList<?> books = (ArrayList<?>) search.next().getSerializableExtra("key_worker_data");
        assertEquals(1, books.size());
        assertEquals("Java Basics", ((Book) books.get(0)).name);
        // Found books are expected to be written to the secondary database, with book 1's version
        // 2 kept.
        assertEquals("2", query(false, "SELECT version FROM book WHERE id = 1"));

        backend.server.stop();
        // With the server stopped, the same request must end in the fail broadcast.
        SearchResultSender.requestKeywordList(90, "Basics", "_s");
        assertEquals("search_keyword_fail_s", search.next().getAction());
    }

    @Test
    public void userInfoIsFetchedAndStored() throws Exception {
        Broadcasts personal = new Broadcasts("personal_user_info_success", "personal_user_info_fail");
        TaskResultSender.requestAndNotify(80, 5, "k1");
        assertEquals("personal_user_info_success", personal.next().getAction());
        assertEquals("Ann", query(true, "SELECT nick_name FROM user WHERE id = 5"));

        // User 99 is not in the data, so the fetch is refused.
        TaskResultSender.requestAndNotify(80, 99, "k1");
        assertEquals("personal_user_info_fail", personal.next().getAction());

        // Id 7 is not in the backend data, so the stored row must come from the JSON given here.
        TaskResultSender.requestPersonalData(80, "{\"id\":7,\"nickName\":\"Cy\"}");
        assertEquals("personal_user_info_success", personal.next().getAction());
        assertEquals("Cy", query(true, "SELECT nick_name FROM user WHERE id = 7"));
    }

    @Test
    public void serviceIsFoundOnlyForABoundProject() throws Exception {
        Broadcasts service = new Broadcasts("get_service_success", "get_service_fail");
        TaskResultSender.checkServiceAndNotify("b5", 3);
        assertEquals("get_service_success", service.next().getAction());
        // Project 3 is in b5's project list and project 4 is not.
        TaskResultSender.checkServiceAndNotify("b5", 4);
        assertEquals("get_service_fail", service.next().getAction());
    }

    @Test
    public void personalMessagesAreStoredAndGroupMessagesPaged() throws Exception {
        Broadcasts messages = new Broadcasts("personal_message_personal_success", "personal_message_message_success");
        TaskResultSender.requestPersonalMessages("b5", 83, true, 0, 10);
        assertEquals("personal_message_personal_success", messages.next().getAction());
        // Only b5's unread personal messages, 2 and 3, are stored. The read message 1 and group
        // messages 4 and 5 are left out.
        assertEquals("2 3", query(true, "SELECT group_concat(id, ' ') FROM message"));

        // Paging group messages from 1 with step 1: the group messages are 4 (g1) and 5 (g2), so
        // skipping one leaves g2. The read flag of 5 does not filter it out here.
        TaskResultSender.requestPersonalMessages("b5", 81, false, 1, 1);
        ArrayList<?> page = (ArrayList<?>) messages.next().getSerializableExtra("key_worker_data");
        assertEquals("g2", ((Message) page.get(0)).title);
        assertEquals(1, page.size());
    }

    @Test
    public void dataFetchesKeepTheUpdateTime() throws Exception {
        TaskResultSender.fetchWithCallback(true, 3, "k1", callback);
        // Both items are newer than a zero update time, and the project's time 200 is saved.
        assertEquals(2, new JSONObject(answers.poll(10, TimeUnit.SECONDS)).getJSONArray("items").length());
        assertEquals(200, UpdateTimeHelper.getUpdateTime(3));

        UpdateTimeHelper.setUpdateTime(3, 150);
        // With the saved time set to 150, only item 2 (updated at 200) is newer; item 1 at 100 is
        // left out.
        TaskResultSender.fetchTimedWithCallback(false, 3, "k1", callback);
        assertEquals(2, new JSONObject(answers.poll(10, TimeUnit.SECONDS)).getJSONArray("items").getJSONObject(0).getInt("id"));

        // Project 9 is not in the data, so the callback gets onError even though type 9 is listed
        // for updates.
        TaskResultSender.fetchWithCallback(false, 9, "k1", callback);
        assertEquals("error", answers.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void nothingIsRequestedWithoutUpdateOrNetwork() throws Exception {
        TaskResultSender.fetchTimedWithCallback(true, 3, "k1", callback);
        ConnectivityManager manager = (ConnectivityManager) VVPApplication.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        TaskResultSender.fetchWithCallback(false, 3, "k1", callback);

        // Shutting down and waiting on the app's executor lets any queued task finish first, so an
        // empty queue below means no answer at all, not a late one.
        VVPApplication.app.executor.shutdown();
        VVPApplication.app.executor.awaitTermination(10, TimeUnit.SECONDS);
        assertNull(answers.poll());
    }

    @Test
    public void activationIsRefused() throws Exception {
        Broadcasts activate = new Broadcasts("activate_fail", "activate_success");
        TaskResultSender.requestActivation("CODE-1", 1, 2, 3, 4, "ip", "url", null);
        Intent refused = activate.next();
        assertEquals("activate_fail", refused.getAction());
        // The broadcast carries the backend's refusal code 2001.
        assertEquals(2001, refused.getIntExtra("bundle_key_api_result", 0));

        TaskResultSender.requestActivation("CODE-1", 1, 2, 3, 4, "ip", "url", new ActivateInfo((success, code) -> answers.add(success + " " + code)));
        String told = null;
        // The listener's answer needs main-looper work, which Robolectric runs only when idled.
        // The loop therefore alternates idling with 10 ms polls, giving up after 1000 rounds.
        for (int i = 0; i < 1000 && told == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            told = answers.poll(10, TimeUnit.MILLISECONDS);
        }
        assertEquals("false 2001", told);

        // A response whose code is 1 parses to 1, with every other argument null.
        assertEquals(1, ResponseParser.parseActivateResponse(null, "{\"code\":1}", null, true, null, null));
    }

    /**
     * Returns the first column of the first row from the primary database, or from the secondary
     * one when primary is false.
     */
    private static String query(boolean primary, String sql) {
        DatabaseManager manager = primary ? DatabaseManager.getInstance() : DbSecondaryManager.getInstance();
        DatabaseConnection conn = manager.openConnection();
        try {
            return DatabaseUtils.stringForQuery(conn.db, sql, null);
        } finally {
            // Closing in finally releases the connection even when stringForQuery throws, as it
            // does when the query returns no rows.
            manager.closeConnection();
        }
    }
}
