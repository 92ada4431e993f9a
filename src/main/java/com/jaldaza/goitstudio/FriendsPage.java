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
import android.widget.TextView;

import com.jaldaza.goitstudio.net.Api;
import com.jaldaza.goitstudio.ui.AvatarLoader;
import com.jaldaza.goitstudio.ui.UiKit;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** FriendsPage: 添加好友 / 好友通知入口（有待处理申请时带红点）+ 好友列表，点按查看资料。 */
public class FriendsPage extends FrameLayout {
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    private static Handler MAIN = new Handler(Looper.getMainLooper());
    private LinearLayout list;
    private TextView emptyView;
    private View notifyDot;
    private boolean loading = false;

    public FriendsPage(Context ctx) {
        super(ctx);
        setBackgroundColor(UiKit.COLOR_BG);
        buildUi();
        refresh();
    }

    private void buildUi() {
        LinearLayout content = ChatListPage.pageFrame(this, "好友");
        content.addView(entry("添加好友", R.drawable.ic_search, null, v ->
                getContext().startActivity(new Intent(getContext(), AddFriendActivity.class))));
        notifyDot = new View(getContext());
        notifyDot.setBackground(UiKit.solidDp(getContext(), UiKit.COLOR_RED, 4));
        notifyDot.setVisibility(View.GONE);
        content.addView(entry("好友通知", R.drawable.ic_bell, notifyDot, v ->
                getContext().startActivity(new Intent(getContext(), FriendRequestsActivity.class))));

        TextView head = UiKit.tv(getContext(), "我的好友", 12, UiKit.COLOR_TEXT3, false);
        head.setPadding(UiKit.dp(getContext(), 6), UiKit.dp(getContext(), 10), 0, UiKit.dp(getContext(), 4));
        content.addView(head);
        list = UiKit.column(getContext());
        content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        emptyView = UiKit.tv(getContext(), "暂无好友", 13, UiKit.COLOR_TEXT3, false);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setPadding(0, UiKit.dp(getContext(), 24), 0, 0);
        emptyView.setVisibility(View.GONE);
        content.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** 入口卡片：图标 + 标题 +（红点）+ 箭头。 */
    private View entry(String title, int iconRes, View dot, OnClickListener onClick) {
        LinearLayout row = UiKit.row(getContext());
        row.setPadding(UiKit.dp(getContext(), 14), UiKit.dp(getContext(), 6),
                       UiKit.dp(getContext(), 14), UiKit.dp(getContext(), 6));
        row.setBackground(UiKit.solidDp(getContext(), UiKit.COLOR_SURFACE, UiKit.radius(getContext())));
        row.setOnClickListener(onClick);
        ImageView icon = UiKit.iconBtn(getContext(), iconRes, 34, UiKit.COLOR_SURFACE2, UiKit.COLOR_PRIMARY);
        ((LinearLayout.LayoutParams) icon.getLayoutParams()).rightMargin = UiKit.dp(getContext(), 12);
        row.addView(icon);
        row.addView(UiKit.tv(getContext(), title, 14, UiKit.COLOR_TEXT, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (dot != null) row.addView(dot, new LinearLayout.LayoutParams(UiKit.dp(getContext(), 8), UiKit.dp(getContext(), 8)));
        ImageView arrow = new ImageView(getContext());
        arrow.setImageResource(R.drawable.ic_back);
        arrow.setColorFilter(UiKit.COLOR_TEXT3);
        arrow.setRotation(180f);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(UiKit.dp(getContext(), 14), UiKit.dp(getContext(), 14));
        alp.leftMargin = UiKit.dp(getContext(), 6);
        row.addView(arrow, alp);
        return ChatListPage.spaced(row);
    }

    public void refresh() {
        if (loading) return;
        loading = true;
        POOL.execute(new FetchFriendsTask());
    }

    /** 收到的申请中仍有未在本机记为已处理的，显示红点。 */
    public void refreshNotifyDot() {
        POOL.execute(new FetchNotifyTask());
    }

    private void render(ArrayList<JSONObject> friends) {
        list.removeAllViews();
        emptyView.setVisibility(friends.isEmpty() ? View.VISIBLE : View.GONE);
        for (JSONObject u : friends) {
            final String uid = ChatListPage.pick(u, "uid", "id");
            String name = ChatListPage.pick(u, "nickname", "name", "username");
            LinearLayout row = UiKit.row(getContext());
            row.setPadding(UiKit.dp(getContext(), 12), UiKit.dp(getContext(), 8),
                           UiKit.dp(getContext(), 12), UiKit.dp(getContext(), 8));
            row.setBackground(UiKit.solidDp(getContext(), UiKit.COLOR_SURFACE, UiKit.radius(getContext())));
            ImageView av = new ImageView(getContext());
            int as = UiKit.dp(getContext(), 36);
            LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(as, as);
            al.rightMargin = UiKit.dp(getContext(), 10);
            row.addView(av, al);
            AvatarLoader.load(getContext(), av, uid, ChatListPage.pick(u, "avatar"));
            LinearLayout info = UiKit.column(getContext());
            info.addView(UiKit.tv(getContext(), name.length() == 0 ? "用户" + uid : name, 14, UiKit.COLOR_TEXT, true));
            info.addView(UiKit.tv(getContext(), "UID " + uid, 10, UiKit.COLOR_TEXT3, false));
            row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.setOnClickListener(v -> {
                Intent i = new Intent(getContext(), ProfileActivity.class);
                i.putExtra("uid", uid);
                getContext().startActivity(i);
            });
            list.addView(ChatListPage.spaced(row));
        }
    }

    private class FetchFriendsTask implements Runnable {
        public void run() {
            try {
                JSONObject resp = Api.get("/api/chat/chat-friends.php");
                JSONArray arr = ChatListPage.pickArr(resp, "friends", "list", "data", "items");
                final ArrayList<JSONObject> out = new ArrayList<JSONObject>();
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    if (o != null) out.add(o);
                }
                MAIN.post(() -> { loading = false; render(out); });
            } catch (Exception ex) {
                MAIN.post(() -> { loading = false; });
            }
        }
    }

    private class FetchNotifyTask implements Runnable {
        public void run() {
            try {
                JSONObject resp = Api.get("/api/chat/chat-friend-request.php?dir=in");
                JSONArray arr = ChatListPage.pickArr(resp, "requests", "list", "data", "items");
                Set<String> handled = FriendRequestKeeper.load(getContext());
                int waiting = 0;
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    String id = ChatListPage.pick(arr.optJSONObject(i), "id", "request_id");
                    if (!handled.contains(id)) waiting++;
                }
                final boolean show = waiting > 0;
                MAIN.post(() -> notifyDot.setVisibility(show ? View.VISIBLE : View.GONE));
            } catch (Exception ignored) {}
        }
    }
}
