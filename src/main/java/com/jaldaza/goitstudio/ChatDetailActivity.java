package com.jaldaza.goitstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldaza.goitstudio.net.Api;
import com.jaldaza.goitstudio.net.Session;
import com.jaldaza.goitstudio.ui.UiKit;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天页：先显示本地缓存（ChatCache），再从服务器拉取并写回缓存；页面在前台时定时拉新消息。
 * 发消息经 InputActivity 输入；长按消息可回复或复制。背景色取 Session.getChatBgColor()。
 */
public class ChatDetailActivity extends Activity {

    private static final int REQ_INPUT = 3001;
    private static final long POLL_MS = 3000;
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private String peerUid = "";
    private String peerName = "";
    private TextView presenceView;
    private TextView replyBar;
    private ListView listView;
    private final ArrayList<JSONObject> msgs = new ArrayList<JSONObject>();
    /** 下一条消息要引用的消息，null 表示不引用。 */
    private JSONObject replyTo;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        UiKit.init(this);
        Session.init(this);
        peerUid = getIntent().getStringExtra("uid");
        if (peerUid == null) peerUid = "";
        peerName = getIntent().getStringExtra("nickname");
        if (peerName == null || peerName.length() == 0) peerName = "用户" + peerUid;
        buildUi();
        JSONArray cached = ChatCache.load(this, peerUid);
        if (cached != null) show(cached);
    }

    private void buildUi() {
        LinearLayout root = UiKit.column(this);
        root.setBackgroundColor(Session.getChatBgColor());

        LinearLayout bar = UiKit.row(this);
        bar.setPadding(UiKit.dp(this, 8), UiKit.dp(this, 8), UiKit.dp(this, 8), UiKit.dp(this, 8));
        bar.setBackgroundColor(UiKit.COLOR_BG);
        ImageView back = UiKit.iconBtn(this, R.drawable.ic_back, 36, UiKit.COLOR_SURFACE2, UiKit.COLOR_PRIMARY);
        back.setOnClickListener(v -> finish());
        bar.addView(back);
        LinearLayout titles = UiKit.column(this);
        titles.setGravity(Gravity.CENTER);
        TextView title = UiKit.tv(this, peerName, 15, UiKit.COLOR_TEXT, true);
        title.setSingleLine(true);
        titles.addView(title);
        presenceView = UiKit.tv(this, "", 10, UiKit.COLOR_TEXT3, false);
        titles.addView(presenceView);
        bar.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(new ImageView(this), new LinearLayout.LayoutParams(UiKit.dp(this, 36), UiKit.dp(this, 36)));
        root.addView(bar);

        listView = new ListView(this);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setSelector(android.R.color.transparent);
        listView.setStackFromBottom(true);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setAdapter(new MsgAdapter());
        listView.setOnItemLongClickListener((parent, view, pos, id) -> { msgMenu(msgs.get(pos)); return true; });
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        replyBar = UiKit.tv(this, "", 11, UiKit.COLOR_TEXT2, false);
        replyBar.setSingleLine(true);
        replyBar.setPadding(UiKit.dp(this, 14), UiKit.dp(this, 6), UiKit.dp(this, 14), UiKit.dp(this, 6));
        replyBar.setBackgroundColor(UiKit.COLOR_SURFACE2);
        replyBar.setVisibility(View.GONE);
        // 点一下引用条即取消回复
        replyBar.setOnClickListener(v -> setReply(null));
        root.addView(replyBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout inputRow = UiKit.row(this);
        inputRow.setPadding(UiKit.dp(this, 10), UiKit.dp(this, 6), UiKit.dp(this, 10), UiKit.dp(this, 8));
        inputRow.setBackgroundColor(UiKit.COLOR_BG);
        TextView send = UiKit.tv(this, "发消息…", 14, 0xFFFFFFFF, true);
        send.setGravity(Gravity.CENTER);
        send.setBackground(UiKit.solidDp(this, UiKit.COLOR_PRIMARY, UiKit.pillRadius(this)));
        send.setOnClickListener(v -> startActivityForResult(new Intent(this, InputActivity.class), REQ_INPUT));
        inputRow.addView(send, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(this, 40)));
        root.addView(inputRow);

        setContentView(root);
    }

    @Override protected void onResume() {
        super.onResume();
        MAIN.post(pollTask);
    }

    @Override protected void onPause() {
        MAIN.removeCallbacks(pollTask);
        super.onPause();
    }

    private final Runnable pollTask = new Runnable() {
        public void run() {
            POOL.execute(new FetchTask());
            MAIN.postDelayed(this, POLL_MS);
        }
    };

    private void show(JSONArray arr) {
        msgs.clear();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject m = arr.optJSONObject(i);
            if (m != null) msgs.add(m);
        }
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    private void msgMenu(final JSONObject m) {
        final String text = ChatListPage.pick(m, "text", "content");
        new AlertDialog.Builder(this)
                .setItems(new String[]{"回复", "复制"}, (d, which) -> {
                    if (which == 0) {
                        setReply(m);
                    } else {
                        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(ClipData.newPlainText("message", text));
                        UiKit.toast(this, "已复制");
                    }
                })
                .show();
    }

    private void setReply(JSONObject m) {
        replyTo = m;
        replyBar.setVisibility(m == null ? View.GONE : View.VISIBLE);
        if (m != null) replyBar.setText("回复：" + ChatListPage.pick(m, "text", "content") + "（点此取消）");
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_INPUT || res != RESULT_OK || data == null) return;
        String text = data.getStringExtra(InputActivity.EXTRA_TEXT);
        if (text == null || text.length() == 0) return;
        String replyId = ChatListPage.pick(replyTo, "id", "message_id");
        setReply(null);
        POOL.execute(new SendTask(text, replyId));
    }

    /** 拉取与对方的消息（服务器同时记为已读）和对方在线状态。 */
    private class FetchTask implements Runnable {
        public void run() {
            try {
                JSONObject u = ChatListPage.pickObj(Api.get("/api/chat/chat-user.php?uid=" + Api.encode(peerUid)), "user");
                final String presence = ChatListPage.pick(u, "presence");
                JSONObject r = Api.get("/api/chat/chat-messages.php?peer=" + Api.encode(peerUid));
                JSONArray arr = ChatListPage.pickArr(r, "messages", "list", "data", "items");
                ArrayList<JSONObject> list = new ArrayList<JSONObject>();
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject m = arr.optJSONObject(i);
                    if (m != null) list.add(m);
                }
                ChatCache.save(ChatDetailActivity.this, peerUid, list);
                final JSONArray shown = ChatCache.load(ChatDetailActivity.this, peerUid);
                runOnUiThread(() -> {
                    presenceView.setText("online".equals(presence) ? "在线" : "离线");
                    if (shown != null) show(shown);
                });
            } catch (Exception ignored) {
                // 网络失败时保留已显示的缓存，下一轮再试
            }
        }
    }

    private class SendTask implements Runnable {
        private final String text, replyId;
        SendTask(String t, String r) { text = t; replyId = r; }
        public void run() {
            try {
                JSONObject body = new JSONObject();
                body.put("to", peerUid);
                body.put("text", text);
                if (replyId.length() > 0) body.put("reply_to", replyId);
                JSONObject r = Api.post("/api/chat/chat-send.php", body);
                JSONObject m = ChatListPage.pickObj(r, "message", "data");
                if (m != null) ChatCache.append(ChatDetailActivity.this, peerUid, m);
                final JSONArray shown = ChatCache.load(ChatDetailActivity.this, peerUid);
                runOnUiThread(() -> { if (shown != null) show(shown); });
            } catch (final Exception e) {
                runOnUiThread(() -> UiKit.toast(ChatDetailActivity.this, "发送失败：" + e.getMessage()));
            }
        }
    }

    private class MsgAdapter extends BaseAdapter {
        @Override public int getCount() { return msgs.size(); }
        @Override public Object getItem(int i) { return msgs.get(i); }
        @Override public long getItemId(int i) { return i; }
        @Override public View getView(int pos, View convertView, ViewGroup parent) {
            JSONObject m = msgs.get(pos);
            boolean mine = ChatListPage.pick(m, "from", "sender", "from_uid").equals(Session.myUid());
            LinearLayout line = UiKit.row(ChatDetailActivity.this);
            line.setGravity(mine ? Gravity.END : Gravity.START);
            line.setPadding(UiKit.dp(ChatDetailActivity.this, 10), UiKit.dp(ChatDetailActivity.this, 4),
                    UiKit.dp(ChatDetailActivity.this, 10), UiKit.dp(ChatDetailActivity.this, 4));
            LinearLayout bubble = UiKit.column(ChatDetailActivity.this);
            bubble.setPadding(UiKit.dp(ChatDetailActivity.this, 12), UiKit.dp(ChatDetailActivity.this, 8),
                    UiKit.dp(ChatDetailActivity.this, 12), UiKit.dp(ChatDetailActivity.this, 8));
            bubble.setBackground(UiKit.solidDp(ChatDetailActivity.this,
                    mine ? UiKit.COLOR_PRIMARY : UiKit.COLOR_SURFACE, UiKit.radius(ChatDetailActivity.this)));
            int fg = mine ? 0xFFFFFFFF : UiKit.COLOR_TEXT;
            String quote = ChatListPage.pick(ChatListPage.pickObj(m, "reply", "quote"), "text", "content");
            if (quote.length() > 0) {
                TextView q = UiKit.tv(ChatDetailActivity.this, "「" + quote + "」", 11, fg, false);
                q.setAlpha(0.7f);
                bubble.addView(q);
            }
            TextView t = UiKit.tv(ChatDetailActivity.this, ChatListPage.pick(m, "text", "content"), 14, fg, false);
            t.setMaxWidth(parent.getResources().getDisplayMetrics().widthPixels * 3 / 4);
            bubble.addView(t);
            line.addView(bubble, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return line;
        }
    }
}
