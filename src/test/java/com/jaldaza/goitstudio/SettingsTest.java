/*
 * Covers the 设置 tab and the screens it opens. These are the chat background picker, with presets
 * and a hex field that previews as you type, and the notification switch, which starts and stops
 * MsgNotifier's unread polling. They also include the update check, which compares versions,
 * downloads the package and checks its signature, plus the about page and logout. settings() logs
 * in, builds MainActivity, taps 设置 and idles 500 ms so the tab is on screen. colorOf reads the
 * fill colour of a view's GradientDrawable background, which is how the hex preview is checked.
 */
package com.jaldaza.goitstudio;

import static com.jaldaza.goitstudio.TestEnv.click;
import static com.jaldaza.goitstudio.TestEnv.find;
import static com.jaldaza.goitstudio.TestEnv.first;
import static com.jaldaza.goitstudio.TestEnv.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

import com.jaldaza.goitstudio.net.Session;
import com.jaldaza.goitstudio.ui.UiKit;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Polls because these toasts follow background work.
     */
    private static void toastIs(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** MainActivity, logged in, on the 设置 tab. */
    private static MainActivity settings() throws Exception {
        TestEnv.loggedIn("设置者");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(android.R.id.content), "设置");
        idle(500);
        return main;
    }

    private static int colorOf(View v) {
        return ((GradientDrawable) v.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void chatBackgroundMarksTheCurrentPresetAndSavesPresetOrHex() throws Exception {
        MainActivity main = settings();
        click(main.findViewById(android.R.id.content), "聊天背景");
        assertEquals(ChatBgActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ChatBgActivity bg = Robolectric.buildActivity(ChatBgActivity.class).setup().get();
        View root = bg.findViewById(android.R.id.content);
        ViewGroup white = (ViewGroup) find(root, "白色").getParent();
        // Each preset row ends with an ImageView check mark only when it is the saved colour;
        // white is the default.
        assertTrue(white.getChildAt(white.getChildCount() - 1) instanceof ImageView);   // the check mark
        click(root, "浅蓝");
        // Tapping a preset saves it and closes the screen, with no confirm step.
        assertTrue(bg.isFinishing());
        assertEquals(0xFFEAF3FF, Session.getChatBgColor());

        ChatBgActivity again = Robolectric.buildActivity(ChatBgActivity.class).setup().get();
        View r2 = again.findViewById(android.R.id.content);
        ViewGroup blue = (ViewGroup) find(r2, "浅蓝").getParent();
        assertTrue(blue.getChildAt(blue.getChildCount() - 1) instanceof ImageView);
        ViewGroup whiteNow = (ViewGroup) find(r2, "白色").getParent();
        assertFalse(whiteNow.getChildAt(whiteNow.getChildCount() - 1) instanceof ImageView);
        EditText hex = first(r2, EditText.class);
        // The hex field starts with the saved colour, written as #RRGGBB without alpha.
        assertEquals("#EAF3FF", hex.getText().toString());
        hex.performClick();
        assertTrue(hex.isFocusable());
        // The preview swatch is the first child of the hex field's parent.
        View preview = ((ViewGroup) hex.getParent()).getChildAt(0);
        hex.setText("#F0A");
        // A three-digit form doubles each digit: #F0A becomes FF00AA, made opaque, which gives
        // 0xFFFF00AA.
        assertEquals(0xFFFF00AA, colorOf(preview));
        hex.setText("#12");
        // Text that forms no colour shows the neutral COLOR_SURFACE2 swatch.
        assertEquals(UiKit.COLOR_SURFACE2, colorOf(preview));
        click(r2, "确定");
        assertEquals("色号无效，请输入如 #FFE4C4", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        // Eight digits without # are accepted. The alpha 80 is dropped, so the saved colour is
        // opaque 0xFFFFE4C4.
        hex.setText("80FFE4C4");
        click(r2, "确定");
        assertTrue(again.isFinishing());
        assertEquals(0xFFFFE4C4, Session.getChatBgColor());
    }

    @Test
    public void hexFormsPreviewAndOthersShowTheNeutralSwatch() throws Exception {
        TestEnv.server();
        ChatBgActivity bg = Robolectric.buildActivity(ChatBgActivity.class).setup().get();
        EditText hex = first(bg.findViewById(android.R.id.content), EditText.class);
        View preview = ((ViewGroup) hex.getParent()).getChildAt(0);
        // Each pair is input and expected ARGB, with an empty string meaning the neutral swatch.
        // Surrounding spaces are trimmed, the leading # is optional, and an alpha in eight digits
        // is replaced by FF. Five digits, non-hex letters and a doubled # are all rejected.
        String[][] cases = {{"#ABC", "FFAABBCC"}, {"#1a2b3c", "FF1A2B3C"}, {"00FF00", "FF00FF00"},
                {"#00123456", "FF123456"}, {"  #FFF  ", "FFFFFFFF"}, {"#12345", ""}, {"#GGGGGG", ""}, {"##FFF", ""}};
        for (String[] c : cases) {
            hex.setText(c[0]);
            // Long.parseLong is needed because FFAABBCC is above the int range. The int cast keeps
            // the same 32 bits.
            int want = c[1].isEmpty() ? UiKit.COLOR_SURFACE2 : (int) Long.parseLong(c[1], 16);
            assertEquals(c[0], want, colorOf(preview));
        }
    }

    @Test
    public void notificationSwitchIsStoredAndARiseInUnreadAlerts() throws Exception {
        // A fresh process: MsgNotifier keeps its count in static fields.
        ReflectionHelpers.setStaticField(MsgNotifier.class, "lastUnread", -1);
        // lastUnread of -1 means no count has been taken yet. lastAlertAt of 0 leaves no recent
        // alert to hold back a new one.
        ReflectionHelpers.setStaticField(MsgNotifier.class, "lastAlertAt", 0L);
        MainActivity main = settings();
        View root = main.findViewById(android.R.id.content);
        SwitchCompat sw = first(root, SwitchCompat.class);
        // Notifications are on by default, so the switch starts checked.
        assertTrue(sw.isChecked());
        click(root, "通知提醒");
        assertEquals("通知提醒已关闭", ShadowToast.getTextOfLatestToast());
        assertFalse(Session.getNotifyEnabled());
        // Turning the switch off clears the static polling loop.
        assertNull(ReflectionHelpers.getStaticField(MsgNotifier.class, "loop"));
        click(root, "通知提醒");
        assertEquals("通知提醒已开启", ShadowToast.getTextOfLatestToast());
        assertTrue(Session.getNotifyEnabled());

        JSONObject peer = TestEnv.newUser("小美");
        TestEnv.server().send(peer.getString("uid"), Session.myUid(), "先来一条", "");
        idle(3000);   // the first poll only takes the count as it stands
        waitFor(() -> (int) ReflectionHelpers.getStaticField(MsgNotifier.class, "lastUnread") == 1);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // One unread message is known but nothing has been posted, since the first count is only
        // recorded.
        assertEquals(0, shadowOf(nm).size());
        TestEnv.server().send(peer.getString("uid"), Session.myUid(), "又一条", "");
        TestEnv.server().send(peer.getString("uid"), Session.myUid(), "还有一条", "");
        idle(12000);
        // Two more messages raise the count from 1 to 3, and that rise posts a single
        // notification.
        waitFor(() -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The text gives the total unread count, 3, not the rise of 2.
        assertEquals("小美 发来 3 条新消息", n.extras.getString(Notification.EXTRA_TEXT));
        Vibrator v = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        // The alert also vibrates for 400 ms.
        assertEquals(400, shadowOf(v).getMilliseconds());

        click(root, "通知提醒");   // off: no more polls
        TestEnv.server().send(peer.getString("uid"), Session.myUid(), "关了以后", "");
        int before = (int) ReflectionHelpers.getStaticField(MsgNotifier.class, "lastUnread");
        idle(30000);
        // Gives any background thread time to run; the short idle after it delivers what that
        // thread posted to the main looper.
        Thread.sleep(300);
        idle(10);
        // With the switch off, no poll ran, so the count taken before the new message is
        // unchanged.
        assertEquals(before, (int) ReflectionHelpers.getStaticField(MsgNotifier.class, "lastUnread"));
    }

    /** Clicks 检测更新 and returns the dialog that opened, or null when a toast said it is current. */
    private static AlertDialog checkUpdate(MainActivity main) throws Exception {
        // Both shadows are reset, so a dialog or toast found afterwards must come from this click.
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        click(main.findViewById(android.R.id.content), "检测更新");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                || "已是最新版本 1.4".equals(ShadowToast.getTextOfLatestToast()));
        // null here means the "already latest" toast appeared instead of a dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void checkUpdateComparesVersionsDownloadsAndVerifiesTheApk() throws Exception {
        MainActivity main = settings();
        // With no release published, nothing is offered.
        TestEnv.server().publishRelease(null, null, null, null);
        assertNull(checkUpdate(main));
        // A v1.4 release equals the installed 1.4, so it is not offered.
        TestEnv.server().publishRelease("v1.4", "", "a.apk", new byte[1]);
        assertNull(checkUpdate(main));

        byte[] apk = Files.readAllBytes(Path.of("target/resources.ap_"));   // this app's package, unsigned
        TestEnv.server().publishRelease("v1.5", "修复若干问题", "goitstudio-1.5.apk", apk);
        AlertDialog d = checkUpdate(main);
        assertEquals("发现新版本 v1.5", ReflectionHelpers.callInstanceMethod(shadowOf(d), "getTitle").toString());
        assertTrue(shadowOf(d).getMessage().toString().contains("修复若干问题"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The downloaded package fails the signature check. It is kept on disk, but no installer
        // is started.
        toastIs("安装包校验失败，请稍后重试");
        // The download goes to update/jaldaza_update.apk under the app's external files directory,
        // and it matches the served bytes exactly.
        File got = new File(main.getExternalFilesDir(null), "update/jaldaza_update.apk");
        assertArrayEquals(apk, Files.readAllBytes(got.toPath()));
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());

        // Signed as the installed app: the installer opens.
        Signature sig = new Signature("308201a4");
        // The installed package and the downloaded archive are given the same signature, so the
        // check passes on the next try.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).signatures = new Signature[]{sig};
        PackageInfo archive = new PackageInfo();
        archive.packageName = main.getPackageName();
        archive.signatures = new Signature[]{sig};
        shadowOf(main.getPackageManager()).setPackageArchiveInfo(got.getAbsolutePath(), archive);
        checkUpdate(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toastIs("下载完成，正在打开安装");
        Intent install = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets the file through the app's FileProvider as a content URI, with the
        // package-archive MIME type.
        assertEquals("content://com.jaldaza.goitstudio.fileprovider/update/jaldaza_update.apk", install.getData().toString());
    }

    @Test
    public void onlyAStrictlyNewerTagOffersTheUpdate() throws Exception {
        MainActivity main = settings();
        // Each tag pairs with whether it is offered against the installed 1.4. A v or V prefix is
        // ignored, and parts compare as numbers, so 1.10 beats 1.4. 1.4.0 counts as equal to 1.4,
        // and 1.4-beta is not newer.
        String[][] tags = {{"v1.4.0", "no"}, {"V1.4.1", "yes"}, {"1.10", "yes"}, {"1.3.9", "no"}, {"2", "yes"},
                {"1.4-beta", "no"}};
        for (String[] t : tags) {
            TestEnv.server().publishRelease(t[0], "", "a.apk", new byte[1]);
            assertEquals(t[0], t[1].equals("yes"), checkUpdate(main) != null);
        }
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        MainActivity main = settings();
        click(main.findViewById(android.R.id.content), "关于腕聊");
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertNotNull(find(about.findViewById(android.R.id.content), "版本 1.4"));
    }

    @Test
    public void logoutAsksThenClearsTheSessionButKeepsTheChatCache() throws Exception {
        MainActivity main = settings();
        // A cached message for peer "42" is written before logout, to check that it survives.
        ChatCache.append(main, "42", new JSONObject().put("id", "m1").put("text", "留着").put("time", 5));
        click(main.findViewById(android.R.id.content), "退出登录");
        Dialog d = ShadowDialog.getLatestDialog();
        click(d.getWindow().getDecorView(), "取消");
        // Cancel closes the dialog and leaves the session untouched.
        assertFalse(d.isShowing());
        assertTrue(Session.isLoggedIn());

        click(main.findViewById(android.R.id.content), "退出登录");
        Dialog d2 = ShadowDialog.getLatestDialog();
        // The account is read before confirming logout, because getUser() returns null afterwards.
        String account = Session.getUser().getString("account");
        click(d2.getWindow().getDecorView(), "退出");
        assertFalse(Session.isLoggedIn());
        assertNull(Session.getUser());
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen starts in a new task that replaces the old one, so back cannot return
        // to the logged-out main screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        // Logging in to the same account again finds its chat history.
        Session.saveUser(new JSONObject().put("account", account));
        assertEquals("留着", ChatCache.load(main, "42").getJSONObject(0).getString("text"));
    }
}
