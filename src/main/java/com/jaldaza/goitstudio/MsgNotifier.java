package com.jaldaza.goitstudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.jaldaza.goitstudio.net.Api;
import com.jaldaza.goitstudio.net.Session;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** MsgNotifier: 静默轮询，有新消息时震动 + 系统通知。受 profile 开关控制。 */
public class MsgNotifier {
    private static final String CHANNEL_ID = "msg_alert";
    private static final int NOTIFY_ID = 1001;
    private static long MIN_ALERT_GAP_MS = 20000;   // 同一段时间最多弹一次
    private static long PERIOD_MS = 12000;

    private static Handler MAIN = new Handler(Looper.getMainLooper());
    // One check at a time, in order: a slow poll is never overtaken by the next one.
    private static final ExecutorService CHECKS = Executors.newSingleThreadExecutor();
    private static Runnable loop;
    private static int lastUnread = -1;
    private static long lastAlertAt = 0;

    public static void start(Context ctx) {
        Context app = ctx.getApplicationContext();
        stop();
        if (!Session.getNotifyEnabled()) return;
        if (!Session.isLoggedIn()) return;
        ensureChannel(app);
        loop = new PollLoop(app);
        MAIN.postDelayed(loop, 3000);
    }

    public static void stop() {
        if (loop != null) { MAIN.removeCallbacks(loop); loop = null; }
    }

    static class PollLoop implements Runnable {
        private final Context app;
        PollLoop(Context c) { this.app = c; }
        public void run() {
            check(app);
            MAIN.postDelayed(this, PERIOD_MS);
        }
    }

    private static void check(Context app) {
        CHECKS.execute(new CheckUnreadTask(app));
    }

    static class CheckUnreadTask implements Runnable {
        private final Context app;
        CheckUnreadTask(Context a) { app = a; }
        public void run() {
            try {
                if (!Session.isLoggedIn()) return;
                if (!Session.getNotifyEnabled()) return;
                JSONObject resp = Api.get("/api/chat/chat-conversations.php");
                int total = resp.optInt("unread_total", 0);
                int prev = lastUnread;
                lastUnread = total;
                boolean increased = (prev >= 0 && total > prev);
                if (!increased) return;
                if (total <= 0) return;
                long now = System.currentTimeMillis();
                if (now - lastAlertAt < MIN_ALERT_GAP_MS) return;
                lastAlertAt = now;

                String sender = "";
                JSONArray arr = ChatListPage.pickArr(resp, "conversations", "list", "data", "items");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject c = arr.optJSONObject(i);
                        if (c == null) continue;
                        int u = 0; try { u = c.optInt("unread", c.optInt("unread_count", 0)); } catch (Throwable ex) {}
                        if (u > 0) {
                            JSONObject p = ChatListPage.pickObj(c, "peer", "friend", "user", "target");
                            sender = ChatListPage.pick(p, "nickname", "name", "username");
                            break;
                        }
                    }
                }
                MAIN.post(new AlertRunnable(app, total, sender));
            } catch (Throwable t) {
                // silent
            }
        }

        class AlertRunnable implements Runnable {
            private final Context app;
            private final int total;
            private final String sender;
            AlertRunnable(Context a, int t, String s) { app = a; total = t; sender = s; }
            public void run() { alert(app, total, sender); }
        }
    }

    private static void alert(Context app, int total, String sender) {
        // Vibration
        try {
            Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator()) {
                v.vibrate(400);
            }
        } catch (Throwable ignored) {}

        // Notification
        try {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            String title = "腕聊";
            String text = ((sender.length() > 0) ? sender + " 发来 " : "") + total + " 条新消息";
            Intent ix = new Intent(app, MainActivity.class);
            ix.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(app, 0, ix,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                                            : PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                b = new Notification.Builder(app, CHANNEL_ID);
            } else {
                b = new Notification.Builder(app);
                b.setPriority(Notification.PRIORITY_HIGH);
            }
            b.setSmallIcon(R.drawable.ic_chat)
             .setContentTitle(title)
             .setContentText(text)
             .setAutoCancel(true)
             .setContentIntent(pi)
             .setOnlyAlertOnce(true);
            nm.notify(NOTIFY_ID, b.build());
        } catch (Throwable ignored) {}
    }

    private static void ensureChannel(Context app) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "腕聊消息提醒", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("收到新消息时震动并弹窗提醒");
            ch.enableVibration(true);
            ch.setVibrationPattern(new long[]{0, 300, 150, 300});
            nm.createNotificationChannel(ch);
        } catch (Throwable ignored) {}
    }
}
