/*
 * Checks two things: that Api failures surface as exceptions whose message is the HTTP status, a
 * colon and the server's text, and that Session has fixed defaults. Session.clear() ends the login
 * but keeps the notification and chat background settings. error() runs a call and returns its
 * exception message, and fails the test when the call throws nothing.
 */
package com.jaldaza.goitstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaldaza.goitstudio.net.Api;
import com.jaldaza.goitstudio.net.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionApiTest {

    interface Call { void run() throws Exception; }

    private static String error(Call call) {
        try {
            call.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("no error");
        // fail() always throws, but Java still needs a return statement here.
        return null;
    }

    @Test
    public void errorsCarryTheStatusAndTheServersText() throws Exception {
        TestEnv.server();
        Session.clear();
        // Without a login, an authenticated call gets 401.
        assertEquals("401:未登录或登录已过期", error(() -> Api.get("/api/chat/chat-friends.php")));
        // An unknown QR token gets 410. The token is passed through Api.encode.
        assertEquals("410:二维码已失效", error(() -> Api.getNoAuth("/api/qr/qr-status.php?t=" + Api.encode("无此码"))));
        TestEnv.loggedIn("错");
        // A message to uid "1", for which no user exists, gets 404.
        assertEquals("404:用户不存在", error(() -> Api.post("/api/chat/chat-send.php",
                new JSONObject().put("to", "1").put("text", "hi"))));
        JSONObject other = TestEnv.newUser("重复");
        JSONObject ask = new JSONObject().put("action", "send").put("to", other.getString("uid"));
        Api.post("/api/chat/chat-friend-request.php", ask);
        // Sending the same friend request twice gets 409 from the server, and its text starts with
        // "dedup".
        assertTrue(error(() -> Api.post("/api/chat/chat-friend-request.php", ask)).startsWith("409:dedup"));
    }

    @Test
    public void sessionDefaultsAndLogoutKeepSettings() throws Exception {
        TestEnv.server();
        Session.clear();
        assertFalse(Session.isLoggedIn());
        assertNull(Session.getUser());
        assertEquals("", Session.myUid());
        assertTrue(Session.getNotifyEnabled());
        // With no saved colour, the chat background defaults to opaque white.
        assertEquals(0xFFFFFFFF, Session.getChatBgColor());

        JSONObject me = TestEnv.loggedIn("会话");
        JSONObject copy = Session.getUser();
        // getUser() hands out a copy, so editing it leaves the stored nickname unchanged.
        copy.put("nickname", "改了没存");
        assertEquals("会话", Session.myNickname());
        Session.setNotifyEnabled(false);
        Session.setChatBgColor(0xFF2B2B33);
        assertEquals(me.getString("uid"), Session.myUid());

        // clear() drops the user but keeps the two settings changed above.
        Session.clear();
        assertFalse(Session.isLoggedIn());
        assertNull(Session.getUser());
        assertFalse(Session.getNotifyEnabled());
        assertEquals(0xFF2B2B33, Session.getChatBgColor());
    }
}
