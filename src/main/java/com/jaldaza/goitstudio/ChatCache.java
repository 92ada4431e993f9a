/*
 * Caches chat messages per signed-in account and conversation peer in one SQLite table, storing
 * each message's JSON text together with a message key and a timestamp in seconds. save writes a
 * batch inside one transaction, and append writes a single message; both go through upsertLocked,
 * which replaces any row that has the same (account, peer, mid) key. load reads back the 50 newest
 * rows for a peer and returns them oldest first. All public methods swallow errors, so a failing
 * database behaves like an empty cache.
 */
package com.jaldaza.goitstudio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaldaza.goitstudio.net.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天消息本地缓存（SQLite，无 android.util / Log）。按 (account, peer, mid) 去重。
 */
public class ChatCache {

    /**
     * Database helper for jaldaza_chat.db at schema version 1; the table's primary key is what
     * makes saving a message again replace its row rather than add one.
     */
    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context c) { super(c, "jaldaza_chat.db", null, 1); }
        @Override public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS chat_msgs("
                    + "account TEXT NOT NULL,"
                    + "peer TEXT NOT NULL,"
                    + "mid TEXT NOT NULL,"
                    + "data TEXT NOT NULL,"
                    + "ts INTEGER DEFAULT 0,"
                    + "PRIMARY KEY(account,peer,mid))");
            // Matches load's WHERE on account and peer plus its ORDER BY ts.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_peer ON chat_msgs(account,peer,ts)");
        }
        @Override public void onUpgrade(SQLiteDatabase db, int o, int n) {}
    }

    /**
     * Created lazily by db(); volatile so the double-checked lock there hands other threads a
     * fully built helper.
     */
    private static volatile Helper helper;
    private static final int SHOW = 50;

    private static SQLiteDatabase db(Context c) {
        if (helper == null) {
            synchronized (ChatCache.class) {
                // Uses the application context so the shared helper does not hold on to the
                // calling Activity.
                if (helper == null) helper = new Helper(c.getApplicationContext());
            }
        }
        return helper.getWritableDatabase();
    }

    private static String account() {
        try {
            JSONObject u = Session.getUser();
            // Messages are partitioned by the user's account field; with no user or an empty
            // account they are stored under "guest".
            if (u != null) { String a = u.optString("account", ""); if (a.length() > 0) return a; }
        } catch (Throwable ignored) {}
        return "guest";
    }

    private static String midOf(JSONObject m) {
        String id = ChatListPage.pick(m, "id", "message_id");
        // A message without an id is keyed by its content, so saving it again replaces its row and
        // two different messages keep a row each.
        if (id.length() == 0) id = "t" + m.toString().hashCode();
        return id;
    }

    private static long tsOf(JSONObject m) {
        try {
            // Takes the first of time, ts and created_at that is present; numeric strings are
            // parsed, and anything unparsable returns 0 through the catch.
            Object v = m.opt("time");
            if (v == null) v = m.opt("ts");
            if (v == null) v = m.opt("created_at");
            long s;
            if (v instanceof Number) s = ((Number) v).longValue();
            else if (v != null) s = Long.parseLong(String.valueOf(v).trim());
            else s = 0;
            // 毫秒转秒
            if (s > 100000000000L) s = s / 1000L;
            // Values above 100000000000 were taken as milliseconds and divided, so 1700000000000
            // becomes 1700000000.
            return s;
        } catch (Throwable e) { return 0; }
    }

    /** 读取最近 50 条（升序）；无缓存返回 null */
    public static JSONArray load(Context ctx, String peer) {
        Cursor c = null;
        try {
            if (peer == null || peer.length() == 0) return null;
            SQLiteDatabase d = db(ctx);
            // Takes the newest SHOW rows by ts; rows with ts 0 sort last and are the first to be
            // left out.
            c = d.query("chat_msgs", new String[]{"data"}, "account=? AND peer=?",
                    new String[]{account(), peer}, null, null, "ts DESC", String.valueOf(SHOW));
            ArrayList<JSONObject> rows = new ArrayList<JSONObject>();
            while (c.moveToNext()) {
                // A row whose data no longer parses as JSON is skipped, not fatal.
                try { rows.add(new JSONObject(c.getString(0))); } catch (Throwable ignored) {}
            }
            if (rows.isEmpty()) return null;
            JSONArray arr = new JSONArray();
            // Reverses the descending query so the returned array runs from oldest to newest.
            for (int i = rows.size() - 1; i >= 0; i--) arr.put(rows.get(i));
            return arr;
        } catch (Throwable e) {
            // null covers both no cached rows and a read error, so callers cannot tell the two
            // apart.
            return null;
        } finally {
            if (c != null) try { c.close(); } catch (Throwable ignored) {}
        }
    }

    /** 批量写入（去重） */
    public static void save(Context ctx, String peer, ArrayList<JSONObject> msgs) {
        if (msgs == null || msgs.isEmpty() || peer == null || peer.length() == 0) return;
        SQLiteDatabase d = null;
        try {
            d = db(ctx);
            // One transaction for the whole batch: an exception skips setTransactionSuccessful, so
            // endTransaction rolls back every row written so far.
            d.beginTransaction();
            // Account is read once per batch so every row in it shares the same owner.
            String acc = account();
            for (int i = 0; i < msgs.size(); i++) {
                JSONObject m = msgs.get(i);
                if (m == null) continue;
                upsertLocked(d, acc, peer, m);
            }
            d.setTransactionSuccessful();
        } catch (Throwable ignored) {
        } finally {
            if (d != null) try { d.endTransaction(); } catch (Throwable ignored) {}
        }
    }

    /** 单条追加/更新 */
    public static void append(Context ctx, String peer, JSONObject msg) {
        if (msg == null || peer == null || peer.length() == 0) return;
        try {
            SQLiteDatabase d = db(ctx);
            // Single insert with no explicit transaction; errors are dropped silently.
            upsertLocked(d, account(), peer, msg);
        } catch (Throwable ignored) {}
    }

    private static void upsertLocked(SQLiteDatabase d, String acc, String peer, JSONObject m) {
        ContentValues cv = new ContentValues();
        cv.put("account", acc);
        cv.put("peer", peer);
        cv.put("mid", midOf(m));
        cv.put("data", m.toString());
        cv.put("ts", tsOf(m));
        // CONFLICT_REPLACE deletes the row with the same (account, peer, mid) and inserts this
        // one, so saving a message again refreshes its data and ts.
        d.insertWithOnConflict("chat_msgs", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
