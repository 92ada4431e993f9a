/*
 * Hosts the signed-in main screen. Four pages sit stacked in one FrameLayout, and only the current
 * one is visible. Users switch pages with a bottom tab bar in the light theme or a row of dots in
 * the dark theme, with horizontal flings, or with Back. Without a session, onCreate opens the
 * login screen and finishes before building any views, so pages, dots and swipe stay null and
 * later callbacks check for that. Every page change goes through switchPage, which updates
 * current, cross-fades the two pages, restyles the tab bar or dots, and refreshes the page being
 * shown. A worker thread refreshes the saved user once per creation.
 */
package com.jaldaza.goitstudio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldaza.goitstudio.net.Api;
import com.jaldaza.goitstudio.net.Session;
import com.jaldaza.goitstudio.ui.ArcBg;
import com.jaldaza.goitstudio.ui.UiKit;

import org.json.JSONObject;

/**
 * 主 App
 *  - 4 Tab：聊天 / 好友 / 我的 / 设置
 *  - 页面切换支持：点 Tab / 左右滑动 / 圆点
 *  - 未登录自动跳登录页
 */
public class MainActivity extends Activity {

    /**
     * These indices are also positions in pages, navIcons, navLabels and dots, so they must follow
     * the order the pages are created in onCreate.
     */
    public static final int PAGE_CHATS   = 0;
    public static final int PAGE_FRIENDS = 1;
    public static final int PAGE_MINE    = 2;
    public static final int PAGE_SETTINGS= 3;

