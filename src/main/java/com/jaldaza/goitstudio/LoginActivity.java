/*
 * Builds a sign-in screen in code with three modes: password login, email registration and QR
 * login. It opens MainActivity once Session holds a token, or right away if Session already
 * reports a login. Network calls run on the shared POOL, and each result comes back to the UI
 * thread through a small Runnable class that reads and writes the activity's fields. QR login runs
 * create, then poll, then confirm, and a confirmed status goes through finishLogin just as a
 * password login does. The counters qrGen and qrLoop let late results from abandoned requests be
 * dropped, and busy blocks resubmitting or switching tabs while a request is in flight.
 */
package com.jaldaza.goitstudio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaldaza.goitstudio.net.Api;
import com.jaldaza.goitstudio.net.Session;
import com.jaldaza.goitstudio.ui.UiKit;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 登录页。
 * 支持：密码登录（账号 + 密码）/ 扫码登录（二维码交互）/ 邮箱注册。
 * 登录成功后拉取用户资料写入 Session，进入 MainActivity。
 */
public class LoginActivity extends Activity {

    /* 注册模式：false = 登录，true = 注册 */
    private boolean isRegister = false;

    /**
     * Static, so every instance of this activity shares it. A sleeping QR poll loop holds one of
     * the three threads, which leaves two for QR creation and login requests; further tasks wait
     * in the queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);

    /* UI 引用 */
    private LinearLayout loginForm, registerForm, qrPanel;
    private ImageView qrImage; private TextView qrHint, btnRefresh, modeBtn, btnSubmit;
    private TextView tabLogin, tabRegister;

