package com.jaldaza.goitstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jaldaza.goitstudio.net.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ChatCache and FriendRequestKeeper: what they keep, in which order, for whom. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private Context ctx;

    @Before
    public void init() throws Exception {
        TestEnv.server();
        ctx = RuntimeEnvironment.getApplication();
    }

    private static void as(String account) throws Exception {
        Session.saveUser(new JSONObject().put("account", account).put("uid", account.length()));
    }

    private static JSONObject msg(String id, long time, String text) throws Exception {
        return new JSONObject().put("id", id).put("time", time).put("text", text);
    }

    private static String texts(JSONArray a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length(); i++) sb.append(a.optJSONObject(i).optString("text")).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void chatCacheDedupsByIdOrdersByTimeKeepsTheLast50PerAccount() throws Exception {
        as("alice@cache.io");
        ArrayList<JSONObject> batch = new ArrayList<>();
        batch.add(msg("2", 1700000200L, "second"));
        batch.add(msg("1", 1700000100000L, "first"));   // milliseconds count as seconds
        batch.add(msg("3", 1700000300L, "third"));
        ChatCache.save(ctx, "peer", batch);
        ChatCache.append(ctx, "peer", msg("2", 1700000200L, "second edited"));
        assertEquals("first second edited third", texts(ChatCache.load(ctx, "peer")));
        assertNull(ChatCache.load(ctx, "other-peer"));

        ArrayList<JSONObject> many = new ArrayList<>();
        for (int i = 1; i <= 60; i++) many.add(msg("m" + i, 1800000000L + i, "t" + i));
        ChatCache.save(ctx, "busy", many);
        JSONArray last = ChatCache.load(ctx, "busy");
        assertEquals(50, last.length());
        assertEquals("t11", last.getJSONObject(0).getString("text"));
        assertEquals("t60", last.getJSONObject(49).getString("text"));

        as("bob@cache.io");
        assertNull(ChatCache.load(ctx, "peer"));
        as("alice@cache.io");
        assertEquals(3, ChatCache.load(ctx, "peer").length());
    }

    @Test
    public void handledRequestsAreKeptPerAccount() throws Exception {
        as("carol@keeper.io");
        FriendRequestKeeper.add(ctx, "17");
        FriendRequestKeeper.add(ctx, "");
        assertTrue(FriendRequestKeeper.contains(ctx, "17"));
        assertFalse(FriendRequestKeeper.contains(ctx, ""));
        as("dave@keeper.io");
        assertFalse(FriendRequestKeeper.contains(ctx, "17"));
        as("carol@keeper.io");
        assertEquals(1, FriendRequestKeeper.load(ctx).size());
    }
}
