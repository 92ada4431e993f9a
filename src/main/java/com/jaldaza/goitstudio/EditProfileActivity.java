/*
 * Builds a profile-editing screen in code, with a top bar, an avatar row, nickname and bio fields
 * and a save button, and prefills them from the user object held by Session. Saving trims both
 * fields, rejects an empty nickname, disables the button and runs SaveProfileTask on a shared
 * pool. That task posts the fields and writes either the returned user or a locally patched copy
 * back through Session, then finishes the activity with RESULT_OK from the UI thread. Tapping the
 * avatar row opens the system content picker. AvatarDecodeTask decodes the chosen image off the
 * main thread through decodeSampled, stores it with AvatarLoader.saveLocalAvatar under uid, and
 * reloads the view.
 */
package com.jaldaza.goitstudio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaldaza.goitstudio.net.Api;
import com.jaldaza.goitstudio.net.Session;
import com.jaldaza.goitstudio.ui.AvatarLoader;
import com.jaldaza.goitstudio.ui.UiKit;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 编辑资料：改昵称、个性签名，并同步更新本地缓存的用户信息。
 */
public class EditProfileActivity extends Activity {

    /**
     * A static pool shared by every instance of this activity; with two threads a profile save and
     * an avatar decode can run at the same time. Its tasks are inner classes, so each one holds
     * the activity until it completes.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);

    private EditText nameEt, bioEt;
    private TextView saveBtn;
    private ImageView avatar;
    /**
     * Set in onCreate before buildUi runs, and used as the key for both the initial avatar load
     * and the locally saved avatar.
     */
    private String uid = "";