    /* 扫码登录状态 */
    private boolean qrMode = false;
    /**
     * An empty token means there is no live QR session; the poll loop ends as soon as it reads an
     * empty token.
     */
    private String qrToken = "";
    /**
     * Absolute wall-clock expiry in milliseconds, set from the server's expires_in when a code is
     * created.
     */
    private long qrExpireAt = 0;
    /**
     * Volatile because the poll thread reads it in its loop condition while the UI thread clears
     * it.
     */
    private volatile boolean qrRunning = false;
    /**
     * Number of the current poll loop. A loop that wakes to find another number in place, because
     * polling was stopped and started again while it slept, ends.
     */
    private volatile int qrLoop = 0;
    /**
     * Set while a QR create request is outstanding, so createQr refuses to start a second one; the
     * create result runnables and exitQrMode clear it.
     */
    private boolean qrFetching = false;
    /**
     * Bumped by each createQr and by exitQrMode; a create result carries the value it started with
     * and is ignored on mismatch. Example: a create captures 1, the user leaves QR mode and qrGen
     * becomes 2, so the late result with 1 is dropped.
     */
    private int qrGen = 0;
    /**
     * Set when the phone reports the code as scanned; it decides whether an expired or cancelled
     * code is regenerated automatically or waits for a refresh tap.
     */
    private boolean sawScanned = false;
    /**
     * True while a password login or registration request runs; doSubmit and switchMode do nothing
     * while it is set.
     */
    private boolean busy = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Both must be initialized before isLoggedIn is called and before any UiKit helper builds
        // a view.
        UiKit.init(this); Session.init(this);
        // An existing session skips building the UI entirely.
        if (Session.isLoggedIn()) { goMain(); return; }
        buildUi();
    }

    /* =====================================================================
     * UI 构建
     * ===================================================================== */
    private void buildUi() {
        LinearLayout root = UiKit.column(this);
        root.setBackgroundColor(UiKit.COLOR_BG);
        root.setGravity(Gravity.CENTER_HORIZONTAL);

        // fillViewport lets short content still stretch to the full scroll view height.
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        LinearLayout col = UiKit.column(this);
        col.setPadding(UiKit.dp(this, 24), UiKit.dp(this, 40), UiKit.dp(this, 24), UiKit.dp(this, 24));

        /* 品牌区（仅文字） */
        TextView badge = UiKit.tv(this, "腕", 30, 0xFFFFFFFF, true);
        badge.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(UiKit.dp(this, 76), UiKit.dp(this, 76));
        bp.bottomMargin = UiKit.dp(this, 6);
        badge.setLayoutParams(bp);
        badge.setBackground(UiKit.solidDp(this, UiKit.COLOR_PRIMARY, UiKit.radius(this)));
        col.addView(badge);

        TextView title = UiKit.tv(this, "腕聊", 26, UiKit.COLOR_TEXT, true);
        title.setGravity(Gravity.CENTER);
        title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        col.addView(title);
        TextView sub = UiKit.tv(this, "手表上的轻量聊天", 12, UiKit.COLOR_TEXT2, false);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.topMargin = UiKit.dp(this, 4); sp.bottomMargin = UiKit.dp(this, 28);
        sub.setLayoutParams(sp);
        col.addView(sub);

        /* 登录 / 注册 胶囊标签 */
        LinearLayout tabs = UiKit.row(this);
        tabs.setGravity(Gravity.CENTER);
        tabs.setBackground(UiKit.solidDp(this, UiKit.COLOR_SURFACE2, UiKit.pillRadius(this)));
        tabs.setPadding(UiKit.dp(this, 4), UiKit.dp(this, 4), UiKit.dp(this, 4), UiKit.dp(this, 4));
        // The login tab starts styled as active to match the initial isRegister value of false.
        tabLogin = segTab("登录", true);
        tabRegister = segTab("注册", false);
        // Zero width with weight 1 gives the two tabs equal halves of the pill.
        tabs.addView(tabLogin, new LinearLayout.LayoutParams(0, UiKit.dp(this, 44), 1));
        tabs.addView(tabRegister, new LinearLayout.LayoutParams(0, UiKit.dp(this, 44), 1));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.bottomMargin = UiKit.dp(this, 18); tabs.setLayoutParams(tp);
        col.addView(tabs);

        /* 登录表单 */
        loginForm = UiKit.column(this);
        // The label text also becomes the EditText tag that find() matches later, so the labels
        // used in doLogin and doRegister must be spelled exactly the same.
        loginForm.addView(input("账号", "邮箱 / 手机号 / 用户名", false));
        loginForm.addView(input("密码", "请输入密码", true));
        col.addView(loginForm);

        /* 扫码登录面板（默认隐藏） */
        qrPanel = UiKit.column(this); qrPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout qrBox = UiKit.column(this); qrBox.setGravity(Gravity.CENTER);
        qrBox.setPadding(UiKit.dp(this, 14), UiKit.dp(this, 14), UiKit.dp(this, 14), UiKit.dp(this, 14));
        qrBox.setBackground(UiKit.solidDp(this, 0xFFFFFFFF, UiKit.radius(this)));
        qrImage = new ImageView(this);
        // The same qrPx() value is used by QrCreateTask to render the bitmap, so the image is
        // drawn at the size of its view.
        int qsz = qrPx();
        qrImage.setLayoutParams(new LinearLayout.LayoutParams(qsz, qsz));
        qrBox.addView(qrImage); qrPanel.addView(qrBox);
        qrHint = UiKit.tv(this, "请用手机浏览器扫一扫，登录腕聊", 12, UiKit.COLOR_TEXT2, false);
        qrHint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.topMargin = UiKit.dp(this, 10); qrHint.setLayoutParams(hp);
        qrPanel.addView(qrHint);
        btnRefresh = UiKit.tv(this, "刷新", 15, UiKit.COLOR_PRIMARY, true);
        btnRefresh.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(this, 46));
        rp.topMargin = UiKit.dp(this, 14); btnRefresh.setLayoutParams(rp);
        btnRefresh.setBackground(UiKit.stroke(0xFFFFFFFF, UiKit.COLOR_PRIMARY, UiKit.dp(this, 1), UiKit.dp(this, UiKit.pillRadius(this))));
        btnRefresh.setOnClickListener((View v) -> refreshQr());
        qrPanel.addView(btnRefresh);
        // Stays hidden until enterQrMode shows it and hides the forms and the submit button.
        qrPanel.setVisibility(View.GONE);
        col.addView(qrPanel);

        /* 注册表单（默认隐藏） */
        registerForm = UiKit.column(this);
        registerForm.addView(input("邮箱", "请输入邮箱", false));
        registerForm.addView(input("用户名", "昵称（可选）", false));
        registerForm.addView(input("密码", "设置密码", true));
        registerForm.addView(input("确认密码", "再次输入密码", true));
        registerForm.setVisibility(View.GONE);
        col.addView(registerForm);

        /* 主按钮 —— 与应用主色一致，胶囊 */
        btnSubmit = UiKit.tv(this, "登 录", 17, 0xFFFFFFFF, true);
        btnSubmit.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(this, 52));
        pp.topMargin = UiKit.dp(this, 6); btnSubmit.setLayoutParams(pp);
        btnSubmit.setBackground(UiKit.solidDp(this, UiKit.COLOR_PRIMARY, UiKit.pillRadius(this)));
        // doSubmit chooses login or registration from isRegister at the moment of the tap.
        btnSubmit.setOnClickListener((View v) -> doSubmit());
        col.addView(btnSubmit);

        /* 二维码登录切换按钮 */
        modeBtn = UiKit.tv(this, "二维码登录", 13, UiKit.COLOR_PRIMARY, true);
        modeBtn.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams mb = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(this, 42));
        mb.topMargin = UiKit.dp(this, 10); modeBtn.setLayoutParams(mb);
        modeBtn.setBackground(UiKit.solidDp(this, UiKit.COLOR_SURFACE2, UiKit.pillRadius(this)));
        modeBtn.setOnClickListener((View v) -> toggleQrMode());
        col.addView(modeBtn);

        /* 协议提示 */
        LinearLayout rule = UiKit.row(this); rule.setGravity(Gravity.CENTER);
        rule.addView(UiKit.tv(this, "登录即代表同意", 10, UiKit.COLOR_TEXT3, false));
        TextView rl = UiKit.tv(this, "《腕聊规则》", 10, 0xFF2F6BFF, true);
        rl.setPadding(UiKit.dp(this, 2), UiKit.dp(this, 4), UiKit.dp(this, 2), UiKit.dp(this, 4));
        rl.setOnClickListener((View v) -> startActivity(new Intent(LoginActivity.this, RulesActivity.class)));
        rule.addView(rl);
        LinearLayout.LayoutParams lrp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lrp.topMargin = UiKit.dp(this, 10); rule.setLayoutParams(lrp);
        col.addView(rule);

        sv.addView(col);
        // Zero height with weight 1 lets the scroll view take all of the root's remaining height.
        root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    /* 分段标签：选中 / 未选中 */
    private TextView segTab(String text, boolean active) {
        TextView t = UiKit.tv(this, text, 14, active ? 0xFFFFFFFF : UiKit.COLOR_TEXT2, active);
        t.setGravity(Gravity.CENTER);
        t.setBackground(UiKit.solidDp(this, active ? UiKit.COLOR_PRIMARY : 0x00000000, UiKit.pillRadius(this)));
        // active is captured when the tab is built, so the login tab (active true) always calls
        // switchMode(false) and the register tab always calls switchMode(true), whatever styling
        // the tabs have at click time.
        t.setOnClickListener((View v) -> { switchMode(!active); });
        return t;
    }

    /* 切换登录 / 注册模式 */
    private void switchMode(boolean register) {
        // Ignored while busy, so the form cannot change under a running request.
        if (busy) return;
        // Leaving QR mode first restores the panels and submit button; the lines below then pick
        // the right form.
        if (qrMode) exitQrMode();
        isRegister = register;
        loginForm.setVisibility(register ? View.GONE : View.VISIBLE);
        registerForm.setVisibility(register ? View.VISIBLE : View.GONE);
        btnSubmit.setText(register ? "注 册" : "登 录");
        tabLogin.setBackground(UiKit.solidDp(this, register ? 0x00000000 : UiKit.COLOR_PRIMARY, UiKit.pillRadius(this)));
        tabLogin.setTextColor(register ? UiKit.COLOR_TEXT2 : 0xFFFFFFFF);
        tabLogin.setTypeface(null, register ? Typeface.NORMAL : Typeface.BOLD);
        tabRegister.setBackground(UiKit.solidDp(this, register ? UiKit.COLOR_PRIMARY : 0x00000000, UiKit.pillRadius(this)));
        tabRegister.setTextColor(register ? 0xFFFFFFFF : UiKit.COLOR_TEXT2);
        tabRegister.setTypeface(null, register ? Typeface.BOLD : Typeface.NORMAL);
        // The QR toggle is offered only in login mode.
        if (modeBtn != null) modeBtn.setVisibility(register ? View.GONE : View.VISIBLE);
    }

    /* 输入框卡片（标签 + 输入行），输入框以 label 作为 tag */
    private View input(String label, String hint, boolean pwd) {
        LinearLayout col = UiKit.column(this);
        TextView lb = UiKit.tv(this, label, 12, UiKit.COLOR_TEXT2, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = UiKit.dp(this, 6); lp.bottomMargin = UiKit.dp(this, 4);
        lb.setLayoutParams(lp); col.addView(lb);

        LinearLayout row = UiKit.row(this); row.setPadding(UiKit.dp(this, 16), 0, UiKit.dp(this, 16), 0);
        row.setBackground(UiKit.solidDp(this, UiKit.COLOR_SURFACE, UiKit.radius(this)));
        EditText et = UiKit.edit(this, hint);
        // The password variation masks the typed characters.
        if (pwd) et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        else et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setTag(label);
        row.addView(et, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(this, 48)));
        col.addView(row);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.bottomMargin = UiKit.dp(this, 12); col.setLayoutParams(cp);
        return col;
    }

    private EditText field(String label) { return null; }

    /* 按 label 在表单中找输入框 */
    private EditText find(LinearLayout root, String label) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout) v;
                for (int j = 0; j < ll.getChildCount(); j++) {
                    View vv = ll.getChildAt(j);
                    if (vv instanceof LinearLayout) {
                        LinearLayout row = (LinearLayout) vv;
                        for (int k = 0; k < row.getChildCount(); k++) {
                            View cc = row.getChildAt(k);
                            if (cc instanceof EditText && label.equals(cc.getTag())) return (EditText) cc;
                        }
                    }
                }
            }
        }
        return null;
    }

    /* =====================================================================
     * 二维码登录
     * ===================================================================== */
    private void toggleQrMode() {
        if (qrMode) exitQrMode(); else enterQrMode();
    }

    private void enterQrMode() {
        // QR login lives alongside the login form, so registration mode is left first.
        if (isRegister) switchMode(false);
        qrMode = true;
        loginForm.setVisibility(View.GONE);
        registerForm.setVisibility(View.GONE);
        btnSubmit.setVisibility(View.GONE);
        qrPanel.setVisibility(View.VISIBLE);
        modeBtn.setText("账号密码登录");
        createQr();
    }

    private void exitQrMode() {
        qrMode = false;
        // Invalidates any create request still in flight so its result is discarded.
        qrGen++;
        // Cleared here so that re-entering QR mode can create a code at once, even while the old
        // request is still pending.
        qrFetching = false;
        stopQrPolling();
        // An empty token also makes a running poll loop break on its next pass.
        qrToken = "";
        qrPanel.setVisibility(View.GONE);
        loginForm.setVisibility(View.VISIBLE);
        registerForm.setVisibility(isRegister ? View.VISIBLE : View.GONE);
        btnSubmit.setVisibility(View.VISIBLE);
        btnSubmit.setText(isRegister ? "注 册" : "登 录");
        if (modeBtn != null) modeBtn.setText("二维码登录");
    }

    private void refreshQr() { createQr(); }

    /* 生成二维码（后台） */
    private void createQr() {
        // No-op while a create is pending or once QR mode has been left.
        if (qrFetching || !qrMode) return;
        qrFetching = true;
        // Polling is stopped before the token is cleared, so the old loop does not keep polling
        // while the new code is fetched.
        stopQrPolling();
        qrToken = "";
        sawScanned = false;
        // The incremented generation is captured for this request and compared again when the
        // result arrives.
        final int gen = ++qrGen;
        qrImage.setImageBitmap(null);
        qrHint.setText("正在生成二维码…");
        POOL.execute(new QrCreateTask(gen));
    }

    private class QrCreateTask implements Runnable {
        private final int gen;
        QrCreateTask(int g) { gen = g; }
        public void run() {
            // Computed on the worker thread from display metrics, matching the view size set in
            // buildUi.
            int size = qrPx();
            try {
                JSONObject body = new JSONObject();
                body.put("scene", "login");
                JSONObject resp = Api.postNoAuth("/api/qr/qr-create.php", body);
                final String tok = resp.optString("session_token", "");
                // Uses qr_content, falling back to qr_url when that key is absent.
                final String content = resp.optString("qr_content", resp.optString("qr_url", ""));
                // Both a token and content are required; missing either goes to the error path.
                if (tok.length() == 0 || content.length() == 0) throw new Exception("服务器未返回二维码数据");
                // expires_in defaults to 180 seconds, so the expiry is now plus 180000 ms.
                final long exp = System.currentTimeMillis() + resp.optInt("expires_in", 180) * 1000L;
                final Bitmap bmp = QrCodeUtil.qr(content, size);
                runOnUiThread(new QrCreatedRunnable(gen, tok, exp, bmp));
            } catch (Throwable e) {
                // Catching Throwable also covers failures from bitmap rendering, not only network
                // errors.
                runOnUiThread(new QrCreateErrorRunnable(gen, e));
            }
        }
    }

    private class QrCreatedRunnable implements Runnable {
        private final int gen; private final String tok; private final long exp; private final Bitmap bmp;
        QrCreatedRunnable(int g, String t, long e, Bitmap b) { gen = g; tok = t; exp = e; bmp = b; }
        public void run() {
            // Cleared before the staleness check, so even a discarded result unblocks future
            // creates.
            qrFetching = false;
            if (!qrMode || gen != qrGen) return;
            qrToken = tok; qrExpireAt = exp;
            // A missing bitmap still keeps the token and starts polling; only the hint changes.
            if (bmp != null) { qrImage.setImageBitmap(bmp); qrHint.setText("请用手机浏览器扫一扫，登录腕聊"); }
            else { qrHint.setText("二维码生成失败，点击下方刷新重试"); }
            startQrPolling();
        }
    }

    private class QrCreateErrorRunnable implements Runnable {
        private final int gen; private final Throwable err;
        QrCreateErrorRunnable(int g, Throwable e) { gen = g; err = e; }
        public void run() {
            qrFetching = false;
            if (!qrMode || gen != qrGen) return;
            qrImage.setImageBitmap(null);
            qrHint.setText("生成失败，点击下方刷新重试");
            UiKit.toast(LoginActivity.this, friendly(err.getMessage()));
        }
    }

    /* 轮询扫码状态 */
    private void startQrPolling() {
        // Prevents a second loop while one is flagged as running.
        if (qrRunning) return;
        qrRunning = true;
        // The new loop number replaces the old one, so a loop stopped earlier that wakes after
        // this restart sees a different qrLoop and exits.
        POOL.execute(new QrPollLoopTask(++qrLoop));
    }

    private void stopQrPolling() { qrRunning = false; }

    private class QrPollLoopTask implements Runnable {
        private final int loop;
        QrPollLoopTask(int l) { loop = l; }
        public void run() {
            int errorStreak = 0;
            // All three must hold on each pass: polling enabled, still in QR mode, and this loop
            // still current.
            while (qrRunning && qrMode && loop == qrLoop) {
                final String tok = qrToken;
                if (tok.length() == 0) break;
                // Expiry is checked locally before each request, and the UI is told on its own
                // thread.
                if (System.currentTimeMillis() > qrExpireAt) {
                    runOnUiThread(new QrPollExpiredRunnable());
                    break;
                }
                try {
                    JSONObject st = Api.getNoAuth("/api/qr/qr-status.php?t=" + Api.encode(tok));
                    // A token changed during the request means a new code was created; this
                    // response is dropped and the loop ends, leaving polling to the new code's
                    // loop.
                    if (!tok.equals(qrToken)) return;
                    errorStreak = 0;
                    String status = st.optString("status", "");
                    // Scanned only updates the hint, and polling continues until confirmation.
                    if ("scanned".equals(status)) {
                        runOnUiThread(new QrPollScannedRunnable());
                    } else if ("confirmed".equals(status)) {
                        // Polling is flagged off before the response goes to finishLogin, which
                        // decides success from ok or access_token.
                        qrRunning = false;
                        finishLogin(st);
                        return;
                    } else if ("expired".equals(status) || "cancelled".equals(status)) {
                        runOnUiThread(new QrPollCancelledRunnable());
                        return;
                    }
                } catch (Throwable e) {
                    String m = e.getMessage();
                    // An error message containing 410 is handled as an expired session rather than
                    // as a network failure.
                    if (m != null && m.contains("410")) { runOnUiThread(new QrPollGoneRunnable()); return; }
                    errorStreak++;
                    // The hint appears from the third consecutive failure onward and shows the
                    // count: 3, 4, and so on.
                    if (errorStreak >= 3) {
                        runOnUiThread(new QrPollNetworkRetryRunnable(errorStreak));
                    }
                    // Failed requests retry after 500 ms instead of the normal 2 s interval.
                    try { Thread.sleep(500); } catch (InterruptedException ie) { break; }
                    continue;
                }
                // After a successful poll the loop waits 2 s before the next request.
                try { Thread.sleep(2000); errorStreak = 0; }
                catch (InterruptedException e) { break; }
            }
        }
    }

    private class QrPollExpiredRunnable implements Runnable {
        /**
         * Expired, cancelled and gone statuses all end in qrExpired, with sawScanned read on the
         * UI thread.
         */
        public void run() { qrExpired(sawScanned); }
    }
    private class QrPollScannedRunnable implements Runnable {
        public void run() {
            // Recorded so that a later expiry regenerates the code automatically.
            sawScanned = true;
            if (qrMode) qrHint.setText("已扫码，请在手机上输入账号密码确认");
        }
    }
    private class QrPollCancelledRunnable implements Runnable {
        public void run() { qrExpired(sawScanned); }
    }
    private class QrPollGoneRunnable implements Runnable {
        public void run() { qrExpired(sawScanned); }
    }
    private class QrPollNetworkRetryRunnable implements Runnable {
        private final int streak;
        QrPollNetworkRetryRunnable(int s) { streak = s; }
        public void run() {
            // Shown only while still in QR mode, since the loop may report after the user has
            // left.
            if (qrMode) qrHint.setText("网络不稳定，正在重试…（" + streak + "）");
        }
    }

    private void qrExpired(boolean wasScanned) {
        if (!qrMode) return;
        // Clearing the token also stops any loop that has not yet seen qrRunning go false.
        qrRunning = false; qrToken = ""; qrImage.setImageBitmap(null);
        // After a scan the code is replaced automatically; createQr still needs qrFetching to be
        // false, otherwise it does nothing. Without a scan, the user must tap refresh.
        if (wasScanned) {
            qrHint.setText("已在手机确认，正在重新生成二维码…");
            UiKit.toast(this, "登录凭证已失效，已自动换新码，请重新扫码");
            createQr();
        } else {
            qrHint.setText("二维码已过期，点击下方刷新");
        }
    }

    /* 二维码像素大小（适配屏幕） */
    private int qrPx() {
        // Screen width minus 24 dp of column padding on each side and the QR box's 14 dp padding
        // on each side. Example: 360 px at density 1 gives 360 - 48 - 28 = 284.
        int w = getResources().getDisplayMetrics().widthPixels - UiKit.dp(this, 24) * 2 - UiKit.dp(this, 28);
        // Capped at 190 dp, or 150 dp in compact mode, so the 284 example yields 190.
        int s = Math.min(UiKit.dp(this, UiKit.COMPACT ? 150 : 190), w);
        // Floor of 110 dp, even if that exceeds the available width on very narrow screens.
        if (s < UiKit.dp(this, 110)) s = UiKit.dp(this, 110);
        return s;
    }

    /* =====================================================================
     * 提交
     * ===================================================================== */
    private void doSubmit() {
        if (busy) return;
        if (isRegister) doRegister();
        else doLogin();
    }

    private void doLogin() {
        String acc = textOf(find(loginForm, "账号"));
        String pwd = textOf(find(loginForm, "密码"));
        // Both values are trimmed by textOf, so input made only of spaces counts as empty.
        if (acc.length() == 0 || pwd.length() == 0) { UiKit.toast(this, "请输入账号和密码"); return; }
        busy = true;
        btnSubmit.setText("登录中…");
        POOL.execute(new PasswordLoginBusyTask(acc, pwd));
    }

    private void doRegister() {
        String email = textOf(find(registerForm, "邮箱"));
        String nick = textOf(find(registerForm, "用户名"));
        String pwd = textOf(find(registerForm, "密码"));
        String pwd2 = textOf(find(registerForm, "确认密码"));
        if (email.length() == 0 || pwd.length() == 0) { UiKit.toast(this, "请填写邮箱和密码"); return; }
        // Validated with the platform's email pattern before any request is sent.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { UiKit.toast(this, "邮箱格式不正确"); return; }
        // Passwords need at least 6 characters after trimming.
        if (pwd.length() < 6) { UiKit.toast(this, "密码至少 6 位"); return; }
        if (!pwd.equals(pwd2)) { UiKit.toast(this, "两次密码不一致"); return; }
        busy = true;
        btnSubmit.setText("注册中…");
        POOL.execute(new RegisterBusyTask(email, pwd, nick));
    }

    private class PasswordLoginBusyTask implements Runnable {
        private final String acc, pwd;
        PasswordLoginBusyTask(String a, String p) { acc = a; pwd = p; }
        public void run() {
            try {
                JSONObject body = new JSONObject();
                body.put("account", acc);
                body.put("password", pwd);
                JSONObject resp = Api.postNoAuth("/api/chat/chat-login.php", body);
                // The second endpoint is tried only when the first response has neither ok true
                // nor an access_token; its response is then used as-is.
                if (!resp.optBoolean("ok", false) && !resp.has("access_token")) {
                    resp = Api.postNoAuth("/api/v1/login.php", body);
                }
                // finishLogin posts to the UI thread, so success and a server-side rejection are
                // both handled there.
                finishLogin(resp);
            } catch (Exception e) {
                // Only thrown exceptions reach here, for example network errors or a JSON failure.
                runOnUiThread(new PasswordLoginFailRunnable(e));
            }
        }
    }

    private class PasswordLoginFailRunnable implements Runnable {
        private final Exception err;
        PasswordLoginFailRunnable(Exception e) { err = e; }
        public void run() {
            busy = false; btnSubmit.setText("登 录");
            UiKit.toast(LoginActivity.this, "登录失败：" + friendly(err.getMessage()));
        }
    }

    private class RegisterBusyTask implements Runnable {
        private final String email, pwd, nick;
        RegisterBusyTask(String e, String p, String n) { email = e; pwd = p; nick = n; }
        public void run() {
            try {
                JSONObject reg = new JSONObject();
                reg.put("account", email);
                reg.put("password", pwd);
                reg.put("nickname", nick.length() > 0 ? nick : email.split("@")[0]);
                JSONObject rr = Api.postNoAuth("/api/v1/register.php", reg);
                // Any error key aborts the flow, and its text becomes the toast message.
                if (rr.has("error")) throw new Exception(rr.optString("error", "注册失败"));
                JSONObject ln = new JSONObject();
                ln.put("account", email);
                ln.put("password", pwd);
                // After registering, the same credentials log in through the chat login endpoint.
                JSONObject lr = Api.postNoAuth("/api/chat/chat-login.php", ln);
                finishLogin(lr);
            } catch (Exception e) {
                runOnUiThread(new RegisterBusyFailRunnable(e));
            }
        }
    }

    private class RegisterBusyFailRunnable implements Runnable {
        private final Exception err;
        RegisterBusyFailRunnable(Exception e) { err = e; }
        public void run() {
            busy = false; btnSubmit.setText("注 册");
            UiKit.toast(LoginActivity.this, "注册失败：" + friendly(err.getMessage()));
        }
    }

    /* 处理登录结果 → 拿用户资料 → 进主界面 */
    private void finishLogin(JSONObject resp) {
        // Called from worker threads, so every outcome is handled on the UI thread.
        runOnUiThread(new LoginResultRunnable(resp));
    }

    private class LoginResultRunnable implements Runnable {
        private final JSONObject resp;
        LoginResultRunnable(JSONObject r) { resp = r; }
        public void run() {
            try {
                // Success means ok is true or an access_token is present, the same test used to
                // pick the endpoint above.
                boolean ok = resp.optBoolean("ok", false) || resp.has("access_token");
                if (!ok) {
                    busy = false;
                    // Restores the button label for whichever mode is current.
                    btnSubmit.setText(isRegister ? "注 册" : "登 录");
                    UiKit.toast(LoginActivity.this, resp.optString("error", "登录失败"));
                    return;
                }
                String token = resp.optString("access_token", "");
                String refresh = resp.optString("refresh_token", "");
                JSONObject user = resp.optJSONObject("user");
                // An empty object stands in when the response has no user.
                Session.save(token, refresh, user != null ? user : new JSONObject());
                /* 拉取一次完整用户资料 */
                new Thread(new LoginUserFetchTask()).start();
            } catch (Throwable e) {
                busy = false;
                UiKit.toast(LoginActivity.this, "登录失败：" + e.getMessage());
            }
        }
    }

    private class LoginUserFetchTask implements Runnable {
        public void run() {
            try {
                JSONObject me = Api.get("/api/chat/chat-user.php");
                if (me.has("user")) {
                    JSONObject u = me.optJSONObject("user");
                    // Only a non-empty user object replaces the one saved at login.
                    if (u != null && u.length() > 0) Session.saveUser(u);
                }
            } catch (Throwable ignored) {}
            runOnUiThread(new LoginUserFetchDoneRunnable());
        }
    }

    private class LoginUserFetchDoneRunnable implements Runnable {
        public void run() { goMain(); }
    }

    /* 工具：取 EditText 文本 */
    private String textOf(EditText et) { return et == null ? "" : et.getText().toString().trim(); }

    /* 友好错误 */
    private String friendly(String m) {
        if (m == null) return "网络错误";
        // Strips status-code prefixes, for example "401:bad password" becomes "bad password".
        m = m.replace("401:", "").replace("400:", "").replace("403:", "").replace("404:", "").replace("500:", "");
        if (m.contains("Unable to resolve host")) return "网络不可用";
        if (m.contains("timeout") || m.contains("timed out")) return "请求超时";
        return m;
    }

    @Override protected void onResume() {
        super.onResume();
        // Resumes polling for a live QR token; startQrPolling does nothing if a loop is already
        // flagged running.
        if (qrMode && qrToken.length() > 0 && !Session.isLoggedIn()) startQrPolling();
    }
    @Override protected void onPause() { super.onPause(); }
    /**
     * The loop sees the cleared flag after its current request or sleep and ends.
     */
    @Override protected void onDestroy() { stopQrPolling(); super.onDestroy(); }

    private void goMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the login screen, so going back from MainActivity does not return
        // here.
        finish();
    }
}
