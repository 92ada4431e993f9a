package com.jaldaza.goitstudio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldaza.goitstudio.net.Session;
import com.jaldaza.stub.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: the stand-in server in-process, the app's address settings pointed at it. */
final class TestEnv {
    private static StubServer server;

    static synchronized StubServer server() throws Exception {
        settle();
        if (server == null) {
            server = new StubServer(0);
            System.setProperty("jaldaza.api", "http://127.0.0.1:" + server.port());
            System.setProperty("jaldaza.update_api", "http://127.0.0.1:" + server.port() + StubServer.RELEASES_PATH);
        }
        Session.init(RuntimeEnvironment.getApplication());
        return server;
    }

    /** Waits until no other thread runs the app's code, so work started before is done. */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (busy() && System.currentTimeMillis() < end) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement f : e.getValue()) {
                if (f.getClassName().startsWith("com.jaldaza.goitstudio.")) return true;
            }
        }
        return false;
    }

    /** A new account on the server: {account, password, uid, nickname}. */
    static JSONObject newUser(String nickname) throws Exception {
        String account = "u" + UUID.randomUUID().toString().substring(0, 8) + "@test.io";
        JSONObject u = server().register(account, "secret1", nickname);
        return u.put("password", "secret1");
    }

    /** Logs the app in as a new user, as LoginActivity leaves the session. */
    static JSONObject loggedIn(String nickname) throws Exception {
        JSONObject u = newUser(nickname);
        JSONObject r = server().login(u.getString("account"), "secret1");
        Session.save(r.getString("access_token"), r.getString("refresh_token"), r.getJSONObject("user"));
        return u;
    }

    /** Runs the main looper and lets background threads work until cond holds (10 s at most). */
    static void waitFor(BooleanSupplier cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Texts of the visible TextViews under v, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The visible view showing exactly this text, or null. */
    static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The first view of this type under v, or null. */
    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks the visible view showing this text, or the nearest clickable parent of it. */
    static void click(View root, String text) {
        View v = find(root, text);
        assertTrue("no view shows " + text, v != null);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    private TestEnv() {}
}
