/*
 * Drives LoginActivity against the TestEnv server. Each test builds a fresh activity in open(),
 * then types into fields found by their tag, clicks views by their label and reads the latest
 * toast. close() tears the activity down again. The tests cover password login, registration and
 * the order of its checks, and QR login. A second device is simulated by decoding the on-screen QR
 * image with ZXing, then opening or posting to the address it holds. They also cover QR expiry and
 * the rules screen. A login counts as done only through assertOpenedMain: the screen finishes,
 * MainActivity is the next started activity, and Session reports a login.
 */
package com.jaldaza.goitstudio;

import static com.jaldaza.goitstudio.TestEnv.click;
import static com.jaldaza.goitstudio.TestEnv.find;
import static com.jaldaza.goitstudio.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jaldaza.goitstudio.net.Session;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Kept so that close() can drive the same instance through pause, stop and destroy.
     */
    private ActivityController<LoginActivity> controller;
    private LoginActivity login;
    private View root;

    @Before
    public void open() throws Exception {
        // Called before setup(), so the server is in place before LoginActivity starts.
        TestEnv.server();
        // setup() takes the activity through create, start and resume, so the form is laid out
        // before any test clicks.
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        login = controller.get();
        // The content frame is the root for every label and tag lookup in these tests.
        root = login.findViewById(android.R.id.content);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();   // ends a QR poll still running
    }

    /** The visible input whose label (its tag) is given. */
    private static EditText field(View v, String label) {
        // A hidden view returns before its children are searched. The login and register forms can
        // both carry a 密码 field, and this makes only the one on screen match. Otherwise the search
        // is depth-first in child order and returns the first match, or null.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof EditText && label.equals(v.getTag())) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i), label);
                if (e != null) return e;
            }
        }
        return null;
    }

    /**
     * Expects a visible EditText tagged with the label.
     */
    private void type(String label, String text) { field(root, label).setText(text); }

    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    private void assertOpenedMain() throws Exception {
        // The login finishes after a network reply, so the test waits for the screen to finish
        // before reading the next started activity.
        waitFor(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Session.isLoggedIn());
    }

    @Test
    public void passwordLoginChecksFieldsShowsTheServersReasonAndOpensMain() throws Exception {
        JSONObject u = TestEnv.newUser("小红");
        click(root, "登 录");
        // The empty-field check answers at once, without waitFor, so it runs before any request is
        // sent.
        assertEquals("请输入账号和密码", toast());
        type("账号", u.getString("account"));
        type("密码", "wrong-one");
        click(root, "登 录");
        // The wrong password is rejected by the server, so the toast comes later and carries the
        // server's reason after the 登录失败： prefix.
        waitFor(() -> "登录失败：账号或密码错误".equals(toast()));
        type("密码", "secret1");
        click(root, "登 录");
        assertOpenedMain();
        assertEquals(u.getString("uid"), Session.myUid());
        assertEquals("小红", Session.myNickname());
    }

    @Test
    public void registerCreatesTheAccountAndLogsIn() throws Exception {
        JSONObject taken = TestEnv.newUser("旧人");
        // Switches to the register tab, whose form has the 邮箱, 用户名 and 确认密码 fields.
        click(root, "注册");
        type("邮箱", taken.getString("account"));
        type("密码", "abcdef");
        type("确认密码", "abcdef");
        click(root, "注 册");
        // The first attempt reuses an account that already exists, so the server refuses it and
        // the fields stay filled for the retry.
        waitFor(() -> "注册失败：该账号已被注册".equals(toast()));

        // Only the email changes; the password and confirmation typed above are still in place.
        // The 用户名 value becomes the nickname in both Session and the server's record.
        type("邮箱", "new" + taken.getString("account"));
        type("用户名", "新人");
        click(root, "注 册");
        assertOpenedMain();
        assertEquals("新人", Session.myNickname());
        assertEquals("新人", TestEnv.server().user(Session.myUid()).getString("nickname"));
    }

    @Test
    public void registerChecksRunInOrder() {
        click(root, "注册");
        click(root, "注册");   // the selected tab keeps its form
        assertNotNull(find(root, "注 册"));
        click(root, "注 册");
        assertEquals("请填写邮箱和密码", toast());
        // The email is malformed and the password is too short. The format message wins, so the
        // email check comes first.
        type("邮箱", "not-an-email");
        type("密码", "123");
        click(root, "注 册");
        assertEquals("邮箱格式不正确", toast());
        type("邮箱", "a@b.io");
        // The password "123" is both too short and unlike "999". The length message is shown, so
        // the length check runs before the match check.
        type("确认密码", "999");
        click(root, "注 册");
        assertEquals("密码至少 6 位", toast());
        type("密码", "123456");
        click(root, "注 册");
        assertEquals("两次密码不一致", toast());
        // The 登录 tab brings back the login form and its 登 录 button.
        click(root, "登录");
        assertNotNull(find(root, "登 录"));
    }

    /** Scans the code on screen the way a phone does: decodes the QR image into its address. */
    private String scanQr() throws Exception {
        // The image view is a private field, so it is read by reflection.
        ImageView qr = ReflectionHelpers.getField(login, "qrImage");
        // The code is drawn after a server reply, so this waits until the drawable holds a bitmap.
        waitFor(() -> ((BitmapDrawable) qr.getDrawable()).getBitmap() != null);
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // The bitmap's ARGB pixels become a luminance source, and HybridBinarizer turns that into
        // black and white. PURE_BARCODE tells the reader that the image holds only the code, with
        // no scene around it.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))),
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    /** The phone's browser: opens the page, or posts the form when one is given. */
    private static String browse(String url, String form) throws Exception {
        // With no form this is a plain GET. setDoOutput(true) makes HttpURLConnection send a POST
        // with the form as its body.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
        }
        // Reading the response makes sure the request completes before the test goes on.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Threads running a QR poll loop, of any login screen. */
    private static long pollLoops() {
        // Counts live threads with a LoginActivity$QrPollLoopTask frame on their stack. A stale
        // loop from an earlier code would therefore add to the count.
        return Thread.getAllStackTraces().values().stream().filter(st -> Arrays.stream(st)
                .anyMatch(f -> f.getClassName().endsWith("LoginActivity$QrPollLoopTask"))).count();
    }

    @Test
    public void qrLoginShowsScannedThenLogsInOnConfirm() throws Exception {
        JSONObject u = TestEnv.newUser("扫码人");
        click(root, "二维码登录");
        String first = scanQr();
        click(root, "刷新");   // while the first code's loop sleeps between polls
        String url = scanQr();
        // Refreshing issues a new code with a different address.
        assertNotEquals(first, url);
        Thread.sleep(2500);    // the first loop has woken by now
        // Exactly one loop is left, so the first code's loop ended when it woke instead of polling
        // beside the new one.
        assertEquals(1, pollLoops());
        assertNotNull(find(root, "请用手机浏览器扫一扫，登录腕聊"));
        // Opening the page marks the code as scanned; the screen learns this through its poll.
        browse(url, null);
        waitFor(() -> find(root, "已扫码，请在手机上输入账号密码确认") != null);
        // Posting the credentials to the same address confirms the login. URLEncoder keeps the
        // account safe inside the form body.
        browse(url, "account=" + URLEncoder.encode(u.getString("account"), "UTF-8") + "&password=secret1");
        assertOpenedMain();
        assertEquals(u.getString("uid"), Session.myUid());
    }

    @Test
    public void expiredQrWaitsForRefreshUnlessItWasScanned() throws Exception {
        // A short lifetime makes the first code expire within the test.
        TestEnv.server().qrTtl = 1;
        try {
            click(root, "二维码登录");
            String first = scanQr();
            // After expiry the screen waits for 刷新 rather than renewing on its own.
            waitFor(() -> find(root, "二维码已过期，点击下方刷新") != null);
            click(root, "刷新");
            String second = scanQr();
            assertNotEquals(first, second);

            TestEnv.server().qrTtl = 3;
            // The refresh is made under the longer lifetime, so this code lives long enough to be
            // scanned first.
            click(root, "刷新");
            waitFor(() -> find(root, "请用手机浏览器扫一扫，登录腕聊") != null);
            String third = scanQr();
            // The third code is scanned but never confirmed. When it then expires, the screen
            // swaps in a new code by itself and shows the toast.
            browse(third, null);
            waitFor(() -> "登录凭证已失效，已自动换新码，请重新扫码".equals(toast()));
            assertNotEquals(third, scanQr());
        } finally {
            // The server is shared with later tests, so the normal lifetime is restored even when
            // an assertion fails.
            TestEnv.server().qrTtl = 180;
        }
    }

    @Test
    public void rulesShowNineSectionsAndCloseByBackOrRightSwipe() throws Exception {
        click(root, "《腕聊规则》");
        // Robolectric only records the started intent, so RulesActivity is built separately below.
        Class<?> next = Class.forName(shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(RulesActivity.class, next);
        RulesActivity rules = Robolectric.buildActivity(RulesActivity.class).setup().get();
        View r = rules.findViewById(android.R.id.content);
        String[] heads = {"1. 欢迎使用腕聊", "2. 账号与安全", "3. 聊天内容规范", "4. 好友与申请", "5. 隐私保护",
                "6. 知识产权", "7. 免责声明", "8. 规则更新", "9. 联系我们"};
        for (String h : heads) assertNotNull(h, find(r, h));
        long t = SystemClock.uptimeMillis();
        // A right swipe: x goes from 40 through 150 to 260, which is 220 px, while y drifts only
        // 10 px, all within 20 ms.
        rules.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 300, 0));
        rules.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 305, 0));
        rules.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 260, 310, 0));
        assertTrue(rules.isFinishing());

        RulesActivity again = Robolectric.buildActivity(RulesActivity.class).setup().get();
        // The path follows the screen's layout: the content frame, then its first child, then that
        // child's first child as the top bar. The bar's first child is the back control.
        ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        bar.getChildAt(0).performClick();
        assertTrue(again.isFinishing());
    }
}
