/*
 * Shows the user's friend requests in one list with an incoming tab and an outgoing tab, and lets
 * the user accept or reject an incoming request or withdraw an outgoing one. Each fetch and POST
 * runs on a shared two-thread pool and hands its result back through runOnUiThread. On the UI
 * thread, items, handled, dirIn and loadSeq are read and written. Each load() stamps its fetch
 * with a new number, so only the most recent result is applied, and any row whose id is in the
 * persisted handled set is filtered out. An action records the id in handled before its POST and
 * reloads once the POST returns.
 */
package com.jaldaza.goitstudio;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jaldaza.goitstudio.net.Api;
import com.jaldaza.goitstudio.ui.AvatarLoader;
import com.jaldaza.goitstudio.ui.UiKit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendRequestsActivity extends Activity {

    // Network calls run on a small pool to keep the UI thread responsive.
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);

    private ListView listView;
    private SwipeRefreshLayout swipe;
    /**
     * The ListView shows this view in its own place whenever the adapter has no rows, via
     * setEmptyView in buildUi.
     */
    private TextView emptyView;
    /**
     * Shown only for loads not started by a pull on the swipe layout, which has its own indicator.
     */
    private ProgressBar loadSpinner;

    private TextView tabIn, tabOut;
    /**
     * True selects the incoming tab. It decides the dir query sent by load() and whether rows get
     * accept and reject buttons or a withdraw button.
     */
    private boolean dirIn = true;
    /** Bumped by each load(); a result whose number is no longer current is dropped. */
    private int loadSeq = 0;

    /**
     * Rows the adapter shows. Each applied load replaces them and RemoveLocalRunnable trims them.
     * They are only touched on the UI thread.
     */
    private final ArrayList<JSONObject> items = new ArrayList<JSONObject>();
    /**
     * Ids of accepted, rejected or withdrawn requests are saved through FriendRequestKeeper across
     * launches. An id leaves the set again only when its POST fails.
     */
    private final Set<String> handled = new HashSet<String>(); // processed request ids

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        UiKit.init(this);
        // The handled ids must be loaded before the first load(), or its result would show rows
        // that were already dealt with.
        loadHandled();
        // buildUi must run before load(), which reads swipe and loadSpinner.
        buildUi();
        load();
    }

    // 响应式尺寸：窄屏用 smallDp，宽屏用 normalDp
    private int pickSizeForWidth(int normalDp, int smallDp) {
        // Converts the screen width from pixels to dp. For example, 1080 px at density 3.0 is 360
        // dp, which is under 400, so smallDp is returned.
        float dpw = getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density;
        return dpw < 400 ? smallDp : normalDp;
    }

    private void buildUi() {
        LinearLayout root = UiKit.column(this);
        root.setBackgroundColor(UiKit.COLOR_BG);

        // Header
        LinearLayout header = UiKit.row(this);
        int pad = UiKit.dp(this, 8);
        header.setPadding(pad, pad, pad, pad);

        ImageView back = UiKit.iconBtn(this, R.drawable.ic_back, 36,
                UiKit.COLOR_SURFACE2, UiKit.COLOR_PRIMARY);
        back.setOnClickListener(new BackClickListener());
        header.addView(back);

        TextView title = UiKit.tv(this, "好友通知", 16, UiKit.COLOR_TEXT, true);
        title.setGravity(Gravity.CENTER);
        // Zero width with weight 1 lets the title take all the space between the back button and
        // the spinner, keeping it centred.
        header.addView(title, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        loadSpinner = new ProgressBar(this);
        int s = UiKit.dp(this, 20);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
        lp.rightMargin = UiKit.dp(this, 8);
        loadSpinner.setLayoutParams(lp);
        loadSpinner.setIndeterminate(true);
        loadSpinner.setVisibility(View.GONE);
        header.addView(loadSpinner);

        root.addView(header);

        // 收到的申请 / 发出的申请 选项卡
        LinearLayout tabBar = UiKit.row(this);
        tabBar.setGravity(Gravity.CENTER);
        tabBar.setPadding(UiKit.dp(this, 14), UiKit.dp(this, 2),
                UiKit.dp(this, 14), UiKit.dp(this, 10));
        tabBar.setBackground(UiKit.solidDp(this, UiKit.COLOR_SURFACE2, UiKit.pillRadius(this)));
        // The incoming tab starts active, to match the initial value of dirIn.
        tabIn = segTab("收到的申请", true);
        tabOut = segTab("发出的申请", false);
        // Each tab gets half the bar, 40 dp tall, or 36 dp on screens narrower than 400 dp.
        tabBar.addView(tabIn, new LinearLayout.LayoutParams(0,
                UiKit.dp(this, pickSizeForWidth(40, 36)), 1));
        tabBar.addView(tabOut, new LinearLayout.LayoutParams(0,
                UiKit.dp(this, pickSizeForWidth(40, 36)), 1));
        root.addView(tabBar);

        // List + SwipeRefreshLayout
        swipe = new SwipeRefreshLayout(this);
        swipe.setColorSchemeColors(UiKit.COLOR_PRIMARY, UiKit.COLOR_GREEN);
        swipe.setOnRefreshListener(new RefreshListener());

        listView = new ListView(this);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setSelector(android.R.color.transparent);
        // The adapter keeps no data of its own. It reads the activity's items list each time.
        listView.setAdapter(new Adapter());
        swipe.addView(listView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero height with weight 1 makes the list fill whatever height the header and tab bar
        // leave.
        root.addView(swipe, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Empty view
        emptyView = UiKit.tv(this, "暂无通知", 13, UiKit.COLOR_TEXT3, false);
        emptyView.setGravity(Gravity.CENTER);
        root.addView(emptyView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
        // From here on, the ListView toggles emptyView's visibility by whether the adapter has any
        // rows.
        listView.setEmptyView(emptyView);
    }

    private TextView segTab(String text, boolean active) {
        // The active tab gets white bold text on the primary colour; the inactive one gets
        // secondary text on a transparent background. TabClickListener later restyles both the
        // same way.
        TextView t = UiKit.tv(this, text, pickSizeForWidth(13, 12),
                active ? Color.WHITE : UiKit.COLOR_TEXT2, active);
        t.setGravity(Gravity.CENTER);
        t.setBackground(UiKit.solidDp(this, active ? UiKit.COLOR_PRIMARY : Color.TRANSPARENT,
                UiKit.pillRadius(this)));
        // The click listener works out the direction from this label text, so the labels here and
        // in TabClickListener must match.
        t.setOnClickListener(new TabClickListener(text));
        return t;
    }

    private void load() {
        if (!swipe.isRefreshing()) loadSpinner.setVisibility(View.VISIBLE);
        // The number is bumped on the UI thread before queueing. The runnable keeps its own copy,
        // so apply and error steps can tell whether a newer load has started since.
        POOL.execute(new RefreshRequestsRunnable(dirIn, ++loadSeq));
    }

    private void loadHandled() {
        // The set is cleared first, so if the keeper throws partway, handled is left empty and
        // every returned row is shown.
        try { handled.clear(); handled.addAll(FriendRequestKeeper.load(this)); }
        catch (Throwable ignored) {}
    }
    /**
     * The whole set is written on every call, not just the changed id.
     */
    private void persistHandled() { FriendRequestKeeper.save(this, handled); }

    private void removeLocal(String id) {
        // Called from a click, this is already on the UI thread, so runOnUiThread runs the removal
        // at once, before the POST is queued.
        runOnUiThread(new RemoveLocalRunnable(id));
    }

    // ── 接受 / 拒绝请求 ──
    private void act(String action, String reqId, String otherName) {
        // A row without an id can be neither recorded nor sent, so nothing else happens.
        if (reqId.length() == 0) { UiKit.toast(this, "申请 ID 缺失"); return; }
        // The id is added to the handled set and persisted before the row is removed and before
        // the POST runs. A refresh that finishes while the POST is in flight therefore cannot
        // bring the row back. A failed POST takes the id out again, so the request can be retried.
        if (reqId.length() > 0) { handled.add(reqId); persistHandled(); }
        removeLocal(reqId);
        POOL.execute(new ActionRunnable(action, reqId, otherName));
    }

    // ── 主动撤回 / 取消发出的申请 ──
    // POST 服务端并在本地持久化移除
    private void cancelReq(String reqId, String otherUid, String otherName) {
        // The row is not removed from items here. It disappears on the reload that follows a
        // POST that did not fail, because its id is now in the handled set. An empty id is not
        // recorded, so such a row can come back if the server still returns it.
        if (reqId.length() > 0) { handled.add(reqId); persistHandled(); }
        // Unlike act, the POST identifies the request by the other user's uid; reqId is used only
        // for the handled set.
        POOL.execute(new CancelSendRunnable(reqId, otherUid, otherName));
    }

    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    class RefreshRequestsRunnable implements Runnable {
        // The direction and the load's number are taken on the UI thread when load() is called.
        private final boolean in;
        private final int seq;
        RefreshRequestsRunnable(boolean in, int seq) { this.in = in; this.seq = seq; }
        @Override
        public void run() {
            try {
                // The tab's direction travels as the dir query value, in or out.
                JSONObject r = Api.get("/api/chat/chat-friend-request.php?dir=" + (in ? "in" : "out"));
                // The array may sit under any of several keys. If none is found, arr is null and
                // the list stays empty, which clears the screen when applied.
                JSONArray arr = ChatListPage.pickArr(r, "requests", "list", "data", "items");
                final ArrayList<JSONObject> list = new ArrayList<JSONObject>();
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    // Entries that are not JSON objects are skipped.
                    JSONObject o = arr.optJSONObject(i); if (o != null) list.add(o);
                }
                // The list is built off the UI thread, and items is only replaced on the UI
                // thread.
                runOnUiThread(new ApplyRequestsRunnable(list));
            } catch (final Exception e) {
                runOnUiThread(new RefreshErrorRunnable(e));
            }
        }
        class ApplyRequestsRunnable implements Runnable {
            private final ArrayList<JSONObject> list;
            ApplyRequestsRunnable(ArrayList<JSONObject> list) { this.list = list; }
            @Override
            public void run() {
                // A later load has started (another tab or a refresh): its result counts.
                if (seq != loadSeq) return;
                // Each applied result replaces the whole list, so rows from the other tab do not
                // linger.
                items.clear();
                for (int i = 0; i < list.size(); i++) {
                    JSONObject o = list.get(i);
                    String id = ChatListPage.pick(o, "id", "request_id");
                    // A row with no id is always shown, since it can never be in the handled set.
                    if (id.length() > 0 && handled.contains(id)) continue;
                    items.add(o);
                }
                ((Adapter) listView.getAdapter()).notifyDataSetChanged();
                // Both indicators are turned off, whichever of them this load showed.
                loadSpinner.setVisibility(View.GONE);
                swipe.setRefreshing(false);
            }
        }
        class RefreshErrorRunnable implements Runnable {
            private final Exception e;
            RefreshErrorRunnable(Exception e) { this.e = e; }
            @Override
            public void run() {
                // An error from a superseded load is dropped without a toast, just as a stale
                // success is.
                if (seq != loadSeq) return;
                loadSpinner.setVisibility(View.GONE);
                swipe.setRefreshing(false);
                UiKit.toast(FriendRequestsActivity.this, "加载失败：" + e.getMessage());
            }
        }
    }

    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            load();
        }
    }

    class TabClickListener implements View.OnClickListener {
        private final String text;
        TabClickListener(String text) { this.text = text; }
        @Override
        public void onClick(View v) {
            boolean nextDirIn = text.equals("收到的申请");
            // Tapping the tab that is already active neither restyles nor reloads.
            if (nextDirIn == dirIn) return;
            dirIn = nextDirIn;
            tabIn.setBackground(UiKit.solidDp(FriendRequestsActivity.this,
                    dirIn ? UiKit.COLOR_PRIMARY : Color.TRANSPARENT,
                    UiKit.pillRadius(FriendRequestsActivity.this)));
            tabIn.setTextColor(dirIn ? Color.WHITE : UiKit.COLOR_TEXT2);
            tabIn.setTypeface(null, dirIn ? Typeface.BOLD : Typeface.NORMAL);
            tabOut.setBackground(UiKit.solidDp(FriendRequestsActivity.this,
                    !dirIn ? UiKit.COLOR_PRIMARY : Color.TRANSPARENT,
                    UiKit.pillRadius(FriendRequestsActivity.this)));
            tabOut.setTextColor(dirIn ? UiKit.COLOR_TEXT2 : Color.WHITE);
            tabOut.setTypeface(null, !dirIn ? Typeface.BOLD : Typeface.NORMAL);
            // Until the new result arrives, items still holds the previous tab's rows. Any result
            // from a load started earlier is then dropped by the loadSeq check. For example, with
            // a refresh as load 3 and this as load 4, load 3's result is ignored.
            load();
        }
    }

    private class Adapter extends BaseAdapter {
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int i) { return items.get(i); }
        @Override public long getItemId(int i) { return i; }
        /**
         * A fresh row is built on each call; convertView is not reused.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject o = items.get(position);
            JSONObject u = ChatListPage.pickObj(o, "from_user", "to_user", "user", "friend", "peer");
            if (u == null) {
                u = new JSONObject();
                try { u.put("uid", ChatListPage.pick(o, "from", "sender", "to", "receiver", "target")); } catch (Throwable ignored) {}
            }
            String uid = ChatListPage.pick(u, "uid", "id");
            String name = ChatListPage.pick(u, "nickname", "name", "username");
            String avatar = ChatListPage.pick(u, "avatar");
            String reqId = ChatListPage.pick(o, "id", "request_id");
            String message = ChatListPage.pick(o, "message", "msg", "comment", "note");
            String time = ChatListPage.pick(o, "created_at", "time", "ts");

            LinearLayout row = UiKit.row(FriendRequestsActivity.this);
            int p = UiKit.dp(FriendRequestsActivity.this, pickSizeForWidth(12, 10));
            int p2 = UiKit.dp(FriendRequestsActivity.this, pickSizeForWidth(10, 8));
            row.setPadding(p, p2, p, p2);
            row.setBackground(UiKit.solidDp(FriendRequestsActivity.this, UiKit.COLOR_SURFACE, UiKit.radius(FriendRequestsActivity.this)));

            ImageView av = new ImageView(FriendRequestsActivity.this);
            int avS = UiKit.dp(FriendRequestsActivity.this, pickSizeForWidth(40, 34));
            row.addView(av, new LinearLayout.LayoutParams(avS, avS));
            AvatarLoader.load(FriendRequestsActivity.this, av, uid, avatar);
            // The params just passed to addView are read back so the right margin can be added to
            // them.
            LinearLayout.LayoutParams alp = (LinearLayout.LayoutParams) av.getLayoutParams();
            alp.rightMargin = UiKit.dp(FriendRequestsActivity.this, pickSizeForWidth(10, 8));
            av.setLayoutParams(alp);

            LinearLayout info = UiKit.column(FriendRequestsActivity.this);
            info.setGravity(Gravity.CENTER_VERTICAL);
            info.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            // With no name, the title falls back to "UID " plus the uid.
            String disp = (name.length() == 0) ? ("UID " + uid) : name;
            info.addView(UiKit.tv(FriendRequestsActivity.this, disp, pickSizeForWidth(14, 13), UiKit.COLOR_TEXT, true));

            StringBuilder sub = new StringBuilder();
            // The subtitle shows the message followed by " · " and a friendly form of the time.
            // With no message it shows "UID " plus the uid and no time.
            sub.append(message.length() == 0 ? "UID " + uid : message);
            if (message.length() > 0) sub.append(" · ").append(ChatListPage.friendlyTime(time));
            info.addView(UiKit.tv(FriendRequestsActivity.this, sub.toString(), pickSizeForWidth(10, 9), UiKit.COLOR_TEXT2, false));
            row.addView(info);

            // dirIn is read when the row is drawn, so the buttons follow the currently selected
            // tab.
            if (dirIn) {
                LinearLayout acts = UiKit.row(FriendRequestsActivity.this);
                TextView accept = miniBtn("接受", UiKit.COLOR_GREEN);
                accept.setOnClickListener(new AcceptClickListener(reqId, name));
                acts.addView(accept);
                TextView reject = miniBtn("拒绝", 0xFFB9B3CC);
                // miniBtn already gave the button LinearLayout params, so the cast holds and only
                // the left margin is added.
                LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) reject.getLayoutParams();
                rlp.leftMargin = UiKit.dp(FriendRequestsActivity.this, 6);
                reject.setLayoutParams(rlp);
                reject.setOnClickListener(new RejectClickListener(reqId, name));
                acts.addView(reject);
                row.addView(acts);
            } else {
                // Outgoing tab: 取消申请
                TextView cancel = miniBtn("撤回", 0xFFB9B3CC);
                // The withdraw button carries the other user's uid, because the cancel POST is
                // addressed by uid.
                cancel.setOnClickListener(new CancelClickListener(reqId, uid, name));
                row.addView(cancel);
            }

            LinearLayout wrap = UiKit.column(FriendRequestsActivity.this);
            int wPad = UiKit.dp(FriendRequestsActivity.this, pickSizeForWidth(5, 4));
            wrap.setPadding(0, wPad, 0, wPad);
            wrap.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return wrap;
        }

        private TextView miniBtn(String t, int bg) {
            TextView b = UiKit.tv(FriendRequestsActivity.this, t, pickSizeForWidth(12, 11), Color.WHITE, true);
            b.setGravity(Gravity.CENTER);
            // Buttons have a fixed size: 52 by 32 dp, or 46 by 28 dp on narrow screens.
            b.setLayoutParams(new LinearLayout.LayoutParams(
                    UiKit.dp(FriendRequestsActivity.this, pickSizeForWidth(52, 46)),
                    UiKit.dp(FriendRequestsActivity.this, pickSizeForWidth(32, 28))));
            b.setBackground(UiKit.solidDp(FriendRequestsActivity.this, bg, UiKit.pillRadius(FriendRequestsActivity.this)));
            return b;
        }

        class AcceptClickListener implements View.OnClickListener {
            private final String reqId, otherName;
            AcceptClickListener(String reqId, String otherName) { this.reqId = reqId; this.otherName = otherName; }
            @Override
            public void onClick(View v) {
                act("accept", reqId, otherName);
            }
        }

        class RejectClickListener implements View.OnClickListener {
            private final String reqId, otherName;
            RejectClickListener(String reqId, String otherName) { this.reqId = reqId; this.otherName = otherName; }
            @Override
            public void onClick(View v) {
                act("reject", reqId, otherName);
            }
        }

        class CancelClickListener implements View.OnClickListener {
            private final String reqId, otherUid, otherName;
            CancelClickListener(String reqId, String otherUid, String otherName) { this.reqId = reqId; this.otherUid = otherUid; this.otherName = otherName; }
            @Override
            public void onClick(View v) {
                cancelReq(reqId, otherUid, otherName);
            }
        }
    }

    class RemoveLocalRunnable implements Runnable {
        private final String id;
        RemoveLocalRunnable(String id) { this.id = id; }
        @Override
        public void run() {
            // Walking backwards keeps the indices of rows not yet checked stable as rows are
            // removed. Every row with a matching id is removed, not just the first.
            for (int i = items.size() - 1; i >= 0; i--) {
                JSONObject o = items.get(i);
                if (o == null) continue;
                if (id.equals(ChatListPage.pick(o, "id", "request_id"))) items.remove(i);
            }
            ((Adapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    class ActionRunnable implements Runnable {
        private final String action, reqId, name;
        ActionRunnable(String action, String reqId, String name) {
            this.action = action; this.reqId = reqId; this.name = name;
        }
        @Override
        public void run() {
            try {
                JSONObject b = new JSONObject();
                // The request is named by its id, and the action string is sent as given: accept
                // or reject.
                b.put("action", action); b.put("id", reqId);
                Api.post("/api/chat/chat-friend-request.php", b);
                runOnUiThread(new ActionSuccessRunnable(action, name));
            } catch (final Exception e) {
                String m = e.getMessage();
                // 将 400 视为成功（乐观处理）
                final boolean handled400 = (m != null && m.contains("400"));
                runOnUiThread(new ActionResultRunnable(handled400, action, name, e));
            }
        }
        class ActionSuccessRunnable implements Runnable {
            private final String action, name;
            ActionSuccessRunnable(String action, String name) { this.action = action; this.name = name; }
            @Override
            public void run() {
                UiKit.toast(FriendRequestsActivity.this, "accept".equals(action) ? "已通过 " + name : "已拒绝 " + name);
                // The reload fetches the list again. The acted-on row stays hidden because its id
                // remains in handled.
                load();
            }
        }
        class ActionResultRunnable implements Runnable {
            private final boolean handled400;
            private final String action, name;
            private final Exception e;
            ActionResultRunnable(boolean handled400, String action, String name, Exception e) {
                this.handled400 = handled400; this.action = action; this.name = name; this.e = e;
            }
            @Override
            public void run() {
                if (handled400) {
                    UiKit.toast(FriendRequestsActivity.this, "accept".equals(action) ? "已通过 " + name : "已拒绝 " + name);
                } else {
                    UiKit.toast(FriendRequestsActivity.this, "操作失败：" + e.getMessage());
                    // Removing the id lets the row come back on the reload below, so the user can
                    // try again.
                    handled.remove(reqId); persistHandled();
                }
                // Both branches reload, so the list always reflects the server after an action.
                load();
            }
        }
    }

    class CancelSendRunnable implements Runnable {
        private final String reqId, uid, name;
        CancelSendRunnable(String reqId, String uid, String name) {
            this.reqId = reqId; this.uid = uid; this.name = name;
        }
        @Override
        public void run() {
            try {
                JSONObject b = new JSONObject();
                // The body carries the other user's uid under "to", not the request id.
                b.put("action", "cancel"); b.put("to", uid);
                Api.post("/api/chat/chat-friend-request.php", b);
                runOnUiThread(new CancelSuccessRunnable(name));
            } catch (final Exception e) {
                String msg = e.getMessage();
                // 400 视为成功
                final boolean ok400 = msg != null && msg.contains("400");
                runOnUiThread(new CancelResultRunnable(ok400, name, msg));
            }
        }
        class CancelSuccessRunnable implements Runnable {
            private final String name;
            CancelSuccessRunnable(String name) { this.name = name; }
            @Override
            public void run() {
                UiKit.toast(FriendRequestsActivity.this, "已撤回对 " + name + " 的申请");
                load();
            }
        }
        class CancelResultRunnable implements Runnable {
            private final boolean ok400;
            private final String name, msg;
            CancelResultRunnable(boolean ok400, String name, String msg) {
                this.ok400 = ok400; this.name = name; this.msg = msg;
            }
            @Override
            public void run() {
                if (ok400) UiKit.toast(FriendRequestsActivity.this, "已撤回对 " + name + " 的申请");
                else { UiKit.toast(FriendRequestsActivity.this, "撤回失败：" + msg); handled.remove(reqId); persistHandled(); }
                // The reload is what removes the withdrawn row from view, since cancelReq never
                // touched items.
                load();
            }
        }
    }
}
