package com.jaldaza.goitstudio;

import static com.jaldaza.goitstudio.TestEnv.click;
import static com.jaldaza.goitstudio.TestEnv.find;
import static com.jaldaza.goitstudio.TestEnv.first;
import static com.jaldaza.goitstudio.TestEnv.texts;
import static com.jaldaza.goitstudio.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jaldaza.goitstudio.net.Session;
import com.jaldaza.stub.StubServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    private static String uid(JSONObject u) throws Exception { return u.getString("uid"); }

    private static String request(JSONObject from, JSONObject to, String msg) throws Exception {
        return TestEnv.server().sendRequest(uid(from), uid(to), msg).getString("id");
    }

    private static void befriend(JSONObject a, JSONObject b) throws Exception {
        TestEnv.server().friendAction(uid(b), new JSONObject().put("action", "accept").put("id", request(a, b, "")));
    }

    private static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static View row(ListView l, int i) { return l.getAdapter().getView(i, null, l); }

    private static void toastIs(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void friendsTabListsFriendsWithEntriesAndANoticeDot() throws Exception {
        JSONObject me = TestEnv.loggedIn("我");
        JSONObject amy = TestEnv.newUser("Amy");
        JSONObject bob = TestEnv.newUser("Bob");
        befriend(me, amy);
        befriend(bob, me);
        String waiting = request(TestEnv.newUser("Carl"), me, "加我");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(android.R.id.content), "好友");
        FriendsPage page = first(main.findViewById(android.R.id.content), FriendsPage.class);
        waitFor(() -> find(page, "Amy") != null && find(page, "Bob") != null);
        View dot = ReflectionHelpers.getField(page, "notifyDot");
        waitFor(() -> dot.getVisibility() == View.VISIBLE);

        click(page, "Amy");
        android.content.Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(uid(amy), open.getStringExtra("uid"));
        click(page, "添加好友");
        assertEquals(AddFriendActivity.class.getName(), started(main));
        click(page, "好友通知");
        assertEquals(FriendRequestsActivity.class.getName(), started(main));

        FriendRequestKeeper.add(main, waiting);
        page.refreshNotifyDot();
        waitFor(() -> dot.getVisibility() == View.GONE);
    }

    @Test
    public void addFriendSearchesByUidOrNameAndAsksOnce() throws Exception {
        JSONObject me = TestEnv.loggedIn("我");
        JSONObject target = TestEnv.newUser("搜索用户甲");
        befriend(me, TestEnv.newUser("搜索好友乙"));
        AddFriendActivity a = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        View search = ReflectionHelpers.getField(a, "searchBtn");
        EditText input = first(root, EditText.class);
        ListView list = first(root, ListView.class);
        search.performClick();
        assertEquals("请输入对方 UID 或用户名", ShadowToast.getTextOfLatestToast());

        input.setText(uid(target));
        search.performClick();
        waitFor(() -> list.getAdapter().getCount() == 1 && find(row(list, 0), "搜索用户甲") != null);
        assertTrue(texts(row(list, 0)).contains("UID " + uid(target) + " · " + target.getString("account")));

        input.setText("搜索好友乙");
        search.performClick();
        waitFor(() -> find(row(list, 0), "搜索好友乙") != null);
        assertFalse(find(row(list, 0), "已是好友").isEnabled());

        input.setText("用户甲");
        search.performClick();
        waitFor(() -> find(row(list, 0), "搜索用户甲") != null);
        TextView add = find(row(list, 0), "＋ 添加");
        add.performClick();
        toastIs("已向 搜索用户甲 发送申请");
        assertEquals("已申请", add.getText().toString());
        assertEquals(uid(me), TestEnv.server().pending(uid(target)).get(0).getString("from"));
        find(row(list, 0), "＋ 添加").performClick();
        toastIs("申请已发送过，等待对方通过");
        assertEquals(1, TestEnv.server().pending(uid(target)).size());

        input.setText("没有这个人");
        search.performClick();
        toastIs("未找到该用户");
    }

    @Test
    public void friendNoticesAcceptRejectWithdrawAndPullToRefresh() throws Exception {
        StubServer server = TestEnv.server();
        JSONObject me = TestEnv.loggedIn("我");
        JSONObject one = TestEnv.newUser("申请人一");
        JSONObject two = TestEnv.newUser("申请人二");
        JSONObject asked = TestEnv.newUser("被申请人");
        String r1 = request(one, me, "我是一号");
        String r2 = request(two, me, "我是二号");
        request(me, asked, "加个好友");
        FriendRequestsActivity a = Robolectric.buildActivity(FriendRequestsActivity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        ListView list = first(root, ListView.class);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(texts(row(list, 0)).contains("我是一号 · 刚刚"));

        find(row(list, 0), "接受").performClick();
        toastIs("已通过 申请人一");
        assertTrue(server.friendsOf(uid(me)).contains(uid(one)));
        find(row(list, 0), "拒绝").performClick();
        toastIs("已拒绝 申请人二");
        assertTrue(server.pending(uid(me)).isEmpty());
        assertFalse(server.friendsOf(uid(me)).contains(uid(two)));
        assertTrue(FriendRequestKeeper.contains(a, r1) && FriendRequestKeeper.contains(a, r2));

        TestEnv.settle();   // the reloads after the answers are done
        click(root, "发出的申请");
        waitFor(() -> list.getAdapter().getCount() == 1 && find(row(list, 0), "被申请人") != null);
        find(row(list, 0), "撤回").performClick();
        toastIs("已撤回对 被申请人 的申请");
        assertTrue(server.pending(uid(asked)).isEmpty());

        TestEnv.settle();
        click(root, "收到的申请");
        waitFor(() -> list.getAdapter().getCount() == 0);
        TestEnv.settle();
        request(TestEnv.newUser("申请人三"), me, "");
        SwipeRefreshLayout swipe = pull(root);
        waitFor(() -> list.getAdapter().getCount() == 1 && !swipe.isRefreshing());
        assertTrue(texts(row(list, 0)).contains("申请人三"));
    }

    private static SwipeRefreshLayout pull(View root) {
        SwipeRefreshLayout swipe = first(root, SwipeRefreshLayout.class);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        return swipe;
    }

    @Test
    public void anAnswerOrWithdrawalThatFailsLeavesTheRequestToTryAgain() throws Exception {
        JSONObject me = TestEnv.loggedIn("我");
        String in = request(TestEnv.newUser("来申请的"), me, "");
        String out = request(me, TestEnv.newUser("被申请的"), "");
        String token = Session.accessToken();
        FriendRequestsActivity a = Robolectric.buildActivity(FriendRequestsActivity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        ListView list = first(root, ListView.class);
        waitFor(() -> list.getAdapter().getCount() == 1);
        Session.save("expired", "", Session.getUser());   // the server turns the POST down
        find(row(list, 0), "接受").performClick();
        waitFor(() -> !FriendRequestKeeper.contains(a, in));
        TestEnv.settle();
        Session.save(token, "", Session.getUser());
        pull(root);
        waitFor(() -> list.getAdapter().getCount() == 1 && find(row(list, 0), "来申请的") != null);

        TestEnv.settle();
        click(root, "发出的申请");
        waitFor(() -> list.getAdapter().getCount() == 1 && find(row(list, 0), "被申请的") != null);
        Session.save("expired", "", Session.getUser());
        find(row(list, 0), "撤回").performClick();
        waitFor(() -> !FriendRequestKeeper.contains(a, out));
        TestEnv.settle();
        Session.save(token, "", Session.getUser());
        pull(root);
        TestEnv.settle();
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aSlowLoadOvertakenByATabSwitchIsDropped() throws Exception {
        JSONObject me = TestEnv.loggedIn("我");
        request(TestEnv.newUser("收到的人"), me, "");
        FriendRequestsActivity a = Robolectric.buildActivity(FriendRequestsActivity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        ListView list = first(root, ListView.class);
        View spinner = ReflectionHelpers.getField(a, "loadSpinner");
        waitFor(() -> list.getAdapter().getCount() == 1);
        TestEnv.settle();
        String api = System.getProperty("jaldaza.api");
        // A slow network for one request: a port that takes it and answers only when told.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("jaldaza.api", "http://127.0.0.1:" + slow.getLocalPort());
            click(root, "发出的申请");
            try (Socket s = slow.accept()) {
                System.setProperty("jaldaza.api", api);
                click(root, "收到的申请");
                waitFor(() -> spinner.getVisibility() == View.GONE);
                BufferedReader head = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                while (!head.readLine().isEmpty()) { }
                byte[] body = "{\"requests\":[{\"id\":\"0\",\"to_user\":{\"uid\":\"0\",\"nickname\":\"迟到的\"}}]}"
                        .getBytes(StandardCharsets.UTF_8);
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: "
                        + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                s.getOutputStream().write(body);
            }
        } finally {
            System.setProperty("jaldaza.api", api);
        }
        TestEnv.settle();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(texts(row(list, 0)).contains("收到的人"));
    }

    @Test
    public void requestHandledElsewhereCountsAsDoneAndStaysHidden() throws Exception {
        JSONObject me = TestEnv.loggedIn("我");
        JSONObject gone = TestEnv.newUser("撤回者");
        request(gone, me, "");
        FriendRequestsActivity a = Robolectric.buildActivity(FriendRequestsActivity.class).setup().get();
        ListView list = first(a.findViewById(android.R.id.content), ListView.class);
        waitFor(() -> list.getAdapter().getCount() == 1);
        TestEnv.server().friendAction(uid(gone), new JSONObject().put("action", "cancel").put("to", uid(me)));
        find(row(list, 0), "接受").performClick();
        toastIs("已通过 撤回者");
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertFalse(TestEnv.server().friendsOf(uid(me)).contains(uid(gone)));
    }
}
