/*
 * Exercises the profile screens against the TestEnv server: ProfileActivity for another user and
 * for oneself, the 我的 tab's card, EditProfileActivity and EditFieldActivity. Each save is checked
 * in two places: the server's record through serverUser() and the local Session. A save made while
 * serverDown is in effect must change only Session. picture() writes a small solid PNG into the
 * cache directory and returns its file URI, which the tests hand back as an image picker result.
 */
package com.jaldaza.goitstudio;

import static com.jaldaza.goitstudio.TestEnv.click;
import static com.jaldaza.goitstudio.TestEnv.find;
import static com.jaldaza.goitstudio.TestEnv.first;
import static com.jaldaza.goitstudio.TestEnv.texts;
import static com.jaldaza.goitstudio.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.jaldaza.goitstudio.net.Api;
import com.jaldaza.goitstudio.net.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private static String uid(JSONObject u) throws Exception { return u.getString("uid"); }

    /**
     * Toasts after a save or upload arrive after a network reply, so this polls instead of reading
     * once.
     */
    private static void toastIs(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    /**
     * The server's own record for the logged-in uid, used to tell a server save from a local-only
     * one.
     */
    private static JSONObject serverUser() throws Exception { return TestEnv.server().user(Session.myUid()); }

    /** An image file the picker hands back. */
    private static Uri picture(Activity a) throws Exception {
        File f = new File(a.getCacheDir(), "pick.png");
        // A 40×30 opaque bitmap filled with one colour. It is compressed at quality 100 into
        // pick.png.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return Uri.fromFile(f);
    }

    /** Runs the block with the API server unreachable. */
    private static void serverDown(Runnable r) {
        String api = System.getProperty("jaldaza.api");
        // Points the API base at port 1 on loopback for the block, so requests fail. The previous
        // value comes back in finally, even when an assertion throws.
        System.setProperty("jaldaza.api", "http://127.0.0.1:1");
        try { r.run(); } finally { System.setProperty("jaldaza.api", api); }
    }

    @Test
    public void otherUsersProfileSendsARequestAndOpensTheChat() throws Exception {
        JSONObject me = TestEnv.loggedIn("我");
        JSONObject other = TestEnv.newUser("路人丙");
        // With a uid extra, the screen shows that user's profile instead of the logged-in user's.
        Intent show = new Intent().putExtra("uid", uid(other));
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, show).setup().get();
        View root = p.findViewById(android.R.id.content);
        waitFor(() -> find(root, "路人丙") != null);
        assertTrue(texts(root).contains(uid(other)));
        click(root, "添加好友");
        toastIs("好友申请已发送");
        // The request appears in the other user's pending list with the sender's uid.
        assertEquals(uid(me), TestEnv.server().pending(uid(other)).get(0).getString("from"));
        click(root, "发消息");
        Intent chat = next(p);
        assertEquals(ChatDetailActivity.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries both the peer's uid and nickname, taken from the profile shown.
        assertEquals(uid(other), chat.getStringExtra("uid"));
        assertEquals("路人丙", chat.getStringExtra("nickname"));

        // The other user accepts directly on the server. A newly built profile screen then shows
        // 已是好友 in place of the request button.
        TestEnv.server().friendAction(uid(other), new JSONObject().put("action", "accept")
                .put("id", TestEnv.server().pending(uid(other)).get(0).getString("id")));
        ProfileActivity friend = Robolectric.buildActivity(ProfileActivity.class, show).setup().get();
        waitFor(() -> find(friend.findViewById(android.R.id.content), "已是好友") != null);
    }

    @Test
    public void ownProfileOpensEditorsAndUploadsTheRoundedAvatar() throws Exception {
        TestEnv.loggedIn("我自己");
        // Without a uid extra the screen shows the logged-in user's own profile, with editing
        // entries.
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        View root = p.findViewById(android.R.id.content);
        waitFor(() -> find(root, "我自己") != null);
        click(root, "编辑资料");
        assertEquals(EditProfileActivity.class.getName(), next(p).getComponent().getClassName());
        click(root, "性别");
        assertEquals("gender", next(p).getStringExtra("field"));
        click(root, "生日");
        assertEquals("birthday", next(p).getStringExtra("field"));

        // The avatar is the first child of the row that holds the nickname label's parent.
        View avatar = ((android.view.ViewGroup) find(root, "我自己").getParent().getParent()).getChildAt(0);
        avatar.performClick();
        // Tapping the avatar asks a picker for content and waits for a result.
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Handing back a picked image triggers the upload. The server then stores the avatar URL,
        // Session carries it, and a copy is saved as avatar_<uid>.png in the files directory.
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(p)));
        toastIs("头像已同步，对方可见");
        String url = serverUser().getString("avatar");
        // The URL points at the test server's /uploads/ path, and it must download as a non-empty
        // file.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + TestEnv.server().port() + "/uploads/"));
        assertTrue(new URL(url).openStream().readAllBytes().length > 0);
        assertEquals(url, Session.getUser().getString("avatar"));
        assertTrue(new File(p.getFilesDir(), "avatar_" + Session.myUid() + ".png").isFile());
    }

    @Test
    public void mineTabShowsTheOwnCardAndOpensEditors() throws Exception {
        TestEnv.loggedIn("小明");
        // The profile fields are set on the server before MainActivity starts, so the card shows
        // them once it loads.
        Api.post("/api/chat/chat-user.php", new JSONObject().put("gender", "男").put("birthday", "2000-01-02 08:00:00")
                .put("bio", "热爱生活"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.findViewById(android.R.id.content);
        click(root, "我的");
        MinePage mine = first(root, MinePage.class);
        waitFor(() -> find(mine, "热爱生活") != null);
        List<String> shown = texts(mine);
        // The birthday "2000-01-02 08:00:00" shows only as its date part, 2000-01-02.
        assertTrue(shown.containsAll(List.of("小明", "UID " + Session.myUid(), "男", "2000-01-02")));
        click(mine, "编辑资料");
        assertEquals(EditProfileActivity.class.getName(), next(main).getComponent().getClassName());
        // Tapping a shown value opens the editor for that field.
        click(mine, "男");
        assertEquals("gender", next(main).getStringExtra("field"));
        click(mine, "2000-01-02");
        assertEquals("birthday", next(main).getStringExtra("field"));
    }

    @Test
    public void editProfileSavesToServerAndSessionOrLocallyAndKeepsTheAvatarHere() throws Exception {
        TestEnv.loggedIn("旧名");
        EditProfileActivity e = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        View root = e.findViewById(android.R.id.content);
        EditText nick = first(root, EditText.class);
        assertEquals("旧名", nick.getText().toString());
        // A nickname of only spaces is rejected at once, before any request.
        nick.setText("  ");
        click(root, "保存");
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        nick.setText("新名");
        click(root, "保存");
        toastIs("已保存");
        // A successful save finishes the screen and updates both the server and Session.
        assertTrue(e.isFinishing());
        assertEquals("新名", serverUser().getString("nickname"));
        assertEquals("新名", Session.myNickname());

        EditProfileActivity local = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        View lroot = local.findViewById(android.R.id.content);
        click(lroot, "头像");
        Intent pick = shadowOf(local).getNextStartedActivityForResult().intent;
        shadowOf(local).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(local)));
        // The avatar picked here is kept only on the device. The server's avatar stays empty,
        // while the local file is written.
        toastIs("头像已更新（仅本地）");
        assertTrue(new File(local.getFilesDir(), "avatar_" + Session.myUid() + ".png").isFile());
        assertEquals("", serverUser().getString("avatar"));
        first(lroot, EditText.class).setText("离线名");
        // The toast is awaited inside the block, so the failing save runs while the API base is
        // unreachable. Runnable cannot throw checked exceptions, so failures are rethrown as
        // AssertionError.
        serverDown(() -> {
            click(lroot, "保存");
            try { toastIs("已保存（本地生效）"); } catch (Exception ex) { throw new AssertionError(ex); }
        });
        assertEquals("离线名", Session.myNickname());
        // The offline nickname changed Session but not the server, which still holds the name
        // saved before.
        assertEquals("新名", serverUser().getString("nickname"));
    }

    @Test
    public void editFieldSavesGenderAtATapAndBirthdayAsTyped() throws Exception {
        TestEnv.loggedIn("字段");
        Intent gender = new Intent().putExtra("field", "gender");
        EditFieldActivity g = Robolectric.buildActivity(EditFieldActivity.class, gender).setup().get();
        // Gender saves on a single tap, with no separate save button.
        click(g.findViewById(android.R.id.content), "女");
        toastIs("已保存");
        assertTrue(g.isFinishing());
        assertEquals("女", serverUser().getString("gender"));
        assertEquals("女", Session.getUser().getString("gender"));

        EditFieldActivity s = Robolectric.buildActivity(EditFieldActivity.class, gender).setup().get();
        click(s.findViewById(android.R.id.content), "保密");
        waitFor(s::isFinishing);
        // Choosing 保密 stores an empty gender.
        assertEquals("", serverUser().getString("gender"));

        Intent birthday = new Intent().putExtra("field", "birthday");
        EditFieldActivity b = Robolectric.buildActivity(EditFieldActivity.class, birthday).setup().get();
        // Surrounding spaces are trimmed before saving, so " 2001-02-03 " is stored as
        // "2001-02-03".
        first(b.findViewById(android.R.id.content), EditText.class).setText(" 2001-02-03 ");
        click(b.findViewById(android.R.id.content), "保存");
        waitFor(b::isFinishing);
        assertEquals("2001-02-03", serverUser().getString("birthday"));

        EditFieldActivity off = Robolectric.buildActivity(EditFieldActivity.class, birthday).setup().get();
        first(off.findViewById(android.R.id.content), EditText.class).setText("7.13");
        serverDown(() -> {
            click(off.findViewById(android.R.id.content), "保存");
            try { toastIs("已保存（本地生效）"); } catch (Exception ex) { throw new AssertionError(ex); }
        });
        // The offline value "7.13" is kept in Session, while the server keeps the earlier
        // birthday.
        assertEquals("7.13", Session.getUser().getString("birthday"));
        assertEquals("2001-02-03", serverUser().getString("birthday"));
    }
}