    /** 系统文档选择器请求码。 */
    private static final int REQ_PICK_IMAGE = 2001;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        UiKit.init(this);
        // Session must be initialised before myUid and the Session.getUser calls in buildUi read
        // from it.
        Session.init(this);
        uid = Session.myUid();
        buildUi();
    }

    private void buildUi() {
        LinearLayout root = UiKit.column(this);
        root.setBackgroundColor(UiKit.COLOR_BG);

        // 顶栏
        LinearLayout top = UiKit.row(this);
        top.setPadding(UiKit.dp(this, 8), UiKit.dp(this, 8), UiKit.dp(this, 8), UiKit.dp(this, 8));

        ImageView back = UiKit.iconBtn(this, R.drawable.ic_back, 36, UiKit.COLOR_SURFACE2, UiKit.COLOR_PRIMARY);
        back.setOnClickListener(v -> finish());
        top.addView(back);

        TextView title = UiKit.tv(this, "编辑资料", 16, UiKit.COLOR_TEXT, true);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        top.addView(title, tl);

        // 占位让标题真正居中
        ImageView holder = new ImageView(this);
        top.addView(holder, new LinearLayout.LayoutParams(UiKit.dp(this, 36), UiKit.dp(this, 36)));
        root.addView(top);

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        LinearLayout form = UiKit.column(this);
        form.setPadding(UiKit.dp(this, 14), UiKit.dp(this, 8), UiKit.dp(this, 14), UiKit.dp(this, 16));

        // 头像（可改：选本地图片，仅存本机）
        LinearLayout avRow = UiKit.row(this);
        avRow.setGravity(Gravity.CENTER);
        avRow.setPadding(UiKit.dp(this, 14), UiKit.dp(this, 14), UiKit.dp(this, 14), UiKit.dp(this, 14));
        avRow.setBackground(UiKit.solidDp(this, UiKit.COLOR_SURFACE, UiKit.radius(this)));

        avatar = new ImageView(this);
        int size = UiKit.dp(this, 56);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(size, size);
        ap.rightMargin = UiKit.dp(this, 12);
        avatar.setLayoutParams(ap);
        avRow.addView(avatar);
        // The remote avatar value comes from the cached user's "avatar" field. The loader also
        // gets uid, which later ties the view to the locally saved image.
        AvatarLoader.load(this, avatar, uid, ChatListPage.pick(Session.getUser(), "avatar"));

        LinearLayout avText = UiKit.column(this);
        avText.setGravity(Gravity.CENTER_VERTICAL);
        avText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        avText.addView(UiKit.tv(this, "头像", 14, UiKit.COLOR_TEXT, true));
        avText.addView(UiKit.tv(this, "点击更换（仅本地保存）", 10, UiKit.COLOR_TEXT3, false));
        avRow.addView(avText);
        avRow.setOnClickListener(v -> pickImage());
        form.addView(avRow);

        // 昵称
        TextView nickLabel = UiKit.tv(this, "昵称（≤20字）", 12, UiKit.COLOR_TEXT2, false);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.topMargin = UiKit.dp(this, 14); ll.bottomMargin = UiKit.dp(this, 6);
        nickLabel.setLayoutParams(ll);
        form.addView(nickLabel);
        nameEt = UiKit.edit(this, "请输入昵称");
        nameEt.setText(ChatListPage.pick(Session.getUser(), "nickname", "name", "username"));
        nameEt.setPadding(UiKit.dp(this, 14), 0, UiKit.dp(this, 14), 0);
        nameEt.setBackground(UiKit.solidDp(this, UiKit.COLOR_SURFACE, UiKit.radius(this)));
        form.addView(nameEt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(this, 48)));

        // 个性签名
        TextView bioLabel = UiKit.tv(this, "个性签名（≤200字）", 12, UiKit.COLOR_TEXT2, false);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bl.topMargin = UiKit.dp(this, 12); bl.bottomMargin = UiKit.dp(this, 6);
        bioLabel.setLayoutParams(bl);
        form.addView(bioLabel);
        bioEt = UiKit.edit(this, "写点什么吧");
        bioEt.setSingleLine(false);
        // The multi-line flag lets Enter insert a newline. Together with minLines 3 and top
        // gravity, text starts at the top of the 110dp box.
        bioEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        bioEt.setMinLines(3);
        bioEt.setGravity(Gravity.TOP);
        bioEt.setText(ChatListPage.pick(Session.getUser(), "bio", "signature", "desc"));
        bioEt.setPadding(UiKit.dp(this, 14), UiKit.dp(this, 10), UiKit.dp(this, 14), UiKit.dp(this, 10));
        bioEt.setBackground(UiKit.solidDp(this, UiKit.COLOR_SURFACE, UiKit.radius(this)));
        form.addView(bioEt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(this, 110)));

        // 保存
        saveBtn = UiKit.tv(this, "保存", 15, 0xFFFFFFFF, true);
        saveBtn.setGravity(Gravity.CENTER);
        saveBtn.setPadding(0, UiKit.dp(this, 13), 0, UiKit.dp(this, 13));
        saveBtn.setBackground(UiKit.solidDp(this, UiKit.COLOR_PRIMARY, UiKit.pillRadius(this)));
        saveBtn.setOnClickListener(v -> save());
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.topMargin = UiKit.dp(this, 16);
        saveBtn.setLayoutParams(slp);
        form.addView(saveBtn);

        sv.addView(form);
        // A height of 0 with weight 1 makes the scroll view take all space below the top bar, and
        // fillViewport stretches the form to fill it.
        root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private void save() {
        String nick = nameEt.getText().toString().trim();
        String bio = bioEt.getText().toString().trim();
        // Only the nickname is required, and it is checked after trimming, so whitespace alone
        // counts as empty. An empty bio is sent as an empty string.
        if (nick.length() == 0) { UiKit.toast(this, "昵称不能为空"); return; }
        saveBtn.setText("保存中…");
        // Disabling the button stops repeated taps from queuing more save tasks while one is still
        // running.
        saveBtn.setEnabled(false);

        POOL.execute(new SaveProfileTask(nick, bio));
    }

    // ===== 头像：通过系统文档选择器挑本地图片，仅保存到本地 =====

    private void pickImage() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // The catch covers devices where no activity can handle the GET_CONTENT intent.
        try { startActivityForResult(i, REQ_PICK_IMAGE); }
        catch (Throwable t) { UiKit.toast(this, "请使用支持文件选择的系统"); }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, cancelled picks and results without a URI are all
        // ignored without a message.
        if (requestCode != REQ_PICK_IMAGE) return;
        if (resultCode != RESULT_OK || data == null) return;
        final Uri uri = data.getData();
        if (uri == null) return;
        POOL.execute(new AvatarDecodeTask(uri));
    }

    /** 按采样率解码成小图，避免 OOM。两次打开流（先取尺寸再解码）。 */
    private Bitmap decodeSampled(Uri uri, int maxDim) {
        // Runs on a pool thread. The content URI is opened twice because the first stream is
        // consumed by the bounds-only pass.
        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(uri);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, bounds);
            if (is != null) is.close();

            is = getContentResolver().openInputStream(uri);
            int w = bounds.outWidth, h = bounds.outHeight;
            int sample = 1;
            while (w / sample > maxDim || h / sample > maxDim) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return BitmapFactory.decodeStream(is, null, opts);
        } catch (Throwable t) {
            // Any failure to open or decode the image becomes null, and the caller reports that as
            // a read failure.
            return null;
        } finally {
            // Closes the second stream. If an exception occurs before the explicit close above,
            // this closes the first stream instead.
            if (is != null) try { is.close(); } catch (Throwable ignore) { }
        }
    }

    /** 后台提交昵称与签名，并更新本地缓存。 */
    class SaveProfileTask implements Runnable {
    /**
     * Values are already trimmed, and the nickname is non-empty, because save() checks it before
     * creating the task.
     */
    final String nickname; final String bio;

    @Override
    public void run() {
            try {
                JSONObject body = new JSONObject()
                        .put("nickname", nickname)
                        .put("bio", bio);
                // Any exception thrown by the request or by JSON building skips straight to the
                // catch branch below.
                JSONObject resp = Api.post("/api/chat/chat-user.php", body);

                // When the response carries a user object under one of these keys, it replaces the
                // cached user as a whole.
                JSONObject user = ChatListPage.pickObj(resp, "user", "profile", "info");
                if (user != null) {
                    Session.saveUser(user);
                } else {
                    // 接口没回新数据：把本地已有用户信息补上新昵称/签名
                    JSONObject cur = Session.getUser();
                    // If the server returns no user and nothing is cached, nothing is stored, but
                    // the success path still runs.
                    if (cur != null) {
                        cur.put("nickname", nickname);
                        cur.put("bio", bio);
                        Session.saveUser(cur);
                    }
                }
                // The toast and finish must run on the main thread, so UI work is posted back from
                // the pool thread.
                runOnUiThread(new SaveSuccessRunnable());
            } catch (Exception e) {
                // 请求失败：仍更新本地缓存
                JSONObject cur = Session.getUser();
                if (cur != null) {
                    try {
                        cur.put("nickname", nickname);
                        cur.put("bio", bio);
                        Session.saveUser(cur);
                    } catch (Throwable ignore) { }
                }
                runOnUiThread(new SaveLocalFallbackRunnable());
            }
    }

    SaveProfileTask(String nickname, String bio) {
            this.nickname = nickname; this.bio = bio;
    }

    /**
     * Ends the screen after a completed request. The button stays disabled because the activity is
     * closing.
     */
    class SaveSuccessRunnable implements Runnable {
        @Override
        public void run() {
                        UiKit.toast(EditProfileActivity.this, "已保存");
                        setResult(RESULT_OK);
                        finish();
        }
    }

    class SaveLocalFallbackRunnable implements Runnable {
        @Override
        public void run() {
                        // Restores the button before finishing, and the toast marks the change as
                        // applied locally only.
                        saveBtn.setText("保存");
                        saveBtn.setEnabled(true);
                        UiKit.toast(EditProfileActivity.this, "已保存（本地生效）");
                        setResult(RESULT_OK);
                        finish();
        }
    }
    }

    class AvatarDecodeTask implements Runnable {
    final Uri uri;

    @Override
    public void run() {
            try {
                // A maxDim of 256 keeps the longer decoded side at or below 256 pixels.
                Bitmap bmp = decodeSampled(uri, 256);
                if (bmp == null) {
                    runOnUiThread(new DecodeFailedRunnable());
                    return;
                }
                // The image is stored only locally under uid and is not sent to the server.
                AvatarLoader.saveLocalAvatar(EditProfileActivity.this, uid, bmp);
                runOnUiThread(new AvatarUpdatedRunnable());
            } catch (Throwable t) {
                // Catches failures thrown while saving the decoded bitmap, which decodeSampled
                // does not cover.
                runOnUiThread(new ProcessFailedRunnable());
            }
    }

    AvatarDecodeTask(Uri uri) {
            this.uri = uri;
    }

    class DecodeFailedRunnable implements Runnable {
        @Override
        public void run() {
                        UiKit.toast(EditProfileActivity.this, "图片读取失败");
        }
    }

    class AvatarUpdatedRunnable implements Runnable {
        @Override
        public void run() {
                        // Reloads the view for uid after the local save, passing an empty remote
                        // avatar value.
                        AvatarLoader.load(EditProfileActivity.this, avatar, uid, "");
                        UiKit.toast(EditProfileActivity.this, "头像已更新（仅本地）");
        }
    }

    class ProcessFailedRunnable implements Runnable {
        @Override
        public void run() {
                        UiKit.toast(EditProfileActivity.this, "图片处理失败");
        }
    }
    }
}
