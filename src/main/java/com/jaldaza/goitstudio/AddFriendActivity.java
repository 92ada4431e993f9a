/*
 * Lets the user search for other users by UID or name and send them friend requests. onCreate
 * builds every view in code once. The search button calls doSearch, which swaps the button for a
 * spinner and runs a SearchTask on a shared two-thread pool. That task parses the response off the
 * UI thread, then on the UI thread replaces the results list and refreshes the adapter. Each row's
 * add button passes its uid to sendRequest, whose SendRequestTask posts the request and then marks
 * that button as applied or shows an error.
 */
package com.jaldaza.goitstudio;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaldaza.goitstudio.net.Api;
import com.jaldaza.goitstudio.net.Session;
import com.jaldaza.goitstudio.ui.AvatarLoader;
import com.jaldaza.goitstudio.ui.UiKit;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AddFriendActivity —— 添加好友
 *   顶部标题 + 搜索框（UID 或用户名）→ 结果列表 → "添加"按钮发送好友请求
 *
 * 接口：
 *   /api/chat/chat-search.php?q=xxx —— 搜索用户
 *   /api/chat/chat-friend-request.php —— POST {action:"send", to, message} —— 发好友请求
 *
 * 说明：纯数字按 UID 精确查找。
 */
public class AddFriendActivity extends Activity {

    /**
     * Static, so every instance of this activity shares it: at most two searches or requests run
     * at once and later ones queue.
     */
    private static final ExecutorService POOL =
            Executors.newFixedThreadPool(2);

    private EditText input;
    private ImageView searchBtn;
    private ProgressBar searchSpinner;
    private ListView listView;
    private TextView emptyView;
    /**
     * Backing list for the adapter; worker tasks build a separate list and only clear and refill
     * this one inside runOnUiThread, so getCount and getView always see it from the UI thread.
     */
    private ArrayList<JSONObject> results = new ArrayList<JSONObject>();
    /**
     * Set in doSearch and reset on both the success and failure paths of SearchTask, so only one
     * search is in flight at a time.
     */
    private boolean searching = false;

    /**
     * Compares the screen width in dp against 400: for example 1080 px at density 3.0 is 360 dp,
     * which selects smallSize, while 1440 px at 3.0 is 480 dp, which selects normalSize.
     */
    private int pickForScreen(int normalSize, int smallSize) {
        return getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density < 400
                ? smallSize : normalSize;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both init calls run before buildUi, which is the first code here to use the UiKit
        // helpers.
        UiKit.init(this);
        Session.init(this);
        buildUi();
    }

