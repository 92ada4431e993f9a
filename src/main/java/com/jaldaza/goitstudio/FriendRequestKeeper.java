/*
 * Stores, per account, the set of friend-request identifiers that have already been handled, in
 * one private SharedPreferences file. Every call goes through key, which reads the current account
 * each time, so a different logged-in user sees a different set. load returns a copy that callers
 * may change, add writes back only new values, and contains checks membership. Any storage error
 * produces an empty set, false or a silently skipped write.
 */
package com.jaldaza.goitstudio;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaldaza.goitstudio.net.Session;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * 好友请求「已处理」标识的持久化，按账号隔离。
 *
 * 存储 SharedPreferences「jaldaza_fr_handled」，键 "h_<账号>"，值 Set&lt;String&gt; 已处理标识。
 */
public class FriendRequestKeeper {

    private static final String SP = "jaldaza_fr_handled";

    // ---- 已处理请求标识 Set<String>，按账号隔离 ----

    public static Set<String> load(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);
            Set<String> v = sp.getStringSet(key(ctx), null);
            // The result is copied because the set returned by getStringSet must not be modified
            // in place.
            return v == null ? new HashSet<String>() : new HashSet<String>(v);
        } catch (Throwable t) {
            return new HashSet<String>();
        }
    }

    public static void save(Context ctx, Set<String> set) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);
            // apply writes asynchronously, and a fresh copy is stored so that later changes to the
            // caller's set do not leak into preferences.
            sp.edit().putStringSet(key(ctx), new HashSet<String>(set)).apply();
        } catch (Throwable ignore) {
        }
    }

    public static void add(Context ctx, String reqIdOrNorm) {
        if (reqIdOrNorm == null || reqIdOrNorm.length() == 0) return;
        Set<String> s = load(ctx);
        // Writes only when the value is new, so duplicate adds do not trigger a write.
        if (!s.contains(reqIdOrNorm)) {
            s.add(reqIdOrNorm);
            save(ctx, s);
        }
    }

    public static boolean contains(Context ctx, String reqIdOrNorm) {
        if (reqIdOrNorm == null || reqIdOrNorm.length() == 0) return false;
        try { return load(ctx).contains(reqIdOrNorm); } catch (Throwable t) { return false; }
    }

    // ---- 按账号区分的存储键（账号 → uid → guest） ----

    private static String key(Context ctx) {
        String uid = "";
        try {
            JSONObject u = Session.getUser();
            if (u != null) uid = u.optString("account", "");
        } catch (Throwable ignore) { }
        // Falls back from the account field to myUid, then to "guest". For example, no account
        // with uid "42" gives the key "h_42".
        if (uid.length() == 0) uid = Session.myUid();
        if (uid.length() == 0) uid = "guest";
        return "h_" + uid;
    }
}