    private FrameLayout content;
    private ImageView[] navIcons;
    private TextView[]  navLabels;
    private View[]      pages;
    private View[]      dots;
    /**
     * Starts at 0 to match the only page that onCreate makes visible.
     */
    private int         current = 0;
    private GestureDetector swipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiKit.init(this);
        Session.init(this);
        // Returning here skips all view setup, leaving pages, dots and swipe null.
        if (!Session.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // 启动全局消息通知（仅登录后）
        MsgNotifier.start(this);

        LinearLayout root = UiKit.column(this);
        root.setBackgroundColor(UiKit.COLOR_BG);

        content = new FrameLayout(this);
        content.setBackgroundColor(UiKit.COLOR_BG);
        // Height 0 with weight 1 makes content fill whatever height the bottom bar leaves free.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // 4 个页面
        pages = new View[]{
            new ChatListPage(this),
            new FriendsPage(this),
            new MinePage(this),
            new SettingsPage(this),
        };
        for (int i = 0; i < pages.length; i++) {
            // Only page 0 starts visible, in line with current = 0; GONE pages take no layout
            // space and get no touches.
            pages[i].setVisibility(i == 0 ? View.VISIBLE : View.GONE);
            content.addView(pages[i], new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // 底部导航（暗色显示圆点，亮色显示经典导航栏）
        if (UiKit.isDark()) buildDots(root);
        else buildNavBar(root);

        setContentView(root);

        // 后台同步用户信息
        new Thread(new SyncUserTask()).start();

        // 全局手势：左右滑动切页
        swipe = new GestureDetector(this, new PageSwipeListener());
    }

    // 各页的滚动视图会先消费触摸，content 收不到；手势在分发前交给检测器，左右滑动才在每页都生效。
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector's result is ignored, so every event still reaches the normal view tree; a
        // fling can switch pages and also be handled by the view underneath.
        if (swipe != null) swipe.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private void buildNavBar(LinearLayout root) {
        LinearLayout nav = UiKit.row(this);
        nav.setGravity(Gravity.CENTER);
        nav.setBackgroundColor(Color.TRANSPARENT);
        nav.setPadding(0, UiKit.dp(this, 3), 0, UiKit.dp(this, 3));

        int[] iconRes = {R.drawable.ic_chat, R.drawable.ic_friend, R.drawable.ic_account, R.drawable.ic_settings};
        String[] labels = {"聊天", "好友", "我的", "设置"};
        // The size is fixed at 4 instead of pages.length, and updateNavStyle also loops to 4, so
        // both need changing if the page count changes.
        navIcons = new ImageView[4];
        navLabels = new TextView[4];
        for (int i = 0; i < 4; i++) {
            LinearLayout item = UiKit.column(this);
            item.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(this);
            icon.setImageResource(iconRes[i]);
            icon.setColorFilter(UiKit.COLOR_TEXT3);
            int s = UiKit.dp(this, 16);
            item.addView(icon, new LinearLayout.LayoutParams(s, s));
            TextView lab = UiKit.tv(this, labels[i], 9, UiKit.COLOR_TEXT3, false);
            lab.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = UiKit.dp(this, 1);
            lab.setLayoutParams(lp);
            item.addView(lab);
            item.setOnClickListener(new NavClickListener(i));
            navIcons[i] = icon;
            navLabels[i] = lab;
            // Width 0 with weight 1 splits the bar evenly between the four items, each 32dp tall.
            nav.addView(item, new LinearLayout.LayoutParams(0, UiKit.dp(this, 32), 1));
        }
        root.addView(nav, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Every icon was tinted as inactive above, so this applies the highlight for the starting
        // page.
        updateNavStyle();
    }

    private void updateNavStyle() {
        // 暗色模式下没有导航栏，只有圆点
        if (navIcons != null) {
            for (int i = 0; i < 4; i++) {
                int c = (i == current) ? UiKit.COLOR_PRIMARY : UiKit.COLOR_TEXT3;
                navIcons[i].setColorFilter(c);
                navLabels[i].setTextColor(c);
                navLabels[i].setTypeface(null, i == current ? Typeface.BOLD : Typeface.NORMAL);
            }
        }
        updateDots();
    }

    private void buildDots(LinearLayout root) {
        LinearLayout bar = UiKit.row(this);
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 10));
        bar.setBackgroundColor(Color.TRANSPARENT);

        LinearLayout pill = UiKit.row(this);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(0, UiKit.dp(this, 10), 0, UiKit.dp(this, 12));
        pill.setBackground(new ArcBg(0xFFF2F2F6));

        // One dot per page; dot i selects page i.
        dots = new View[pages.length];
        for (int i = 0; i < pages.length; i++) {
            View v = new View(this);
            int s = UiKit.dp(this, 8);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
            lp.setMargins(UiKit.dp(this, 6), 0, UiKit.dp(this, 6), 0);
            v.setLayoutParams(lp);
            v.setOnClickListener(new DotClickListener(i));
            dots[i] = v;
            pill.addView(v);
        }
        bar.addView(pill, new LinearLayout.LayoutParams(UiKit.dp(this, 230), UiKit.dp(this, 34)));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        updateDots();
    }

    private void updateDots() {
        if (dots == null) return;
        for (int i = 0; i < dots.length; i++) {
            int c = (i == current) ? 0xFF43444E : 0xFFC9CAD3;
            // An 8dp square with a 4dp corner radius draws as a circle; the dot for the current
            // page gets the darker colour.
            dots[i].setBackground(UiKit.solid(c, UiKit.dp(this, 4)));
        }
    }

    public void switchPage(int next) {
        // Out-of-range or unchanged indices are ignored, so a repeated tap or switchPage(4) starts
        // no animation and no refresh.
        if (next < 0 || next >= pages.length || next == current) return;
        View oldV = pages[current];
        View newV = pages[next];
        // current changes before the animations start, so updateNavStyle highlights the new page
        // and a quick second switch begins from it.
        current = next;
        newV.setVisibility(View.VISIBLE);
        // 淡出旧页
        oldV.animate().alpha(0f).setDuration(120).withEndAction(
            new HideOldPageTask(oldV)).start();
        // 淡入新页
        newV.setAlpha(0f);
        // The new page starts at alpha 0 and fades in over 160 ms, while the old one fades out
        // over 120 ms and is then hidden by HideOldPageTask.
        newV.animate().alpha(1f).setDuration(160).start();
        updateNavStyle();
        // 刷新新页
        if (next == PAGE_CHATS) {
            ((ChatListPage) pages[next]).refresh();
        } else if (next == PAGE_FRIENDS) {
            ((FriendsPage) pages[next]).refresh();
            ((FriendsPage) pages[next]).refreshNotifyDot();
        } else if (next == PAGE_MINE) {
            ((MinePage) pages[next]).refresh();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // pages is null when onCreate sent the user to login. On each resume, the chat list, the
        // Mine page, the settings profile and the friends notification dot are reloaded, but not
        // the friends list itself.
        if (pages != null) {
            ((ChatListPage) pages[PAGE_CHATS]).refresh();
            ((MinePage) pages[PAGE_MINE]).refresh();
            ((SettingsPage) pages[PAGE_SETTINGS]).refreshProfile();
            ((FriendsPage) pages[PAGE_FRIENDS]).refreshNotifyDot();
        }
    }

    @Override public void onBackPressed() {
        // From any other page, Back first returns to chats; the activity only handles Back
        // normally when chats is already showing.
        if (current != PAGE_CHATS) { switchPage(PAGE_CHATS); return; }
        super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // 关闭全局消息通知
        MsgNotifier.stop();
        super.onDestroy();
    }

    // ── 异步同步任务 ──
    private class SyncUserTask implements Runnable {
        @Override public void run() {
            try {
                // Runs off the UI thread; any network or JSON failure is swallowed and leaves the
                // saved user as it was.
                JSONObject r = Api.get("/api/chat/chat-user.php");
                if (r.has("user")) {
                    JSONObject u = r.optJSONObject("user");
                    // A missing or empty user object never overwrites the saved session user.
                    if (u != null && u.length() > 0) Session.saveUser(u);
                }
            } catch (Throwable ignored) {}
        }
    }

    // ── 滑动手势监听器 ──
    private class PageSwipeListener extends GestureDetector.SimpleOnGestureListener {
        @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            // Either event can be null when the detector did not see the matching down event; such
            // flings are ignored.
            if (e1 == null || e2 == null) return false;
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            // The swipe must be mostly horizontal and longer than 40dp. For example, at density 2
            // the threshold is 80px, so dx = -120, dy = 30 moves to the next page. At either end
            // the page stays the same, but the fling is still reported as handled.
            if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > UiKit.dp(MainActivity.this, 40)) {
                if (dx < 0 && current < pages.length - 1) switchPage(current + 1);
                else if (dx > 0 && current > 0) switchPage(current - 1);
                return true;
            }
            return false;
        }
    }