    private void buildUi() {
        LinearLayout root = UiKit.column(this);
        root.setBackgroundColor(UiKit.COLOR_BG);

        // ===== 标题行 =====
        LinearLayout bar = UiKit.row(this);
        bar.setPadding(UiKit.dp(this, 8), UiKit.dp(this, 8), UiKit.dp(this, 8), UiKit.dp(this, 8));
        ImageView back = UiKit.iconBtn(this, R.drawable.ic_back,
                36, UiKit.COLOR_SURFACE2, UiKit.COLOR_PRIMARY);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        bar.addView(back);
        TextView t = UiKit.tv(this, "添加好友", 16, UiKit.COLOR_TEXT, true);
        t.setGravity(Gravity.CENTER);
        bar.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // An empty 36 dp view mirrors the back button's width so the weighted title stays centred
        // in the bar.
        bar.addView(new ImageView(this),
                new LinearLayout.LayoutParams(UiKit.dp(this, 36), UiKit.dp(this, 36)));
        root.addView(bar);

        // ===== 搜索行 =====
        LinearLayout sp = UiKit.row(this);
        sp.setPadding(UiKit.dp(this, 14), UiKit.dp(this, 6), UiKit.dp(this, 14), UiKit.dp(this, 12));
        input = UiKit.edit(this, "输入对方 UID 或用户名");
        input.setPadding(UiKit.dp(this, 14), 0, UiKit.dp(this, 14), 0);
        input.setBackground(UiKit.solidDp(this, UiKit.COLOR_SURFACE, UiKit.radius(this)));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, UiKit.dp(this, 44), 1);
        ip.rightMargin = UiKit.dp(this, 8);
        sp.addView(input, ip);
        // 按钮：未搜索显示 ic_search 图标，搜索中显示 ProgressBar
        FrameLayout st = new FrameLayout(this);
        // The button and spinner share one 44 dp square in the FrameLayout; only one is visible at
        // a time, so the search row keeps its width while loading.
        int bsz = UiKit.dp(this, 44);
        searchBtn = UiKit.iconBtn(this, R.drawable.ic_search, 44, UiKit.COLOR_PRIMARY, Color.WHITE);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { doSearch(); }
        });
        st.addView(searchBtn, new FrameLayout.LayoutParams(bsz, bsz));
        searchSpinner = new ProgressBar(this);
        int ssz = UiKit.dp(this, 22);
        FrameLayout.LayoutParams sp2 =
                new FrameLayout.LayoutParams(ssz, ssz);
        sp2.gravity = Gravity.CENTER;
        searchSpinner.setLayoutParams(sp2);
        searchSpinner.setIndeterminate(true);
        searchSpinner.setVisibility(View.GONE);
        st.addView(searchSpinner);
        sp.addView(st, new LinearLayout.LayoutParams(bsz, bsz));
        root.addView(sp);

        // 结果列表
        listView = new ListView(this);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setSelector(android.R.color.transparent);
        // getView ignores convertView and builds a fresh row for every position; getItemId is
        // simply the position.
        listView.setAdapter(new BaseAdapter() {
            public int getCount() { return results.size(); }
            public Object getItem(int p) { return results.get(p); }
            public long getItemId(int p) { return p; }
            public View getView(int pos, View convertView, ViewGroup parent) {
                JSONObject u = results.get(pos);
                String uid  = ChatListPage.pick(u, "uid", "id");
                String name = pickDeep(u, "nickname", "name", "username", "display_name", "displayname");
                String email= pickDeep(u, "account", "email", "mail");
                String avatar = pickDeep(u, "avatar", "avatar_url", "avatarUrl", "icon", "head");
                // Name falls back first to the account/email and then to a generated label, e.g.
                // an entry holding only uid "42" shows "用户42".
                if (name.length() == 0) name = email;
                if (name.length() == 0) name = "用户" + uid;

                // 是否已是好友
                boolean isFriend = u.optBoolean("is_friend", false);

                // 整行容器：头像 + 文字列 + 按钮
                LinearLayout line = UiKit.row(AddFriendActivity.this);
                int rowPadH = UiKit.dp(AddFriendActivity.this, pickForScreen(12, 10));
                int rowPadV = UiKit.dp(AddFriendActivity.this, pickForScreen(10, 8));
                line.setPadding(rowPadH, rowPadV, rowPadH, rowPadV);
                line.setBackground(UiKit.solidDp(AddFriendActivity.this,
                        UiKit.COLOR_SURFACE, UiKit.radius(AddFriendActivity.this)));

                // 头像：有地址则加载图片，否则用字母头像
                int avSz = UiKit.dp(AddFriendActivity.this, pickForScreen(40, 34));
                View avView;
                if (avatar != null && avatar.trim().length() > 0) {
                    ImageView img = new ImageView(AddFriendActivity.this);
                    img.setLayoutParams(new LinearLayout.LayoutParams(avSz, avSz));
                    AvatarLoader.load(AddFriendActivity.this, img, uid, avatar);
                    avView = img;
                } else {
                    avView = letterAvatar(name, uid, avSz);
                }
                // Passing new params here replaces the ones set on the ImageView; the next lines
                // read them back to add the right margin.
                line.addView(avView, new LinearLayout.LayoutParams(avSz, avSz));
                LinearLayout.LayoutParams avp = (LinearLayout.LayoutParams) avView.getLayoutParams();
                avp.rightMargin = UiKit.dp(AddFriendActivity.this, pickForScreen(10, 8));
                avView.setLayoutParams(avp);

                // 文字列：昵称 + UID/账号
                LinearLayout col = UiKit.column(AddFriendActivity.this);
                col.setGravity(Gravity.CENTER_VERTICAL);
                col.setLayoutParams(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                col.addView(UiKit.tv(AddFriendActivity.this, name, pickForScreen(14, 13), UiKit.COLOR_TEXT, true));
                String sub = "UID " + uid;
                // The email is appended only when present and not already shown as the name, which
                // happens when the name fell back to it.
                if (email.length() > 0 && !email.equals(name)) sub += " · " + email;
                col.addView(UiKit.tv(AddFriendActivity.this, sub, pickForScreen(10, 9), UiKit.COLOR_TEXT3, false));
                line.addView(col);

                // "添加"按钮（已是好友则显示"已是好友"并禁用）
                TextView addBtn = UiKit.tv(AddFriendActivity.this,
                        isFriend ? "已是好友" : "＋ 添加",
                        pickForScreen(12, 11),
                        isFriend ? UiKit.COLOR_TEXT3 : Color.WHITE, true);
                addBtn.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                        UiKit.dp(AddFriendActivity.this, pickForScreen(64, 58)),
                        UiKit.dp(AddFriendActivity.this, pickForScreen(34, 30)));
                addBtn.setLayoutParams(bp);
                addBtn.setBackground(UiKit.solidDp(AddFriendActivity.this,
                        isFriend ? 0xFFEDE8F9 : UiKit.COLOR_PRIMARY,
                        UiKit.pillRadius(AddFriendActivity.this)));
                if (isFriend) {
                    // A disabled view does not deliver clicks, so the listener below never fires
                    // for existing friends.
                    addBtn.setEnabled(false);
                }
                final String fname = name;
                addBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The clicked view itself is handed over so the task can relabel that
                        // exact button once the server answers.
                        sendRequest(uid, fname, (TextView) v);
                    }
                });
                line.addView(addBtn);

                // 外层加点上下间距
                LinearLayout wrap = UiKit.column(AddFriendActivity.this);
                int sp = UiKit.dp(AddFriendActivity.this, pickForScreen(5, 4));
                wrap.setPadding(0, sp, 0, sp);
                wrap.addView(line, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                return wrap;
            }
        });
        // The list and the empty view both take weight 1; setEmptyView below hides whichever one
        // does not apply, so the visible one fills the remaining height.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // 空状态
        emptyView = UiKit.tv(this, "输入 UID 或用户名搜索用户\n纯数字按 UID 精确查找", 13, UiKit.COLOR_TEXT3, false);
        emptyView.setGravity(Gravity.CENTER);
        root.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
        listView.setEmptyView(emptyView);
    }

    private void doSearch() {
        // Taps that arrive while a search is running are dropped here.
        if (searching) return;              // 防重复点击
        String q = input.getText().toString().trim();
        // Input that is empty after trimming shows a toast and returns before searching is set, so
        // no task is queued.
        if (q.length() == 0) { UiKit.toast(this, "请输入对方 UID 或用户名"); return; }
        searching = true;
        searchBtn.setVisibility(View.GONE);
        searchSpinner.setVisibility(View.VISIBLE);
        POOL.execute(new SearchTask(q));
    }

    /** 在返回对象里找用户字段，找不到再到 profile/user/info 子对象里找 */
    private String pickDeep(JSONObject o, String... keys) {
        // Top-level keys are tried first; only if none gives a non-empty value is the first of
        // profile/user/info used. For example, {"user":{"name":"Bo"}} yields "Bo" for the name
        // keys.
        String v = ChatListPage.pick(o, keys);
        if (v.length() == 0) {
            JSONObject sub = ChatListPage.pickObj(o, "profile", "user", "info");
            if (sub != null) v = ChatListPage.pick(sub, keys);
        }
        return v;
    }

    /** 字母头像 */
    private View letterAvatar(String name, String uid, int sizePx) {
        String ch = "?";
        try {
            if (name != null && name.length() > 0) {
                char c = name.charAt(0);
                // Only lowercase letters are uppercased ("alice" gives "A"); digits and other
                // scripts are kept as is, and an empty name keeps "?".
                ch = String.valueOf(Character.isLowerCase(c) ? Character.toUpperCase(c) : c);
            }
        } catch (Throwable t) {}
        // Text size is derived from the avatar size: sizePx / density gives dp, then divided by
        // 2.5, so a 40 dp avatar gets 16 and a 34 dp avatar gets 13.6.
        TextView av = UiKit.tv(this, ch, sizePx / (getResources().getDisplayMetrics().density * 2.5f), Color.WHITE, true);
        av.setGravity(Gravity.CENTER);
        av.setLayoutParams(new LinearLayout.LayoutParams(sizePx, sizePx));
        int[] colors = {0xFF5B72C2, 0xFF8F62C1, 0xFF4E9B7A, 0xFFC0794E, 0xFF4E86B8, 0xFFB85C6E};
        // The uid hash modulo six picks the colour, so the same uid always gets the same
        // background; a null uid uses the first colour.
        int idx = Math.abs(uid != null ? uid.hashCode() : 0) % colors.length;
        // A corner radius of half the size turns the square background into a circle.
        av.setBackground(UiKit.solid(colors[idx], sizePx / 2f));
        return av;
    }

    /** 发送好友请求（传 UID + 消息） */
    private void sendRequest(String toUid, String name, TextView btn) {
        // The button is not changed here; its label changes only after the task's reply reaches
        // the UI thread.
        POOL.execute(new SendRequestTask(toUid, btn, name));
    }

    private class SearchTask implements Runnable {
        private final String q;
        SearchTask(String q) { this.q = q; }
        public void run() {
            try {
                // The query is URL-encoded before being appended to the search path.
                JSONObject resp = Api.get("/api/chat/chat-search.php?q=" + Api.encode(q));
                // The user array may sit under any of several keys; if none matches, list is null
                // and the results become empty.
                JSONArray list = ChatListPage.pickArr(resp, "results", "users", "list", "data");
                final ArrayList<JSONObject> out = new ArrayList<JSONObject>();
                if (list != null) for (int i = 0; i < list.length(); i++) {
                    // Entries that are not JSON objects are skipped rather than added as nulls.
                    JSONObject o = list.optJSONObject(i);
                    if (o != null) out.add(o);
                }
                // The parsed list is swapped in only on the UI thread, together with restoring the
                // icon and clearing the flag.
                runOnUiThread(new Runnable() { public void run() {
                    searching = false;
                    searchBtn.setVisibility(View.VISIBLE);     // 恢复搜索图标
                    searchSpinner.setVisibility(View.GONE);    // 隐藏 loading
                    results.clear(); results.addAll(out);
                    ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
                    // An empty result still replaces the old list, so the empty view reappears
                    // alongside the toast.
                    if (results.isEmpty()) UiKit.toast(AddFriendActivity.this, "未找到该用户");
                } });
            } catch (final Exception e) {
                // On failure the previous results stay on screen; only the button state and flag
                // are restored.
                runOnUiThread(new Runnable() { public void run() {
                    searching = false;
                    searchBtn.setVisibility(View.VISIBLE);
                    searchSpinner.setVisibility(View.GONE);
                    UiKit.toast(AddFriendActivity.this, "搜索失败：" + e.getMessage());
                } });
            }
        }
    }

    private class SendRequestTask implements Runnable {
        private final String toUid, name; private final TextView btn;
        SendRequestTask(String to, TextView b, String n) { toUid = to; btn = b; name = n; }
        public void run() {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "send");
                body.put("to", toUid);
                // The greeting is built from the signed-in user's nickname as reported by Session.
                body.put("message", "我是 " + Session.myNickname());
                Api.post("/api/chat/chat-friend-request.php", body);
                runOnUiThread(new Runnable() { public void run() {
                    if (btn != null) { btn.setText("已申请"); btn.setAlpha(0.6f); btn.setEnabled(false); }
                    UiKit.toast(AddFriendActivity.this, "已向 " + name + " 发送申请");
                } });
            } catch (final Exception e) {
                runOnUiThread(new Runnable() { public void run() {
                    String msg = e.getMessage();
                    // An error message containing "dedup" is treated as an earlier request already
                    // on record: the button gets the same disabled "已申请" state as on success.
                    // Other errors leave it enabled so the user can retry.
                    if (msg != null && msg.contains("dedup")) {
                        if (btn != null) { btn.setText("已申请"); btn.setAlpha(0.6f); btn.setEnabled(false); }
                        UiKit.toast(AddFriendActivity.this, "申请已发送过，等待对方通过");
                    } else {
                        UiKit.toast(AddFriendActivity.this, "发送失败：" + msg);
                    }
                } });
            }
        }
    }
}
