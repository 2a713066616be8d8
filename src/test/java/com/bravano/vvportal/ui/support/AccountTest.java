/*
 * Runs account flows against a BackendRule server seeded with two users: Ann (id 5) and Bob (id
 * 6), who is flagged kicked. The flows are user check, registration code, password reset and
 * change, profile edit, logout and QQ login. Each helper answers with a local broadcast; tests
 * read it with Broadcasts.next and check its action, its key_worker_* extras and the user table.
 * The last test points the API at a socket that accepts connections and never replies, so it can
 * count one connection per attempt, retries included.
 */
package com.bravano.vvportal.ui.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;

import com.bravano.vvportal.BackendRule;
import com.bravano.vvportal.Broadcasts;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.bean.User;
import com.bravano.vvportal.database.DataRecorder;
import com.bravano.vvportal.database.core.pool.DatabaseConnection;
import com.bravano.vvportal.database.core.pool.DatabaseManager;
import com.bravano.vvportal.database.dao.UserDao;
import com.bravano.vvportal.network.ApiRequester;
import com.loopj.android.http.SyncHttpClient;
import com.tencent.tauth.Tencent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Server-side users: Ann has email, phone, password "old" and QQ token "qq-ann"; Bob has only
     * an email, the token "qq-bob" and the kicked flag.
     */
    @Rule
    public BackendRule backend = new BackendRule("{\"users\":["
            + "{\"id\":5,\"email\":\"ann@x.cn\",\"phone\":\"13800000001\",\"password\":\"old\",\"nickName\":\"Ann\",\"qqToken\":\"qq-ann\"},"
            + "{\"id\":6,\"email\":\"bob@x.cn\",\"qqToken\":\"qq-bob\",\"kicked\":true}]}");

    /**
     * The actions of the registration helpers, read in arrival order by next().
     */
    private final Broadcasts register = new Broadcasts("register_one_success", "register_one_fail", "register_two_success",
            "register_modify_pass_success");

    @Test
    public void checkUserAnswersTheAccountsId() throws Exception {
        // A known email answers with the account id (5); an unknown one still gets the success
        // action, but with 0.
        RegisterResultSender.requestCheckUser(40, "ann@x.cn");
        assertEquals(5, register.next().getIntExtra("key_worker_data", -1));

        RegisterResultSender.requestCheckUser(45, "nobody");
        Intent none = register.next();
        assertEquals("register_one_success", none.getAction());
        assertEquals(0, none.getIntExtra("key_worker_data", -1));
    }

    @Test
    public void unansweredRequestGivesTheFailAction() throws Exception {
        // With the server stopped, the request gets no answer and ends in the fail action.
        backend.server.stop();
        RegisterResultSender.requestCheckUser(41, "ann@x.cn");
        assertEquals("register_one_fail", register.next().getAction());
    }

    @Test
    public void registerIssuesTheCodeThatResetsThePassword() throws Exception {
        RegisterResultSender.requestRegister(43, "13800000001");
        Intent registered = register.next();
        assertEquals("register_two_success", registered.getAction());
        // The check code the server issued; it is read from the success broadcast.
        int code = registered.getIntExtra("key_worker_data", 0);

        // A wrong code (the issued one plus 1) answers 1004 and leaves the password unchanged.
        RegisterResultSender.requestResetPassword(44, "{\"phone\":\"13800000001\",\"checkCode\":\"" + (code + 1) + "\",\"password\":\"p\"}");
        assertEquals(1004, register.next().getIntExtra("key_worker_data", 0));

        RegisterResultSender.requestResetPassword(44, "{\"phone\":\"13800000001\",\"checkCode\":\"" + code + "\",\"password\":\"new\"}");
        // The right code answers 1 and sets the password to "new", which the change below then
        // uses as the old password.
        assertEquals(1, register.next().getIntExtra("key_worker_data", 0));

        RegisterResultSender.requestModifyPassword(44, "{\"userId\":5,\"oldPassword\":\"new\",\"newPassword\":\"x\"}");
        Intent modified = register.next();
        assertEquals("register_modify_pass_success", modified.getAction());
        assertEquals(1, modified.getIntExtra("key_worker_data", 0));
    }

    @Test
    public void modifyPasswordNeedsTheOldOne() throws Exception {
        RegisterResultSender.requestModifyPassword(44, "{\"userId\":5,\"oldPassword\":\"wrong\",\"newPassword\":\"x\"}");
        // A wrong old password answers 1002.
        assertEquals(1002, register.next().getIntExtra("key_worker_data", 0));
    }

    @Test
    public void editInfoStoresTheChangedUser() throws Exception {
        Broadcasts edit = new Broadcasts("edit_info_success", "edit_info_fail");
        // The edit runs with Ann as the current user.
        VVPApplication.app.currentUser = user(5, "ann@x.cn");

        // The first argument comes back as key_worker_data_2; the success also carries flag 50 and
        // the updated user, and writes the nickname to the local user table.
        WorkerNotifier.uploadEditInfo(1, "Annie");
        Intent done = edit.next();
        assertEquals("edit_info_success", done.getAction());
        assertEquals("Annie", ((User) done.getSerializableExtra("key_worker_data")).nickName);
        assertEquals(50, done.getIntExtra("key_worker_flag", 0));
        assertEquals(1, done.getIntExtra("key_worker_data_2", 0));
        assertEquals("Annie", query("SELECT nick_name FROM user WHERE id = 5"));

        // The value 99 is refused, and the fail broadcast still echoes 99 as key_worker_data_2.
        WorkerNotifier.uploadEditInfo(99, "x");
        Intent refused = edit.next();
        assertEquals("edit_info_fail", refused.getAction());
        assertEquals(99, refused.getIntExtra("key_worker_data_2", 0));
    }

    @Test
    public void logoutClearsTheLoggedInUser() throws Exception {
        Broadcasts logout = new Broadcasts("setting_logout_success", "setting_logout_fail");
        // Saves Ann locally and marks her logged in, so logout has a logged-in row to clear.
        DataRecorder.saveUser(user(5, "ann@x.cn"));
        DatabaseConnection conn = DatabaseManager.getInstance().openConnection();
        UserDao.getInstance().updateLoginUser(conn, 5);
        DatabaseManager.getInstance().closeConnection();

        WorkerNotifier.logout("ann@x.cn");
        assertEquals("setting_logout_success", logout.next().getAction());
        assertEquals("0", query("SELECT is_login FROM user WHERE id = 5"));

        // A second logout for the same email gets the fail action.
        WorkerNotifier.logout("ann@x.cn");
        assertEquals("setting_logout_fail", logout.next().getAction());
    }

    @Test
    public void qqLoginOfAKnownAccountSignsIn() throws Exception {
        Broadcasts login = new Broadcasts("third_login_success", "third_login_fail");
        // The token matches Ann's qqToken, so she is signed in as the current user with is_login
        // 1.
        ThirdLoginHelper.loginWithTencent(new Tencent("qq-ann", profile("广东", "女")));

        assertEquals("third_login_success", login.next().getAction());
        assertEquals(5, VVPApplication.app.currentUser.id);
        assertEquals("1", query("SELECT is_login FROM user WHERE id = 5"));
    }

    @Test
    public void qqLoginOfAnUnknownAccountAsksToBindAPhone() throws Exception {
        Broadcasts login = new Broadcasts("third_login_bind_pn");
        // An unknown token leads to phone binding: a pending user is built from the profile, with
        // province "广东" as 19, gender "男" as 1 and nickname "Q". The avatar is downloaded from the
        // served PNG.
        ThirdLoginHelper.loginWithTencent(new Tencent("qq-new", profile("广东", "男")));

        User pending = (User) login.next().getSerializableExtra("key_worker_data");
        assertEquals(19, pending.provinceId);
        assertEquals(1, pending.sex);
        assertEquals("Q", pending.nickName);
        assertEquals(19, VVPApplication.app.pendingUser.provinceId);
        assertNotNull(VVPApplication.app.pendingAvatar);
    }

    @Test
    public void qqLoginOfAKickedAccountOrWithoutProfile() throws Exception {
        Broadcasts login = new Broadcasts("third_login_kick_member", "third_login_fail");
        // Bob's kicked flag gives the kick action with his user in the extras, even with an empty
        // profile.
        ThirdLoginHelper.loginWithTencent(new Tencent("qq-bob", profile("", "")));
        Intent kicked = login.next();
        assertEquals("third_login_kick_member", kicked.getAction());
        assertEquals(6, ((User) kicked.getSerializableExtra("key_worker_data")).id);

        // A null profile makes Ann's login fail.
        ThirdLoginHelper.loginWithTencent(new Tencent("qq-ann", null));
        assertEquals("third_login_fail", login.next().getAction());
    }

    @Test
    public void requestsThatKeepTimingOutFailAfterTheirRetries() throws Exception {
        Broadcasts failed = new Broadcasts("edit_info_fail", "third_login_fail");
        VVPApplication.app.currentUser = user(5, "ann@x.cn");
        JSONObject profile = profile("广东", "女");
        // The accept thread adds sockets while the test thread reads the size, so the list must
        // allow concurrent access.
        List<Socket> taken = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port.
        ServerSocket silent = new ServerSocket(0);
        new Thread(() -> {
            try {
                // Every connection is accepted and held without an answer, so each request times
                // out; closing the socket in finally makes accept throw and ends the loop.
                while (true) {
                    taken.add(silent.accept());
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
        VVPApplication.app.secretKeys.apiServerUrl = "http://localhost:" + silent.getLocalPort();
        // The client is a private static field, read by reflection to cut its timeout to 1000 ms;
        // finally sets it back to 10000.
        Field client = ApiRequester.class.getDeclaredField("client");
        client.setAccessible(true);
        ((SyncHttpClient) client.get(null)).setTimeout(1000);
        try {
            WorkerNotifier.uploadEditInfo(1, "Annie");
            assertEquals("edit_info_fail", failed.next().getAction());
            // One connection for the first attempt plus one per retry.
            assertEquals(1 + ApiRequester.MAX_RETRIES, taken.size());

            ThirdLoginHelper.loginWithTencent(new Tencent("qq-ann", profile));
            assertEquals("third_login_fail", failed.next().getAction());
            // The total reaches 2 + 2 * MAX_RETRIES, so the QQ login also made 1 + MAX_RETRIES
            // attempts.
            assertEquals(2 + 2 * ApiRequester.MAX_RETRIES, taken.size());
        } finally {
            ((SyncHttpClient) client.get(null)).setTimeout(10000);
            silent.close();
        }
    }

    /**
     * Serves an 8x8 PNG as the avatar and returns a QQ profile JSON with nickname "Q", that
     * avatar's URL, and the given province and gender.
     */
    private JSONObject profile(String province, String gender) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        backend.serve("avatar.png", png.toByteArray());
        return new JSONObject().put("nickname", "Q").put("figureurl_qq_2", backend.server.url() + "/avatar.png")
                .put("province", province).put("gender", gender);
    }

    private static User user(int id, String email) {
        // A local user with the given id and email and nickname "Ann"; the remaining fields are
        // zero or empty.
        return new User(id, 0, 0, 0L, 0.0, email, "", "Ann", "", "", "", "", 1, 0, 0L);
    }

    private static String query(String sql) {
        DatabaseConnection conn = DatabaseManager.getInstance().openConnection();
        try {
            // stringForQuery returns the first column of the first row as text.
            return DatabaseUtils.stringForQuery(conn.db, sql, null);
        } finally {
            DatabaseManager.getInstance().closeConnection();
        }
    }
}