    // ── 触摸转发器 ──
    private class GestureTouchListener implements View.OnTouchListener {
        private final GestureDetector gd;
        GestureTouchListener(GestureDetector gd) { this.gd = gd; }
        /**
         * The view consumes the event only when the detector reports that it handled it.
         */
        @Override public boolean onTouch(View v, MotionEvent e) { return gd.onTouchEvent(e); }
    }

    // ── Tab 点击监听 ──
    private class NavClickListener implements View.OnClickListener {
        private final int idx;
        NavClickListener(int i) { idx = i; }
        @Override public void onClick(View v) {
            // idx was fixed when the listener was built in buildNavBar and matches that tab's page
            // index.
            if (idx != current) switchPage(idx);
        }
    }

    // ── 圆点点击监听 ──
    private class DotClickListener implements View.OnClickListener {
        private final int idx;
        DotClickListener(int i) { idx = i; }
        @Override public void onClick(View v) {
            // idx is the dot's position, which equals its page index.
            if (idx != current) switchPage(idx);
        }
    }

    // ── 旧页隐藏 Runnable ──
    private class HideOldPageTask implements Runnable {
        private final View oldPage;
        HideOldPageTask(View v) { oldPage = v; }
        @Override public void run() {
            oldPage.setVisibility(View.GONE);
            // Resets alpha after hiding so the page is not left fully transparent.
            oldPage.setAlpha(1f);
        }
    }
}
