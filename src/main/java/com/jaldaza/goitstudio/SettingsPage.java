/*
 * Builds the settings screen as a scrollable column of tappable cards under a fixed title row, and
 * runs the in-app update flow. Card clicks go through small inner listener classes that open other
 * activities, toggle the notification flag stored in Session, or open the logout dialog. An update
 * check runs on a worker thread that fetches the latest release JSON, then posts the parsed fields
 * to the main thread, where showUpdateResult compares versions and offers a dialog. Confirming
 * that dialog downloads the package on another thread and hands the file to installApk, which
 * checks its signing certificates against the installed app before launching the installer. The
 * shared MAIN handler is how each background task returns to the UI thread.
 */
package com.jaldaza.goitstudio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import com.jaldaza.goitstudio.net.Session;
import com.jaldaza.goitstudio.ui.UiKit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsPage extends FrameLayout {

    /**
     * The release endpoint can be overridden by the jaldaza.update_api system property, which is
     * read once when the class loads, so setting the property later has no effect in this process.
     */
    private static final String UPDATE_API = System.getProperty("jaldaza.update_api",
            "https://api.github.com/repos/example-dev/jaldaza/releases/latest");
    /**
     * Handler on the main looper; the update and download threads post through it because toasts,
     * dialogs and views must be touched on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Chat background choices as ARGB ints; entry i here pairs with BG_NAMES[i], so both arrays
     * hold seven entries and must be edited together.
     */
    public static final int[] BG_COLORS = {
            0xFFFFFFFF, 0xFFF6F3FB, 0xFFFFF7E6,
            0xFFEAF3FF, 0xFFEFF8EC, 0xFFFDEFF3,
            0xFF2B2B33 };
    /**
     * Display labels matching BG_COLORS by position.
     */
    public static final String[] BG_NAMES = {
            "白色","淡紫","米黄","浅蓝","浅绿","浅粉","深色" };

    /**
     * Color swatch on the chat background card; it stays null until menuCard builds that card with
     * isBg set, which is why updateBgDot checks for null.
     */
    private View bgColorDot;

    public SettingsPage(Context ctx) {
        super(ctx);
        setBackgroundColor(UiKit.COLOR_BG);
        // The layout is built once here; afterwards only the swatch is refreshed.
        buildUi();
    }

    /**
     * The scroll view is added to this FrameLayout first and the title row second, so the title is
     * drawn above the content and stays in place while the column scrolls beneath it.
     */
    private void buildUi() {
        ScrollView scroll = new ScrollView(getContext());
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);

        LinearLayout col = UiKit.column(getContext());
        // The 56dp top padding keeps the first card from starting underneath the overlaid title
        // row.
        col.setPadding(0, UiKit.dp(getContext(), 56), 0, UiKit.dp(getContext(), 20));

        LinearLayout head = UiKit.row(getContext());
        head.setPadding(UiKit.dp(getContext(), 16), UiKit.dp(getContext(), 4),
                UiKit.dp(getContext(), 16), UiKit.dp(getContext(), 6));
        TextView title = UiKit.tv(getContext(), "设置", 22, UiKit.COLOR_TEXT, true);
        // Width 0 with weight 1 lets the title take all the remaining width of the row.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        head.addView(title, tlp);

        col.addView(menuCard("聊天背景", R.drawable.ic_settings, true,
                new ChatBgClickListener()));

        // The notification row is built inline instead of through menuCard because it carries a
        // subtitle and a switch in place of the arrow.
        LinearLayout notifyGroup = UiKit.column(getContext());
        notifyGroup.setPadding(0, dp(6), 0, dp(6));

        LinearLayout notifyRow = UiKit.row(getContext());
        notifyRow.setGravity(Gravity.CENTER_VERTICAL);
        notifyRow.setPadding(dp(14), dp(6), dp(14), dp(6));
        notifyRow.setBackground(UiKit.solidDp(getContext(),
                UiKit.COLOR_SURFACE, UiKit.radius(getContext())));

        ImageView nIcon = UiKit.iconBtn(getContext(), R.drawable.ic_bell, 34,
                UiKit.COLOR_SURFACE2, UiKit.COLOR_PRIMARY);
        notifyRow.addView(nIcon);
        // The cast holds because LinearLayout converts a child's params to its own type when the
        // child is added, so the margin edit applies.
        LinearLayout.LayoutParams nIconLp = (LinearLayout.LayoutParams) nIcon.getLayoutParams();
        nIconLp.rightMargin = dp(12);
        nIcon.setLayoutParams(nIconLp);

        LinearLayout nTextCol = UiKit.column(getContext());
        nTextCol.setGravity(Gravity.CENTER_VERTICAL);
        nTextCol.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        nTextCol.addView(UiKit.tv(getContext(), "通知提醒", 14,
                UiKit.COLOR_TEXT, false));
        TextView nSub = UiKit.tv(getContext(), "收到新消息时震动并弹窗", 10,
                UiKit.COLOR_TEXT3, false);
        LinearLayout.LayoutParams nSubLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nSubLp.topMargin = dp(2);
        nSub.setLayoutParams(nSubLp);
        nTextCol.addView(nSub);
        notifyRow.addView(nTextCol);

        final SwitchCompat nSwitch = new SwitchCompat(getContext());
        // The saved state is set before the listener is attached, so restoring it does not fire
        // NotifyToggleListener, start or stop MsgNotifier, or show a toast.
        nSwitch.setChecked(Session.getNotifyEnabled());
        // ColorStateList uses the first matching state set, and the empty set matches every state,
        // so it must stay last as the unchecked fallback; checked gives the primary track,
        // anything else the light track.
        int[][] nStates = new int[][]{ new int[]{android.R.attr.state_checked}, new int[]{} };
        int[] nThumb = new int[]{0xFFFFFFFF, 0xFFFFFFFF};
        int[] nTrack = new int[]{UiKit.COLOR_PRIMARY, 0xFFE4DDF4};
        nSwitch.setThumbTintList(new ColorStateList(nStates, nThumb));
        nSwitch.setTrackTintList(new ColorStateList(nStates, nTrack));
        nSwitch.setOnCheckedChangeListener(new NotifyToggleListener());
        notifyRow.addView(nSwitch);
        // Tapping anywhere on the row flips the switch, which fires the checked-change listener,
        // so row taps and switch taps save and apply the setting the same way.
        notifyRow.setOnClickListener(new NotifyRowClickListener(nSwitch));

        notifyGroup.addView(notifyRow,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        col.addView(notifyGroup);

        col.addView(menuCard("好友通知", R.drawable.ic_bell, false,
                new FriendRequestsClickListener()));
        col.addView(menuCard("检测更新", R.drawable.ic_check, false,
                new CheckUpdateClickListener()));
        col.addView(menuCard("关于腕聊", R.drawable.ic_info, false,
                new AboutClickListener()));
        col.addView(menuCard("退出登录", R.drawable.ic_logout, false,
                new LogoutClickListener()));

        scroll.addView(col);
        addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        addView(head, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds one card: a rounded row with icon, a title that takes the spare width, an optional
     * swatch and an arrow, wrapped in a column that adds 6dp above and below as spacing between
     * cards. The click listener sits on the inner row, so the spacing does not react to taps.
     * Passing isBg as true overwrites bgColorDot, so only one card can own the swatch.
     */
    private View menuCard(String title, int iconRes, boolean isBg, OnClickListener onClick) {
        LinearLayout row = UiKit.row(getContext());
        row.setPadding(UiKit.dp(getContext(), 14), UiKit.dp(getContext(), 6),
                UiKit.dp(getContext(), 14), UiKit.dp(getContext(), 6));
        row.setBackground(UiKit.solidDp(getContext(), UiKit.COLOR_SURFACE, UiKit.radius(getContext())));
        row.setOnClickListener(onClick);

        ImageView icon = UiKit.iconBtn(getContext(), iconRes, 34, UiKit.COLOR_SURFACE2, UiKit.COLOR_PRIMARY);
        row.addView(icon);
        LinearLayout.LayoutParams iconLp = (LinearLayout.LayoutParams) icon.getLayoutParams();
        iconLp.rightMargin = UiKit.dp(getContext(), 12);
        icon.setLayoutParams(iconLp);

        TextView tv = UiKit.tv(getContext(), title, 14, UiKit.COLOR_TEXT, false);
        row.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        if (isBg) {
            bgColorDot = new View(getContext());
            int d = UiKit.dp(getContext(), 16);
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(d, d);
            dlp.rightMargin = UiKit.dp(getContext(), 4);
            bgColorDot.setLayoutParams(dlp);
            // Paints the swatch before it is attached, using the color currently stored in
            // Session.
            updateBgDot();
            row.addView(bgColorDot);
        }

        ImageView arrow = new ImageView(getContext());
        arrow.setImageResource(R.drawable.ic_back);
        arrow.setColorFilter(UiKit.COLOR_TEXT3);
        // The back icon turned 180 degrees serves as the forward arrow.
        arrow.setRotation(180);
        row.addView(arrow, new LinearLayout.LayoutParams(UiKit.dp(getContext(), 14), UiKit.dp(getContext(), 14)));

        LinearLayout wrap = UiKit.column(getContext());
        wrap.setPadding(0, UiKit.dp(getContext(), 6), 0, UiKit.dp(getContext(), 6));
        wrap.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return wrap;
    }

    /**
     * A new drawable is built from Session.getChatBgColor() on each call, so a color changed
     * elsewhere shows after the next call.
     */
    private void updateBgDot() {
        if (bgColorDot == null) {
            return;
        }
        GradientDrawable bg = UiKit.stroke(Session.getChatBgColor(), UiKit.COLOR_TEXT3, dp(1), dp(8));
        bgColorDot.setBackground(bg);
    }

    private int dp(float v) {
        return UiKit.dp(getContext(), v);
    }

    /**
     * Re-reads the saved background each time the page is attached to a window, so a color changed
     * while the page was detached shows once it is attached again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshProfile();
    }

    /**
     * Public so the host can ask for a refresh; it only updates the background swatch.
     */
    public void refreshProfile() {
        updateBgDot();
    }

    /**
     * Shows a progress toast and runs UpdateCheckTask on a new plain thread; the result comes back
     * through MAIN.
     */
    private void checkUpdate() {
        UiKit.toast(getContext(), "正在检测更新…");
        new Thread(new UpdateCheckTask()).start();
    }

    /**
     * Runs on the main thread with the fields parsed by UpdateCheckTask. An empty tag and a tag
     * that is not strictly newer than the installed version both end in the up-to-date toast.
     * Otherwise a dialog shows the tag, the current version and the notes, and its confirm button
     * goes to UpdateDialogClickListener.
     */
    private void showUpdateResult(String latestTag, String apkUrl, String htmlUrl, String body) {
        String current = currentVersion();
        if (latestTag.length() == 0) {
            UiKit.toast(getContext(), "已是最新版本 " + current);
            return;
        }
        if (!newer(current, latestTag)) {
            UiKit.toast(getContext(), "已是最新版本 " + current);
            return;
        }
        String note = body == null ? "" : body;
        // Notes are capped at 500 characters plus an ellipsis, so a 1200-character body shows only
        // its first 500.
        if (note.length() > 500) {
            note = note.substring(0, 500) + "…";
        }
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle("发现新版本 " + latestTag);
        // An empty note is replaced by a fixed placeholder line.
        b.setMessage("当前版本：" + current + "\n\n更新内容：\n" + (note.length() > 0 ? note : "优化与修复"));
        b.setNegativeButton("取消", null);
        b.setPositiveButton("确认", new UpdateDialogClickListener(apkUrl, htmlUrl));
        b.show();
    }

    /**
     * The download runs on its own thread and reports back through runnables posted to MAIN.
     */
    private void downloadAndInstall(String apkUrl) {
        UiKit.toast(getContext(), "开始下载更新…");
        new Thread(new ApkDownloadTask(apkUrl)).start();
    }

    /**
     * Launches the installer only when matchesInstalledSignature passes; otherwise it shows a
     * toast and leaves the file where it is.
     */
    private void installApk(File apk) {
        if (!matchesInstalledSignature(apk)) {
            UiKit.toast(getContext(), "安装包校验失败，请稍后重试");
            return;
        }
        try {
            // The authority is the package name plus ".fileprovider"; getUriForFile throws if no
            // provider with that authority covers the file's directory, and that case lands in the
            // catch below.
            Uri uri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK is needed because the context may not be an Activity, and the read grant
            // lets the installer open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(intent);
        } catch (Throwable t) {
            // Any failure to launch leaves the file in place and shows its path so the user can
            // install it by hand.
            UiKit.toast(getContext(), "请手动安装：\n" + apk.getAbsolutePath());
        }
    }

    /**
     * Reads certificates with the deprecated GET_SIGNATURES flag, hence the suppression. Returns
     * true only when the archive parses, declares this app's package name, both sides carry at
     * least one signature, and the two signature sets are equal. Comparing sets ignores order and
     * duplicates, and any exception counts as a mismatch.
     */
    @SuppressWarnings("deprecation")
    private boolean matchesInstalledSignature(File apk) {
        try {
            PackageManager pm = getContext().getPackageManager();
            String pkg = getContext().getPackageName();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !pkg.equals(archive.packageName)) {
                return false;
            }
            PackageInfo self = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            Signature[] a = archive.signatures;
            Signature[] s = self.signatures;
            if (a == null || s == null || a.length == 0 || s.length == 0) {
                return false;
            }
            Set<Signature> archiveSet = new HashSet<Signature>(Arrays.asList(a));
            Set<Signature> selfSet = new HashSet<Signature>(Arrays.asList(s));
            return archiveSet.equals(selfSet);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns the installed versionName, or a fixed fallback string when it is null or the lookup
     * throws, so the result is never null; verParts then parses the fallback like any other
     * version.
     */
    private String currentVersion() {
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            return info.versionName != null ? info.versionName : "1.4";
        } catch (Throwable t) {
            return "1.4";
        }
    }

    private int[] verParts(String v) {
        int[] out = {0,0,0};
        if (v == null) {
            return out;
        }
        String s = v.trim();
        if (s.startsWith("v") || s.startsWith("V")) {
            s = s.substring(1);
        }
        String[] p = s.split("\\.");
        for (int i = 0; i < 3; i++) {
            try {
                if (i < p.length) {
                    out[i] = Integer.parseInt(p[i].trim());
                }
            } catch (Throwable ignore) {}
        }
        return out;
    }

    /**
     * True only if latest is strictly greater, comparing major, then minor, then patch, and
     * stopping at the first part that differs. For example, current "1.4" is [1,4,0] and latest
     * "v1.10.2" is [1,10,2]; the majors tie and 10 > 4, so the result is true. Equal versions fall
     * through the loop to false, as do older ones.
     */
    private boolean newer(String current, String latest) {
        int[] a = verParts(current);
        int[] b = verParts(latest);
        for (int i = 0; i < 3; i++) {
            if (b[i] > a[i]) {
                return true;
            }
            if (b[i] < a[i]) {
                return false;
            }
        }
        return false;
    }

    /**
     * Builds a custom confirmation dialog; the logout itself happens only in
     * LogoutConfirmClickListener.
     */
    private void logout() {
        final Dialog dlg = new Dialog(getContext());
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window win = dlg.getWindow();
        if (win != null) {
            // A transparent window background lets the rounded background of root show its corners
            // instead of the default dialog frame.
            win.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        LinearLayout root = UiKit.column(getContext());
        root.setPadding(dp(20), dp(18), dp(20), dp(14));
        root.setBackground(UiKit.solidDp(getContext(), UiKit.COLOR_SURFACE, UiKit.radius(getContext())));

        TextView title = UiKit.tv(getContext(), "退出登录", 17, UiKit.COLOR_TEXT, true);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView msg = UiKit.tv(getContext(), "确定要退出当前账号吗？\n本地聊天记录会保留，重新登录后仍可查看。", 12, UiKit.COLOR_TEXT2, false);
        msg.setGravity(Gravity.CENTER);
        msg.setLineSpacing(dp(2), 1);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mlp.topMargin = dp(10);
        msg.setLayoutParams(mlp);
        root.addView(msg);

        LinearLayout row = UiKit.row(getContext());
        TextView cancel = UiKit.tv(getContext(), "取消", 14, UiKit.COLOR_TEXT2, true);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackground(UiKit.solidDp(getContext(), UiKit.COLOR_SURFACE2, UiKit.pillRadius(getContext())));
        TextView exit = UiKit.tv(getContext(), "退出", 14, 0xFFFFFFFF, true);
        exit.setGravity(Gravity.CENTER);
        exit.setBackground(UiKit.solidDp(getContext(), UiKit.COLOR_RED, UiKit.pillRadius(getContext())));
        // Both buttons get width 0 and equal weight, so they split the row evenly after the 12dp
        // gap to the right of cancel.
        LinearLayout.LayoutParams exitLp = new LinearLayout.LayoutParams(0, dp(44), 1f);
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0, dp(44), 1f);
        cancelLp.rightMargin = dp(12);
        row.addView(cancel, cancelLp);
        row.addView(exit, exitLp);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rlp.topMargin = dp(16);
        row.setLayoutParams(rlp);
        root.addView(row);

        cancel.setOnClickListener(new DialogDismissClickListener(dlg));
        exit.setOnClickListener(new LogoutConfirmClickListener(dlg));

        dlg.setContentView(root);
        if (win != null) {
            // Leaves 36dp on each side of the screen; on a 1080px-wide screen at density 3 the
            // width is 1080 - 216 = 864px.
            int w = getResources().getDisplayMetrics().widthPixels - dp(72);
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.width = w;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            win.setAttributes(lp);
        }
        dlg.show();
    }

    class ChatBgClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            getContext().startActivity(new Intent(getContext(), ChatBgActivity.class));
        }
    }

    /**
     * Saves the new state in Session first, then starts or stops MsgNotifier to match, so the
     * stored flag and the running notifier stay in step for both switch taps and row taps.
     */
    class NotifyToggleListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            Session.setNotifyEnabled(checked);
            if (checked) {
                MsgNotifier.start(getContext());
                UiKit.toast(getContext(), "通知提醒已开启");
            } else {
                MsgNotifier.stop();
                UiKit.toast(getContext(), "通知提醒已关闭");
            }
        }
    }

    /**
     * Lets the whole row act as the switch by flipping its state, which routes through
     * NotifyToggleListener.
     */
    class NotifyRowClickListener implements OnClickListener {
        private final SwitchCompat nSwitch;
        NotifyRowClickListener(SwitchCompat nSwitch) {
            this.nSwitch = nSwitch;
        }
        @Override
        public void onClick(View v) {
            nSwitch.setChecked(!nSwitch.isChecked());
        }
    }

    class FriendRequestsClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            getContext().startActivity(new Intent(getContext(), FriendRequestsActivity.class));
        }
    }

    class CheckUpdateClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            checkUpdate();
        }
    }

    class AboutClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            getContext().startActivity(new Intent(getContext(), AboutActivity.class));
        }
    }

    class LogoutClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            logout();
        }
    }

    /**
     * Errors from dismiss, such as a window that is already gone, are swallowed so a tap cannot
     * crash the page.
     */
    class DialogDismissClickListener implements OnClickListener {
        private final Dialog dlg;
        DialogDismissClickListener(Dialog dlg) {
            this.dlg = dlg;
        }
        @Override
        public void onClick(View v) {
            try {
                dlg.dismiss();
            } catch (Throwable ignore) {}
        }
    }

    class LogoutConfirmClickListener implements OnClickListener {
        private final Dialog dlg;
        LogoutConfirmClickListener(Dialog dlg) {
            this.dlg = dlg;
        }
        /**
         * Dismisses the dialog, clears the session, then opens the login screen with CLEAR_TASK
         * and NEW_TASK, which removes the existing activities in the task so back cannot return
         * here.
         */
        @Override
        public void onClick(View v) {
            try {
                dlg.dismiss();
            } catch (Throwable ignore) {}
            Session.clear();
            Intent i = new Intent(getContext(), LoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        }
    }

    /**
     * Fetches the latest release JSON on a worker thread and reduces it to the tag, an asset URL,
     * the page URL and the notes. All four start as empty strings and optString supplies empty
     * defaults, so showUpdateResult always receives non-null values. Any exception, such as a
     * network error, a timeout or malformed JSON, posts the failure toast instead.
     */
    class UpdateCheckTask implements Runnable {
        @Override
        public void run() {
            String tag = "";
            String apkUrl = "";
            String htmlUrl = "";
            String body = "";
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(UPDATE_API).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(10000);
                c.setRequestProperty("Accept", "application/vnd.github+json");
                c.setRequestProperty("User-Agent", "JaldaZa-Android");
                // For status 400 or above the error body is read; if the server sends none,
                // getInputStream is tried, which throws for an error status and so reaches the
                // catch.
                InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
                if (in == null) {
                    in = c.getInputStream();
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String ln;
                try {
                    // readLine drops the line breaks and the lines are joined directly; the JSON
                    // still parses because breaks between tokens are only whitespace.
                    while ((ln = br.readLine()) != null) {
                        sb.append(ln);
                    }
                } finally {
                    // Closing in finally releases the reader and the connection even when reading
                    // throws.
                    br.close();
                    c.disconnect();
                }
                JSONObject o = new JSONObject(sb.toString());
                tag = o.optString("tag_name", "");
                htmlUrl = o.optString("html_url", "");
                body = o.optString("body", "");
                // The first asset with a non-empty URL is kept as a fallback, but the first asset
                // whose name ends in .apk, in any letter case, replaces it and ends the search.
                // Assets [notes.txt, App.APK] give the URL of App.APK; assets with no .apk name
                // leave the first URL.
                JSONArray assets = o.optJSONArray("assets");
                if (assets != null) {
                    for (int i = 0; i < assets.length(); i++) {
                        JSONObject a = assets.optJSONObject(i);
                        if (a == null) {
                            continue;
                        }
                        String name = a.optString("name", "");
                        String url = a.optString("browser_download_url", "");
                        if (url.length() > 0) {
                            if (apkUrl.length() == 0) {
                                apkUrl = url;
                            }
                            if (name.toLowerCase().endsWith(".apk")) {
                                apkUrl = url;
                                break;
                            }
                        }
                    }
                }
                // Results cross back to the main thread because showUpdateResult shows toasts and
                // dialogs.
                MAIN.post(new UpdateCheckShowResultRunnable(tag, apkUrl, htmlUrl, body));
            } catch (Exception e) {
                MAIN.post(new UpdateCheckFailedRunnable());
            }
        }

        /**
         * Carries the parsed values to the main thread in final fields.
         */
        class UpdateCheckShowResultRunnable implements Runnable {
            private final String tag;
            private final String apkUrl;
            private final String htmlUrl;
            private final String body;
            UpdateCheckShowResultRunnable(String tag, String apkUrl, String htmlUrl, String body) {
                this.tag = tag;
                this.apkUrl = apkUrl;
                this.htmlUrl = htmlUrl;
                this.body = body;
            }
            @Override
            public void run() {
                showUpdateResult(tag, apkUrl, htmlUrl, body);
            }
        }

        class UpdateCheckFailedRunnable implements Runnable {
            @Override
            public void run() {
                UiKit.toast(getContext(), "检测失败，请稍后重试");
            }
        }
    }

    /**
     * Handles the confirm button. A non-empty asset URL starts the in-app download; if it is
     * empty, a non-empty release page URL is opened in an external viewer; if both are empty the
     * user just sees a toast. A failure to open the page is caught and reported.
     */
    class UpdateDialogClickListener implements DialogInterface.OnClickListener {
        private final String apkUrl;
        private final String htmlUrl;
        UpdateDialogClickListener(String apkUrl, String htmlUrl) {
            this.apkUrl = apkUrl;
            this.htmlUrl = htmlUrl;
        }
        @Override
        public void onClick(DialogInterface d, int w) {
            if (apkUrl.length() > 0) {
                downloadAndInstall(apkUrl);
            } else if (htmlUrl.length() > 0) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(htmlUrl));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(i);
                } catch (Throwable t) {
                    UiKit.toast(getContext(), "无法打开下载页");
                }
            } else {
                UiKit.toast(getContext(), "暂无下载地址");
            }
        }
    }

    /**
     * Streams the file at url into update/jaldaza_update.apk under the app's external files
     * directory; the name is fixed, so each download overwrites the one before. The read timeout
     * of 120s applies to each read, not to the whole transfer.
     */
    class ApkDownloadTask implements Runnable {
        private final String url;
        ApkDownloadTask(String url) {
            this.url = url;
        }
        @Override
        public void run() {
            HttpURLConnection c = null;
            InputStream in = null;
            FileOutputStream fos = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(120000);
                c.setRequestProperty("User-Agent", "JaldaZa-Android");
                c.connect();
                in = c.getInputStream();
                File updateDir = new File(getContext().getExternalFilesDir(null), "update");
                if (!updateDir.exists()) {
                    updateDir.mkdirs();
                }
                final File apk = new File(updateDir, "jaldaza_update.apk");
                fos = new FileOutputStream(apk);
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    fos.write(buf, 0, n);
                }
                // Each resource is closed and its variable nulled on success, so the finally
                // block, which closes only non-null ones, does not close them twice; after an
                // exception it closes whatever is still open.
                fos.close();
                fos = null;
                in.close();
                in = null;
                c.disconnect();
                c = null;
                // Only a fully written file reaches the installer; any exception posts the failure
                // toast instead.
                MAIN.post(new ApkInstallRunnable(apk));
            } catch (Exception e) {
                MAIN.post(new ApkDownloadFailedRunnable());
            } finally {
                if (fos != null) {
                    try { fos.close(); } catch (Throwable ignore) {}
                }
                if (in != null) {
                    try { in.close(); } catch (Throwable ignore) {}
                }
                if (c != null) {
                    c.disconnect();
                }
            }
        }

        /**
         * On the main thread, announces completion and calls installApk, which runs the signature
         * check before launching.
         */
        class ApkInstallRunnable implements Runnable {
            private final File apk;
            ApkInstallRunnable(File apk) {
                this.apk = apk;
            }
            @Override
            public void run() {
                UiKit.toast(getContext(), "下载完成，正在打开安装");
                installApk(apk);
            }
        }

        class ApkDownloadFailedRunnable implements Runnable {
            @Override
            public void run() {
                UiKit.toast(getContext(), "下载失败，请检查网络后重试");
            }
        }
    }

    // The Legacy* classes below are not referenced from this class.
    class LegacyUpdateCheckTask implements Runnable {
        /**
         * Sends the same request and does the same parsing and asset choice as UpdateCheckTask,
         * ending in showUpdateResult or the failure toast.
         */
        @Override
        public void run() {
            String tag = "";
            String apkUrl = "";
            String htmlUrl = "";
            String body = "";
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(UPDATE_API).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(10000);
                c.setRequestProperty("Accept", "application/vnd.github+json");
                c.setRequestProperty("User-Agent", "JaldaZa-Android");
                InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
                if (in == null) {
                    in = c.getInputStream();
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String ln;
                while ((ln = br.readLine()) != null) {
                    sb.append(ln);
                }
                br.close();
                c.disconnect();
                JSONObject o = new JSONObject(sb.toString());
                tag = o.optString("tag_name", "");
                htmlUrl = o.optString("html_url", "");
                body = o.optString("body", "");
                JSONArray assets = o.optJSONArray("assets");
                if (assets != null) {
                    for (int i = 0; i < assets.length(); i++) {
                        JSONObject a = assets.optJSONObject(i);
                        if (a == null) {
                            continue;
                        }
                        String name = a.optString("name", "");
                        String url = a.optString("browser_download_url", "");
                        if (url.length() > 0) {
                            if (apkUrl.length() == 0) {
                                apkUrl = url;
                            }
                            // As in UpdateCheckTask, an .apk name replaces the fallback URL and
                            // stops the search.
                            if (name.toLowerCase().endsWith(".apk")) {
                                apkUrl = url;
                                break;
                            }
                        }
                    }
                }
                MAIN.post(new LegacyShowUpdateResultRunnable(tag, apkUrl, htmlUrl, body));
            } catch (Exception e) {
                MAIN.post(new LegacyUpdateCheckFailedRunnable());
            }
        }

        class LegacyShowUpdateResultRunnable implements Runnable {
            private final String tag;
            private final String apkUrl;
            private final String htmlUrl;
            private final String body;
            LegacyShowUpdateResultRunnable(String tag, String apkUrl, String htmlUrl, String body) {
                this.tag = tag;
                this.apkUrl = apkUrl;
                this.htmlUrl = htmlUrl;
                this.body = body;
            }
            @Override
            public void run() {
                showUpdateResult(tag, apkUrl, htmlUrl, body);
            }
        }

        class LegacyUpdateCheckFailedRunnable implements Runnable {
            @Override
            public void run() {
                UiKit.toast(getContext(), "检测失败，请稍后重试");
            }
        }
    }

    class LegacyUpdateDialogClickListener implements DialogInterface.OnClickListener {
        private final String apkUrl;
        private final String htmlUrl;
        LegacyUpdateDialogClickListener(String apkUrl, String htmlUrl) {
            this.apkUrl = apkUrl;
            this.htmlUrl = htmlUrl;
        }
        /**
         * Makes the same three-way choice as UpdateDialogClickListener: asset download first, then
         * the release page, then a toast.
         */
        @Override
        public void onClick(DialogInterface d, int w) {
            if (apkUrl.length() > 0) {
                downloadAndInstall(apkUrl);
            } else if (htmlUrl.length() > 0) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(htmlUrl));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(i);
                } catch (Throwable t) {
                    UiKit.toast(getContext(), "无法打开下载页");
                }
            } else {
                UiKit.toast(getContext(), "暂无下载地址");
            }
        }

        class LegacyDialogShowResultRunnable implements Runnable {
            private final String tag;
            private final String apkUrl;
            private final String htmlUrl;
            private final String body;
            LegacyDialogShowResultRunnable(String tag, String apkUrl, String htmlUrl, String body) {
                this.tag = tag;
                this.apkUrl = apkUrl;
                this.htmlUrl = htmlUrl;
                this.body = body;
            }
            @Override
            public void run() {
                showUpdateResult(tag, apkUrl, htmlUrl, body);
            }
        }

        class LegacyDialogCheckFailedRunnable implements Runnable {
            @Override
            public void run() {
                UiKit.toast(getContext(), "检测失败，请稍后重试");
            }
        }
    }

    class LegacyDownloadTask implements Runnable {
        private final String url;
        LegacyDownloadTask(String url) {
            this.url = url;
        }
        /**
         * Downloads to the same fixed file as ApkDownloadTask, with the same timeouts, chunked
         * copy and close order.
         */
        @Override
        public void run() {
            HttpURLConnection c = null;
            InputStream in = null;
            FileOutputStream fos = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(120000);
                c.setRequestProperty("User-Agent", "JaldaZa-Android");
                c.connect();
                in = c.getInputStream();
                File updateDir = new File(getContext().getExternalFilesDir(null), "update");
                if (!updateDir.exists()) {
                    updateDir.mkdirs();
                }
                final File apk = new File(updateDir, "jaldaza_update.apk");
                fos = new FileOutputStream(apk);
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    fos.write(buf, 0, n);
                }
                fos.close();
                fos = null;
                in.close();
                in = null;
                c.disconnect();
                c = null;
                MAIN.post(new LegacyDownloadInstallRunnable(apk));
            } catch (Exception e) {
                MAIN.post(new LegacyDownloadFailedRunnable());
            } finally {
                if (fos != null) {
                    try { fos.close(); } catch (Throwable ignore) {}
                }
                if (in != null) {
                    try { in.close(); } catch (Throwable ignore) {}
                }
                if (c != null) {
                    c.disconnect();
                }
            }
        }

        class LegacyDownloadInstallRunnable implements Runnable {
            private final File apk;
            LegacyDownloadInstallRunnable(File apk) {
                this.apk = apk;
            }
            @Override
            public void run() {
                // Announces completion and passes the file to installApk, which checks the
                // signature first.
                UiKit.toast(getContext(), "下载完成，正在打开安装");
                installApk(apk);
            }
        }

        class LegacyDownloadFailedRunnable implements Runnable {
            @Override
            public void run() {
                UiKit.toast(getContext(), "下载失败，请检查网络后重试");
            }
        }
    }

    class LegacyDismissClickListener implements OnClickListener {
        private final Dialog dlg;
        LegacyDismissClickListener(Dialog dlg) {
            this.dlg = dlg;
        }
        /**
         * Dismisses the dialog and swallows any error thrown while doing so.
         */
        @Override
        public void onClick(View v) {
            try {
                dlg.dismiss();
            } catch (Throwable ignore) {}
        }

        class LegacyDismissInstallRunnable implements Runnable {
            private final File apk;
            LegacyDismissInstallRunnable(File apk) {
                this.apk = apk;
            }
            @Override
            public void run() {
                UiKit.toast(getContext(), "下载完成，正在打开安装");
                installApk(apk);
            }
        }

        class LegacyDismissDownloadFailedRunnable implements Runnable {
            @Override
            public void run() {
                UiKit.toast(getContext(), "下载失败，请检查网络后重试");
            }
        }
    }
}
