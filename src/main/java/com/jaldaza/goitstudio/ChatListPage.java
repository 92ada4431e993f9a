package com.jaldaza.goitstudio;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaldaza.goitstudio.net.Api;
import com.jaldaza.goitstudio.ui.AvatarLoader;
import com.jaldaza.goitstudio.ui.UiKit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** ChatListPage: 会话列表（头像 / 昵称 / 最后一条消息 / 时间 / 未读数），点按进入聊天。 */
public class ChatListPage extends FrameLayout {
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    private static Handler MAIN = new Handler(Looper.getMainLooper());
    private LinearLayout list;
    private TextView emptyView;
    private boolean loading = false;

    public ChatListPage(Context ctx) {
        super(ctx);
        setBackgroundColor(UiKit.COLOR_BG);
        buildUi();
    }

    private void buildUi() {
        LinearLayout content = pageFrame(this, "聊天");
        list = UiKit.column(getContext());
        content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        emptyView = UiKit.tv(getContext(), "暂无会话\n去好友页找人聊聊吧", 13, UiKit.COLOR_TEXT3, false);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setPadding(0, UiKit.dp(getContext(), 40), 0, 0);
        emptyView.setVisibility(View.GONE);
        content.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * 标签页骨架，与「我的」「设置」同样式：铺满的滚动内容列，上方叠一行大标题。返回内容列。
     */
    static LinearLayout pageFrame(FrameLayout page, String titleText) {
        Context c = page.getContext();
        ScrollView scroll = new ScrollView(c);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = UiKit.column(c);
        content.setPadding(UiKit.dp(c, 12), UiKit.dp(c, 56), UiKit.dp(c, 12), UiKit.dp(c, 20));
        scroll.addView(content);
        page.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Title bar overlay
        LinearLayout titleBar = UiKit.row(c);
        titleBar.setPadding(UiKit.dp(c, 16), UiKit.dp(c, 4), UiKit.dp(c, 16), UiKit.dp(c, 6));
        TextView title = UiKit.tv(c, titleText, 22, UiKit.COLOR_TEXT, true);
        titleBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.addView(titleBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return content;
    }

    /** 列表里的一张卡片，外包一层上下间距。 */
    static View spaced(View card) {
        LinearLayout wrap = UiKit.column(card.getContext());
        wrap.setPadding(0, UiKit.dp(card.getContext(), 4), 0, UiKit.dp(card.getContext(), 4));
        wrap.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return wrap;
    }

    public void refresh() {
        if (loading) return;
        loading = true;
        POOL.execute(new FetchConversationsTask());
    }

    private void render(ArrayList<JSONObject> items) {
        list.removeAllViews();
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        for (JSONObject c : items) list.addView(conversationRow(c));
    }

    private View conversationRow(JSONObject c) {
        JSONObject peer = pickObj(c, "peer", "friend", "user", "target");
        final String uid = pick(peer, "uid", "id");
        String name = pick(peer, "nickname", "name", "username");
        final String nick = name.length() == 0 ? "用户" + uid : name;
        final String avatarUrl = pick(peer, "avatar");
        int unread = c.optInt("unread", c.optInt("unread_count", 0));

        LinearLayout row = UiKit.row(getContext());
        row.setPadding(UiKit.dp(getContext(), 12), UiKit.dp(getContext(), 10),
                       UiKit.dp(getContext(), 12), UiKit.dp(getContext(), 10));
        row.setBackground(UiKit.solidDp(getContext(), UiKit.COLOR_SURFACE, UiKit.radius(getContext())));

        ImageView av = new ImageView(getContext());
        int as = UiKit.dp(getContext(), 40);
        LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(as, as);
        al.rightMargin = UiKit.dp(getContext(), 10);
        row.addView(av, al);
        AvatarLoader.load(getContext(), av, uid, avatarUrl);

        LinearLayout info = UiKit.column(getContext());
        LinearLayout top = UiKit.row(getContext());
        top.addView(UiKit.tv(getContext(), nick, 14, UiKit.COLOR_TEXT, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(UiKit.tv(getContext(), friendlyTime(pick(c, "last_time", "time", "updated_at")), 10, UiKit.COLOR_TEXT3, false));
        info.addView(top);
        LinearLayout bottom = UiKit.row(getContext());
        TextView last = UiKit.tv(getContext(), pick(c, "last_message", "last_msg", "content"), 12, UiKit.COLOR_TEXT2, false);
        last.setSingleLine(true);
        bottom.addView(last, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (unread > 0) {
            TextView badge = UiKit.tv(getContext(), unread > 99 ? "99+" : String.valueOf(unread), 10, 0xFFFFFFFF, true);
            badge.setGravity(Gravity.CENTER);
            badge.setMinWidth(UiKit.dp(getContext(), 18));
            badge.setPadding(UiKit.dp(getContext(), 5), 0, UiKit.dp(getContext(), 5), 0);
            badge.setBackground(UiKit.solidDp(getContext(), UiKit.COLOR_RED, UiKit.pillRadius(getContext())));
            bottom.addView(badge, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UiKit.dp(getContext(), 18)));
        }
        info.addView(bottom);
        row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        row.setOnClickListener(v -> {
            Intent i = new Intent(getContext(), ChatDetailActivity.class);
            i.putExtra("uid", uid);
            i.putExtra("nickname", nick);
            i.putExtra("avatar", avatarUrl);
            getContext().startActivity(i);
        });

        return spaced(row);
    }

    private class FetchConversationsTask implements Runnable {
        public void run() {
            try {
                JSONObject resp = Api.get("/api/chat/chat-conversations.php");
                JSONArray arr = pickArr(resp, "conversations", "list", "data", "items");
                final ArrayList<JSONObject> items = new ArrayList<JSONObject>();
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    if (o != null) items.add(o);
                }
                MAIN.post(() -> { loading = false; render(items); });
            } catch (Exception ex) {
                MAIN.post(() -> { loading = false; });
            }
        }
    }

    // ── 解析工具（各页面共用） ──

    /** 依次取 keys 中第一个非空值（数字也转成字符串）；obj 为 null 或都没有时返回 ""，从不返回 null。 */
    public static String pick(JSONObject obj, String... keys) {
        if (obj == null) return "";
        for (String k : keys) {
            Object v = obj.opt(k);
            if (v == null || v == JSONObject.NULL) continue;
            String s = String.valueOf(v);
            if (s.length() > 0) return s;
        }
        return "";
    }

    /** 依次取 keys 中第一个 JSONObject，没有则 null。 */
    public static JSONObject pickObj(JSONObject obj, String... keys) {
        if (obj == null) return null;
        for (String k : keys) {
            JSONObject o = obj.optJSONObject(k);
            if (o != null) return o;
        }
        return null;
    }

    /** 依次取 keys 中第一个 JSONArray，没有则 null。 */
    public static JSONArray pickArr(JSONObject obj, String... keys) {
        if (obj == null) return null;
        for (String k : keys) {
            JSONArray a = obj.optJSONArray(k);
            if (a != null) return a;
        }
        return null;
    }

    /**
     * 友好时间：接受秒级、毫秒级时间戳或 "yyyy-MM-dd HH:mm:ss" 形式。
     * 一分钟内「刚刚」，一小时内「N分钟前」，当天 HH:mm，当年 MM-dd HH:mm，更早 yyyy-MM-dd；
     * 无法解析时原样返回。
     */
    public static String friendlyTime(String t) {
        if (t == null) return "";
        t = t.trim();
        long sec;
        try {
            sec = Long.parseLong(t);
            // 毫秒转秒，与 ChatCache 同一规则
            if (sec > 100000000000L) sec = sec / 1000L;
        } catch (NumberFormatException e) {
            try {
                sec = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(t.replace('T', ' ')).getTime() / 1000L;
            } catch (Exception ex) {
                return t;
            }
        }
        long diff = System.currentTimeMillis() / 1000L - sec;
        if (diff < 60) return "刚刚";
        if (diff < 3600) return (diff / 60) + "分钟前";
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(sec * 1000L);
        Calendar now = Calendar.getInstance();
        String fmt;
        if (then.get(Calendar.YEAR) != now.get(Calendar.YEAR)) fmt = "yyyy-MM-dd";
        else if (then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) fmt = "HH:mm";
        else fmt = "MM-dd HH:mm";
        return new SimpleDateFormat(fmt, Locale.US).format(new Date(sec * 1000L));
    }
}
