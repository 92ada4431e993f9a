/*
 * Shows a user profile screen: the signed-in user's own profile, which can be edited, or another
 * user's when the intent's "uid" extra names someone else. onCreate settles the mode, builds the
 * whole view tree in code, then load() queues a fetch on a shared two-thread pool. The fetcher
 * stores the parsed user object in the data field and posts a callback that calls render() and
 * updateActions() on the UI thread. Avatar changes, field saves and friend requests follow the
 * same path: a Runnable posts to the server on the pool, may patch the cached session user or
 * data, then returns to the UI thread to toast and re-render or reload. Background tasks and UI
 * callbacks share the data, targetUid, isMe and isFriend fields.
 */
package com.jaldaza.goitstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldaza.goitstudio.net.Api;
import com.jaldaza.goitstudio.net.Session;
import com.jaldaza.goitstudio.ui.AvatarLoader;
import com.jaldaza.goitstudio.ui.UiKit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 个人资料页。
 * 两种模式：
 *  - 传入别人的 uid 则查看别人资料；
 *  - 否则查看/编辑自己。
 */
public class ProfileActivity extends Activity {

    /**
     * Request code that pickImage passes to startActivityForResult; onActivityResult drops any
     * result that carries a different code.
     */
    private static final int REQ_PICK_IMAGE = 1001;
    /**
     * Static, so every instance of this screen shares it; at most two background jobs (fetches,
     * uploads, saves, friend requests) run at once and the rest wait in the queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);

    /**
     * Uid whose profile is shown. onCreate sets it to the intent extra, or to Session.myUid() in
     * own mode, and turns a missing extra into "" so later length() calls never meet null.
     */
    private String targetUid = "";
    /**
     * Fixed in onCreate before buildUi, which branches on it to build either the single edit
     * button or the chat and friend buttons, and to make the avatar tappable.
     */
    private boolean isMe = true;

    private ImageView avatar;
    private TextView nameView;
    private TextView uidView;
    private TextView editHint;
    private TextView genderValue;
    private TextView birthdayValue;
    private TextView bioView;
    /**
     * actionSend and actionAdd are created only in the other-user branch of buildUi; in own mode
     * they stay null, which updateActions checks before touching them.
     */
    private TextView actionSend;
    private TextView actionAdd;
    private LinearLayout actionBar;

    /**
     * Last fetched user object. Fetch and save tasks write it on a pool thread and render reads it
     * on the UI thread; it stays null until the first fetch succeeds, and render does nothing
     * until then.
     */
    private JSONObject data;
    /**
     * Set from the server's is_friend flag after each fetch. It affects the look of the two action
     * buttons, and a friend's 添加好友 button takes no taps.
     */
    private boolean isFriend = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both init calls must come first, because the mode check below reads Session.myUid().
        UiKit.init(this);
        Session.init(this);

        targetUid = getIntent().getStringExtra("uid");
        if (targetUid == null) targetUid = "";
        isMe = targetUid.length() == 0 || targetUid.equals(Session.myUid());
        if (isMe) targetUid = Session.myUid();

        // buildUi reads isMe, so the mode has to be settled first. load() only queues a fetch; its
        // callback fills in the views created here later.
        buildUi();
        load();
    }

    /**
     * Builds the screen in code: a header with back button and title, the avatar and name card,
     * the gender and birthday tiles, the signature card and the action row. It keeps references to
     * the views that render and updateActions later change.
     */
    private void buildUi() {
        LinearLayout root = UiKit.column(this);
        root.setBackgroundColor(UiKit.COLOR_BG);

        // header
        LinearLayout header = UiKit.row(this);
        header.setPadding(UiKit.dp(this, 8), UiKit.dp(this, 8), UiKit.dp(this, 8), UiKit.dp(this, 8));
        ImageView back = UiKit.iconBtn(this, R.drawable.ic_back, 36, UiKit.COLOR_SURFACE2, UiKit.COLOR_PRIMARY);
        back.setOnClickListener(new BackClickListener());
        header.addView(back);
        String title = isMe ? "我的资料" : "用户资料";
        TextView t = UiKit.tv(this, title, 16, UiKit.COLOR_TEXT, true);
        t.setGravity(Gravity.CENTER);
        // Zero width with weight 1 lets the title take all the space left of the back button, so
        // its centered text sits in the middle of that space.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        header.addView(t, tlp);
        root.addView(header);

        // body
        LinearLayout body = UiKit.column(this);
        int p = UiKit.dp(this, 14);
        body.setPadding(p, UiKit.dp(this, 4), p, UiKit.dp(this, 14));

        // profile card
        LinearLayout card = UiKit.row(this);
        card.setPadding(UiKit.dp(this, 16), UiKit.dp(this, 18), UiKit.dp(this, 16), UiKit.dp(this, 16));
        card.setBackground(UiKit.solidDp(this, UiKit.COLOR_SURFACE, UiKit.radius(this)));

        avatar = new ImageView(this);
        // Fixed 64dp square for the avatar; AvatarLoader draws into this view both for server
        // images and for the locally saved round bitmap.
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(UiKit.dp(this, 64), UiKit.dp(this, 64));
        ap.rightMargin = UiKit.dp(this, 14);
        avatar.setLayoutParams(ap);
        card.addView(avatar);
        // Only the own avatar is tappable; the tap opens the image picker, whose result goes to
        // onActivityResult and then to AvatarUploadTask.
        if (isMe) avatar.setOnClickListener(new AvatarClickListener());

        LinearLayout info = UiKit.column(this);
        info.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1, so the name column fills the card width left of the avatar.
        info.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        nameView = UiKit.tv(this, "", 20, UiKit.COLOR_TEXT, true);
        info.addView(nameView);
        uidView = UiKit.tv(this, "", 12, UiKit.COLOR_TEXT2, false);
        LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ulp.topMargin = UiKit.dp(this, 4);
        uidView.setLayoutParams(ulp);
        info.addView(uidView);
        editHint = UiKit.tv(this, "点击头像更换（将同步给对方）", 9, UiKit.COLOR_TEXT3, false);
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        elp.topMargin = UiKit.dp(this, 4);
        editHint.setLayoutParams(elp);
        // The change-avatar hint matches the click listener above: shown only in own mode.
        editHint.setVisibility(isMe ? View.VISIBLE : View.GONE);
        info.addView(editHint);
        card.addView(info);

        body.addView(card);

        // 性别/生日两块（可编辑）
        LinearLayout row2 = UiKit.row(this);
        row2.setPadding(0, UiKit.dp(this, 10), 0, 0);

        LinearLayout genderCard = tagCard();
        // "—" is a placeholder until the first render, which replaces it with the gender or with
        // 保密. editGender treats "—" as having no preselected option.
        genderValue = UiKit.tv(this, "—", 18, UiKit.COLOR_PRIMARY, true);
        fillTagCard(genderCard, genderValue, "性别", "", UiKit.COLOR_PRIMARY);
        // The listener checks isMe itself, so in other-user mode the tile is built the same way
        // but ignores taps.
        genderCard.setOnClickListener(new GenderFieldClickListener());
        row2.addView(genderCard, new LinearLayout.LayoutParams(0, UiKit.dp(this, 76), 1));

        LinearLayout birthCard = tagCard();
        birthdayValue = UiKit.tv(this, "—", 18, UiKit.COLOR_PRIMARY, true);
        fillTagCard(birthCard, birthdayValue, "生日", "", UiKit.COLOR_PRIMARY);
        birthCard.setOnClickListener(new BirthdayFieldClickListener());
        // Width 0 with weight 1 on both tiles splits the row in half, with a 10dp gap on the left
        // of the birthday tile.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, UiKit.dp(this, 76), 1);
        bp.leftMargin = UiKit.dp(this, 10);
        birthCard.setLayoutParams(bp);
        row2.addView(birthCard, bp);

        body.addView(row2);

        // 个性签名
        LinearLayout sigCard = UiKit.column(this);
        sigCard.setPadding(UiKit.dp(this, 16), UiKit.dp(this, 12), UiKit.dp(this, 16), UiKit.dp(this, 12));
        sigCard.setBackground(UiKit.solidDp(this, UiKit.COLOR_SURFACE, UiKit.radius(this)));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.topMargin = UiKit.dp(this, 10);
        sigCard.setLayoutParams(sp);
        sigCard.addView(UiKit.tv(this, "个性签名", 11, UiKit.COLOR_TEXT3, false));
        // Default text for an empty signature. render only sets a non-empty bio, so an empty bio
        // leaves whatever text is already shown.
        bioView = UiKit.tv(this, "这个人很懒，什么都没写", 13, UiKit.COLOR_TEXT2, false);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.topMargin = UiKit.dp(this, 6);
        bioView.setLayoutParams(blp);
        sigCard.addView(bioView);
        body.addView(sigCard);

        // 标题：操作
        TextView opsTitle = UiKit.tv(this, "操作", 15, UiKit.COLOR_TEXT, true);
        LinearLayout.LayoutParams ot = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ot.topMargin = UiKit.dp(this, 14);
        ot.bottomMargin = UiKit.dp(this, 8);
        opsTitle.setLayoutParams(ot);
        body.addView(opsTitle);

        // 动作按钮行
        actionBar = UiKit.row(this);
        actionBar.setGravity(Gravity.CENTER);

        // Own mode gets one full-width edit button. Otherwise the send and add buttons share the
        // row by equal weight, and only those two views are kept in fields.
        if (isMe) {
            TextView btnEdit = UiKit.tv(this, "编辑资料", 14, 0xFFFFFFFF, true);
            btnEdit.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams eblp = new LinearLayout.LayoutParams(0, UiKit.dp(this, 46), 1);
            btnEdit.setLayoutParams(eblp);
            btnEdit.setBackground(UiKit.solidDp(this, UiKit.COLOR_PRIMARY, UiKit.pillRadius(this)));
            btnEdit.setOnClickListener(new EditProfileClickListener());
            actionBar.addView(btnEdit);
        } else {
            actionSend = UiKit.tv(this, "发消息", 14, 0xFFFFFFFF, true);
            actionSend.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0, UiKit.dp(this, 46), 1);
            slp.rightMargin = UiKit.dp(this, 10);
            actionSend.setLayoutParams(slp);
            // Both buttons start fully opaque; updateActions later dims them according to isFriend
            // once the fetch returns.
            actionSend.setBackground(UiKit.solidDp(this, UiKit.COLOR_PRIMARY, UiKit.pillRadius(this)));
            actionSend.setOnClickListener(new OpenChatClickListener());
            actionBar.addView(actionSend);

            actionAdd = UiKit.tv(this, "添加好友", 14, 0xFFFFFFFF, true);
            actionAdd.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(0, UiKit.dp(this, 46), 1);
            actionAdd.setLayoutParams(alp);
            actionAdd.setBackground(UiKit.solidDp(this, UiKit.COLOR_GREEN, UiKit.pillRadius(this)));
            actionAdd.setOnClickListener(new AddFriendClickListener());
            actionBar.addView(actionAdd);
        }
        body.addView(actionBar);

        root.addView(body);
        setContentView(root);
    }

    /**
     * Base for the gender and birthday tiles: a centered column on the second surface color. Its
     * size comes from the LayoutParams the caller passes when adding it.
     */
    private LinearLayout tagCard() {
        LinearLayout c = UiKit.column(this);
        c.setGravity(Gravity.CENTER);
        c.setBackground(UiKit.solidDp(this, UiKit.COLOR_SURFACE2, UiKit.radius(this)));
        return c;
    }

    /**
     * Adds children in order: an optional emoji line, then the value view, then the small label
     * beneath it. Both callers pass an empty emoji, so only the value and label are added.
     */
    private void fillTagCard(LinearLayout c, TextView value, String label, String emoji, int emphColor) {
        if (emoji != null && emoji.length() > 0) {
            TextView e = UiKit.tv(this, emoji, 13, emphColor, true);
            e.setGravity(Gravity.CENTER);
            c.addView(e);
        }
        // The value view is created by the caller and not here, so the caller keeps the reference
        // that render updates.
        value.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vlp.topMargin = UiKit.dp(this, 2);
        value.setLayoutParams(vlp);
        c.addView(value);
        TextView l = UiKit.tv(this, label, 11, UiKit.COLOR_TEXT2, false);
        l.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.topMargin = UiKit.dp(this, 2);
        l.setLayoutParams(llp);
        c.addView(l);
    }

    @Override
    protected void onResume() {
        // Reloads whenever the screen returns to the front, so changes made in EditProfileActivity
        // or EditFieldActivity show up on return. On first start both onCreate and onResume run,
        // so two fetches are queued.
        super.onResume();
        if (targetUid.length() > 0) load();
    }

    // ==========================================================
    // 数据 load & render
    // ==========================================================
    private void load() {
        // Each call queues a new ProfileFetcher; nothing stops several fetches from running at
        // once on the two pool threads.
        POOL.execute(new ProfileFetcher());
    }

    /**
     * Copies fields from data into the views; it runs only on the UI thread, from callbacks posted
     * by the pool tasks.
     */
    private void render() {
        if (data == null) return;
        // Each field is looked up under several alternative keys through ChatListPage.pick. Every
        // result is then used with length(), so these calls rely on pick returning a non-null
        // string.
        String nickname = ChatListPage.pick(data, "nickname", "name", "username");
        String uid = ChatListPage.pick(data, "uid", "id");
        String avatarUrl = ChatListPage.pick(data, "avatar");
        String bio = ChatListPage.pick(data, "bio", "signature", "desc");
        String gender = ChatListPage.pick(data, "gender", "sex");
        String birthday = ChatListPage.pick(data, "birthday", "birth");

        nameView.setText(nickname.length() == 0 ? "未设置昵称" : nickname);
        uidView.setText(uid);
        // An empty gender shows as 保密, which matches the gender save listeners: they store 保密 as
        // "".
        genderValue.setText(gender.length() == 0 ? "保密" : gender);
        // Keeps at most the first 10 characters, so a full timestamp such as "2020-07-13 08:00:00"
        // shows as "2020-07-13", while a short entry such as "7.13" shows unchanged.
        String bday = birthday.length() > 10 ? birthday.substring(0, 10) : birthday;
        birthdayValue.setText(bday.length() == 0 ? "保密" : bday);
        if (bio.length() > 0) bioView.setText(bio);

        // Passes the uid as well as the url. The upload flow calls the same loader with an empty
        // url right after saving a local avatar under targetUid.
        AvatarLoader.load(this, avatar, uid, avatarUrl);
    }

    /**
     * In own mode the two buttons are null and this returns at once. For a friend, send is fully
     * opaque, and add reads 已是好友 at half opacity and is disabled. Otherwise send is dimmed to 0.5,
     * but its listener stays attached and it still opens the chat, while add stays enabled.
     */
    private void updateActions() {
        if (actionSend == null || actionAdd == null) return;
        actionSend.setAlpha(isFriend ? 1f : 0.5f);
        actionAdd.setText(isFriend ? "已是好友" : "添加好友");
        actionAdd.setAlpha(isFriend ? 0.5f : 1f);
        actionAdd.setEnabled(!isFriend);
    }

    // ==========================================================
    // 头像同步
    // ==========================================================
    private void pickImage() {
        // Asks any app that can open image content to return one image URI.
        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.setType("image/*");
        it.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(it, REQ_PICK_IMAGE);
        } catch (Throwable e) {
            UiKit.toast(this, "请使用支持文件选择的系统");
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores results with another request code, a cancelled pick and an empty result intent.
        if (req != REQ_PICK_IMAGE || res != Activity.RESULT_OK || data == null) return;
        Uri uri = data.getData();
        if (uri == null) return;
        // Decoding, compressing and uploading all happen on the pool, so the UI thread is not
        // blocked.
        POOL.execute(new AvatarUploadTask(uri));
    }

    /**
     * Called from AvatarUploadTask.run, so it runs on a pool thread; it reports back only through
     * runOnUiThread.
     */
    private void syncAvatar(final byte[] jpegBytes) {
        try {
            String url;
            // If the image upload throws for any reason, the JPEG is embedded inline as a
            // "data:image/jpeg;base64," URL instead. The profile update below still gets an avatar
            // value either way.
            try {
                url = Api.uploadImage("/api/chat-upload.php", "avatar.jpg", jpegBytes);
            } catch (Throwable e) {
                url = "data:image/jpeg;base64," + Base64.encodeToString(jpegBytes, Base64.NO_WRAP);
            }
            JSONObject req = new JSONObject();
            req.put("avatar", url);
            // The avatar field alone is posted to the same endpoint that the field saves and the
            // nickname/bio save use.
            JSONObject res = Api.post("/api/chat/chat-user.php", req);
            // When the response carries a user object under one of these keys, that object
            // replaces the cached session user. Otherwise only the avatar of the current cached
            // user is patched locally, and a failure of that patch is ignored.
            JSONObject newUser = ChatListPage.pickObj(res, "user", "profile", "info");
            if (newUser != null) {
                Session.saveUser(newUser);
            } else {
                JSONObject cur = Session.getUser();
                if (cur != null) {
                    try {
                        cur.put("avatar", url);
                        Session.saveUser(cur);
                    } catch (Throwable ignored) {}
                }
            }
            // A failure of the profile post or of the JSON building lands in
            // AvatarSyncErrorCallback. An upload failure never reaches it, because the data URL
            // fallback handles it.
            runOnUiThread(new AvatarSyncSuccessCallback());
        } catch (final Throwable e) {
            runOnUiThread(new AvatarSyncErrorCallback(e));
        }
    }

    // ==========================================================
    // 缩放图片
    // ==========================================================
    private Bitmap decodeSampled(Uri uri, int maxEdge) {
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Bounds-only decode: it fills outWidth and outHeight without allocating pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, opts);
            if (in != null) in.close();
            in = getContentResolver().openInputStream(uri);
            int w = opts.outWidth;
            int h = opts.outHeight;
            int sample = 1;
            while (w / sample > maxEdge || h / sample > maxEdge) sample *= 2;
            BitmapFactory.Options opts2 = new BitmapFactory.Options();
            opts2.inSampleSize = sample;
            return BitmapFactory.decodeStream(in, null, opts2);
        } catch (Throwable e) {
            return null;
        } finally {
            // Closes the second stream. The first one was closed inline before the stream was
            // reopened.
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
        }
    }

    // ==========================================================
    // 编辑资料
    // ==========================================================
    private void editProfile() {
        // Nickname and bio are edited in a separate activity; onResume reloads the profile when
        // the user comes back.
        Intent i = new Intent(this, EditProfileActivity.class);
        startActivity(i);
    }

    private void saveProfile(String nicknameIn, String bioIn) {
        // Queues ProfileSaveTask, which drops empty values before posting.
        POOL.execute(new ProfileSaveTask(nicknameIn, bioIn));
    }

    // ==========================================================
    // 性别 / 生日
    // ==========================================================
    private void editGender() {
        // Array order matters: the index preselected below and the index the listener receives
        // both point into this array.
        final String[] opts = {"保密", "男", "女"};
        String cur = genderValue.getText().toString();
        // Turns the displayed text back into a preselected index; any other text, such as the "—"
        // placeholder, gives -1, meaning no option is preselected.
        int pre = -1;
        if ("男".equals(cur)) pre = 1;
        else if ("女".equals(cur)) pre = 2;
        else if ("保密".equals(cur)) pre = 0;
        // There is no confirm button: tapping an option saves it at once through
        // GenderSaveListener, which also dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("选择性别")
                .setSingleChoiceItems(opts, pre, new GenderSaveListener(opts))
                .setNegativeButton("取消", null)
                .show();
    }

    private void editBirthday() {
        // The text is sent exactly as typed, after trimming; it is not parsed or checked against
        // the date formats named in the hint.
        final EditText in = UiKit.edit(this, "如 7.13 或 2020-07-13");
        String cur = birthdayValue.getText().toString();
        // Prefills only a real value, never the 保密 or "—" placeholders, so an unset birthday
        // starts as an empty field that shows the hint.
        if (!"保密".equals(cur) && !"—".equals(cur)) in.setText(cur);
        LinearLayout box = UiKit.column(this);
        box.setPadding(UiKit.dp(this, 20), UiKit.dp(this, 10), UiKit.dp(this, 20), UiKit.dp(this, 6));
        box.addView(in);
        new AlertDialog.Builder(this)
                .setTitle("设置生日")
                .setView(box)
                .setPositiveButton("保存", new BirthdaySaveListener(in))
                .setNegativeButton("取消", null)
                .create()
                .show();
    }

    private void saveExtra(String field, String value) {
        // Queues ExtraSaveTask, which posts the single field and then patches the local copies.
        POOL.execute(new ExtraSaveTask(field, value));
    }

    // ==========================================================
    // 加好友
    // ==========================================================
    private void sendFriendRequest() {
        // Queues the friend request; the button's text only changes once the server call returns
        // without throwing.
        POOL.execute(new FriendRequestSendTask());
    }

    /** 返回按钮 */
    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Closes this screen and returns to the previous one in the back stack.
            finish();
        }
    }

    /** 后台加载资料，回 UI 线程渲染后再次加载 */
    class ProfileReloadTask implements Runnable {
        @Override
        public void run() {
            // Performs the same fetch as ProfileFetcher, but its success callback calls load()
            // afterwards, which queues one further ProfileFetcher run.
            try {
                // The own profile is fetched without a query; another user's adds the uid as a
                // query parameter.
                String path = isMe
                        ? "/api/chat/chat-user.php"
                        : "/api/chat/chat-user.php?uid=" + targetUid;
                JSONObject res = Api.get(path);
                JSONObject u = ChatListPage.pickObj(res, "user", "profile", "info");
                // Falls back to the whole response when it has no nested user object, so a
                // response that is just the user object itself also works.
                if (u == null) u = res;
                data = u;
                boolean friend = res.optBoolean("is_friend", false);
                ChatListPage.pick(u, "presence");
                if (isMe) Session.saveUser(u);
                runOnUiThread(new ProfileReloadCallback(friend));
            } catch (Exception e) {
                runOnUiThread(new ProfileReloadErrorToast(e));
            }
        }

        /** 渲染 UI 并重新加载 */
        class ProfileReloadCallback implements Runnable {
            private final boolean friend;

            ProfileReloadCallback(boolean friendFlag) {
                friend = friendFlag;
            }

            @Override
            public void run() {
                // Renders first, then sets the friend flag and queues a fresh fetch through
                // load(). It does not call updateActions; the ProfileFetcher queued by load() does
                // that when it finishes.
                render();
                isFriend = friend;
                load();
            }
        }

        /** 加载失败 toast */
        class ProfileReloadErrorToast implements Runnable {
            private final Exception error;

            ProfileReloadErrorToast(Exception e) {
                error = e;
            }

            @Override
            public void run() {
                UiKit.toast(ProfileActivity.this, "加载失败：" + error.getMessage());
            }
        }
    }

    /** 后台加载资料并回到 UI 线程渲染 */
    class ProfileFetcher implements Runnable {
        @Override
        public void run() {
            // Main fetch path behind load(). It writes data on this pool thread, then posts the
            // render callback to the UI thread.
            try {
                String path = isMe
                        ? "/api/chat/chat-user.php"
                        : "/api/chat/chat-user.php?uid=" + targetUid;
                JSONObject res = Api.get(path);
                JSONObject u = ChatListPage.pickObj(res, "user", "profile", "info");
                // The same fallback as the reload task: an unwrapped response is treated as the
                // user object.
                if (u == null) u = res;
                data = u;
                // The friend flag is read from the top-level response rather than from the user
                // object, and defaults to false when it is absent.
                boolean friend = res.optBoolean("is_friend", false);
                ChatListPage.pick(u, "presence");
                // Only the own profile refreshes the session cache; another user's data never
                // overwrites it.
                if (isMe) Session.saveUser(u);
                runOnUiThread(new ProfileRenderCallback(friend));
            } catch (Exception e) {
                runOnUiThread(new ProfileFetchErrorToast(e));
            }
        }

        /** 渲染 UI */
        class ProfileRenderCallback implements Runnable {
            private final boolean friend;

            ProfileRenderCallback(boolean friendFlag) {
                friend = friendFlag;
            }

            @Override
            public void run() {
                // isFriend must be set before updateActions, which reads it to choose the button
                // text, opacity and enabled state.
                render();
                isFriend = friend;
                updateActions();
            }
        }

        /** 加载失败 toast */
        class ProfileFetchErrorToast implements Runnable {
            private final Exception error;

            ProfileFetchErrorToast(Exception e) {
                error = e;
            }

            @Override
            public void run() {
                // The message of the exception is shown after 加载失败; a network or JSON failure
                // leaves data and the views as they were.
                UiKit.toast(ProfileActivity.this, "加载失败：" + error.getMessage());
            }
        }
    }

    /** 编辑资料对话框 confirm */
    class ProfileEditConfirmListener implements DialogInterface.OnClickListener {
        private final EditText nameInput;
        private final EditText bioInput;

        ProfileEditConfirmListener(EditText nameEt, EditText bioEt) {
            nameInput = nameEt;
            bioInput = bioEt;
        }

        @Override
        public void onClick(DialogInterface d, int w) {
            // Both values are trimmed here; ProfileSaveTask then leaves out any value that is
            // empty, so a blanked field is simply not sent.
            saveProfile(
                    nameInput.getText().toString().trim(),
                    bioInput.getText().toString().trim()
            );
        }
    }

    /** 头像只保存在本地存储 */
    class LocalAvatarSaveTask implements Runnable {
        private final Uri uri;

        LocalAvatarSaveTask(Uri imageUri) {
            uri = imageUri;
        }

        @Override
        public void run() {
            // Keeps the avatar on the device only: it decodes with a 256px limit and saves the
            // square bitmap under targetUid, with no rounding and no server call.
            try {
                Bitmap bmp = decodeSampled(uri, 256);
                if (bmp == null) {
                    UiKit.toast(ProfileActivity.this, "图片读取失败");
                    return;
                }
                AvatarLoader.saveLocalAvatar(ProfileActivity.this, targetUid, bmp);
                runOnUiThread(new LocalAvatarUpdateCallback());
            } catch (Throwable e) {
                UiKit.toast(ProfileActivity.this, "图片处理失败");
            }
        }

        /** 回主线程刷新头像 */
        class LocalAvatarUpdateCallback implements Runnable {
            @Override
            public void run() {
                AvatarLoader.load(ProfileActivity.this, avatar, targetUid, "");
                UiKit.toast(ProfileActivity.this, "头像已更新（仅本地）");
            }
        }
    }

    /** 压缩图片并同步 */
    class AvatarUploadTask implements Runnable {
        private final Uri uri;

        AvatarUploadTask(Uri imageUri) {
            uri = imageUri;
        }

        @Override
        public void run() {
            try {
                // The same 256px limit as the local-only task. Decoding happens on this pool
                // thread.
                Bitmap bmp = decodeSampled(uri, 256);
                if (bmp == null) {
                    UiKit.toast(ProfileActivity.this, "图片读取失败");
                    return;
                }
                Bitmap round = AvatarLoader.toRound(bmp);
                // The round bitmap is saved before anything is uploaded, so the callback posted
                // next can show the new avatar right away.
                AvatarLoader.saveLocalAvatar(ProfileActivity.this, targetUid, round);
                runOnUiThread(new AvatarUploadStartCallback());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // JPEG at quality 85. JPEG has no alpha channel, so the transparent corners of the
                // round bitmap are not kept in the uploaded bytes.
                round.compress(Bitmap.CompressFormat.JPEG, 85, out);
                byte[] jpeg = out.toByteArray();
                // syncAvatar catches its own failures and reports them itself, so this catch only
                // covers decoding, rounding, the local save and compression.
                syncAvatar(jpeg);
            } catch (final Throwable e) {
                runOnUiThread(new AvatarUploadErrorToast(e));
            }
        }

        /** 回 UI 线程刷新头像并提示上传中 */
        class AvatarUploadStartCallback implements Runnable {
            @Override
            public void run() {
                AvatarLoader.load(ProfileActivity.this, avatar, targetUid, "");
                UiKit.toast(ProfileActivity.this, "头像上传中…");
            }
        }

        /** 同步失败 toast */
        class AvatarUploadErrorToast implements Runnable {
            private final Throwable error;

            AvatarUploadErrorToast(Throwable e) {
                error = e;
            }

            @Override
            public void run() {
                UiKit.toast(ProfileActivity.this, "头像同步失败：" + error.getMessage());
            }
        }
    }

    /** 同步成功后重新加载资料 */
    class AvatarSyncSuccessCallback implements Runnable {
        @Override
        public void run() {
            // Reloads so that the fetch picks up the avatar value the server now holds.
            UiKit.toast(ProfileActivity.this, "头像已同步，对方可见");
            load();
        }

        /** 资料保存后回 UI 刷新 */
        class SyncResultReloader implements Runnable {
            private final boolean ok;

            SyncResultReloader(boolean okFlag) {
                ok = okFlag;
            }

            @Override
            public void run() {
                // ok false means the server's reply did not confirm the save, so the toast asks
                // the user to refresh; a reload is queued in both cases.
                UiKit.toast(ProfileActivity.this, ok ? "已保存并同步" : "保存结果未知，请刷新查看");
                load();
            }
        }

        /** 保存异常 toast */
        class SyncSaveErrorToast implements Runnable {
            private final Exception error;

            SyncSaveErrorToast(Exception e) {
                error = e;
            }

            @Override
            public void run() {
                UiKit.toast(ProfileActivity.this, "保存失败：" + error.getMessage());
            }
        }
    }

    /** 同步失败提示 */
    class AvatarSyncErrorCallback implements Runnable {
        private final Throwable error;

        AvatarSyncErrorCallback(Throwable e) {
            error = e;
        }

        @Override
        public void run() {
            // The message is taken from the failure of the profile post or of building its JSON
            // inside syncAvatar.
            UiKit.toast(ProfileActivity.this, "头像同步失败：" + error.getMessage());
        }

        /** 保存后回 UI 刷新 */
        class SyncSaveResultReloader implements Runnable {
            private final boolean ok;

            SyncSaveResultReloader(boolean okFlag) {
                ok = okFlag;
            }

            @Override
            public void run() {
                // Same handling as the other save-result callbacks: a toast chosen by ok, then a
                // fresh fetch.
                UiKit.toast(ProfileActivity.this, ok ? "已保存并同步" : "保存结果未知，请刷新查看");
                load();
            }
        }

        /** 保存异常 toast */
        class SyncSaveFailToast implements Runnable {
            private final Exception error;

            SyncSaveFailToast(Exception e) {
                error = e;
            }

            @Override
            public void run() {
                UiKit.toast(ProfileActivity.this, "保存失败：" + error.getMessage());
            }
        }
    }

    /** 切换性别 */
    class GenderOptionListener implements DialogInterface.OnClickListener {
        private final String[] options;

        GenderOptionListener(String[] optionList) {
            options = optionList;
        }

        @Override
        public void onClick(DialogInterface d, int w) {
            // A single-choice dialog does not close itself when an item is tapped, so the listener
            // dismisses it.
            d.dismiss();
            // 保密 is stored as an empty value, e.g. option 0 gives "" and option 1 gives "男";
            // render shows "" as 保密 again.
            String v = "保密".equals(options[w]) ? "" : options[w];
            saveExtra("gender", v);
        }

        /** 保存结果提示并重新加载 */
        class GenderSaveResultToast implements Runnable {
            private final boolean ok;

            GenderSaveResultToast(boolean okFlag) {
                ok = okFlag;
            }

            @Override
            public void run() {
                UiKit.toast(ProfileActivity.this, ok ? "已保存并同步" : "保存结果未知，请刷新查看");
                load();
            }
        }

        /** 保存异常 */
        class GenderSaveErrorToast implements Runnable {
            private final Exception error;

            GenderSaveErrorToast(Exception e) {
                error = e;
            }

            @Override
            public void run() {
                UiKit.toast(ProfileActivity.this, "保存失败：" + error.getMessage());
            }
        }
    }

    /** 生日对话框确认：保存生日 */
    class BirthdayOptionListener implements DialogInterface.OnClickListener {
        private final EditText input;

        BirthdayOptionListener(EditText inputField) {
            input = inputField;
        }

        @Override
        public void onClick(DialogInterface d, int w) {
            // Saves the trimmed text as typed; an empty entry stores "", which render shows as 保密.
            saveExtra("birthday", input.getText().toString().trim());
        }

        /** 好友申请发送成功提示 */
        class FriendRequestSuccessToast implements Runnable {
            @Override
            public void run() {
                UiKit.toast(ProfileActivity.this, "好友申请已发送");
                // Only the text and opacity change here; the enabled state of the button is left
                // as it is.
                actionAdd.setText("已申请");
                actionAdd.setAlpha(0.5f);
            }
        }

        /** 发送失败 toast */
        class FriendRequestErrorToast implements Runnable {
            private final Exception error;

            FriendRequestErrorToast(Exception e) {
                error = e;
            }

            @Override
            public void run() {
                UiKit.toast(ProfileActivity.this, "发送失败：" + error.getMessage());
            }
        }
    }

    /** 后台保存昵称和签名 */
    class ProfileSaveTask implements Runnable {
        private final String nickname;
        private final String bio;

        ProfileSaveTask(String nicknameIn, String bioIn) {
            nickname = nicknameIn;
            bio = bioIn;
        }

        @Override
        public void run() {
            try {
                JSONObject body = new JSONObject();
                // Only non-empty values go into the body; if both are empty, an empty JSON object
                // is posted.
                if (nickname.length() > 0) body.put("nickname", nickname);
                if (bio.length() > 0) body.put("bio", bio);
                JSONObject res = Api.post("/api/chat/chat-user.php", body);
                // Counts as success when the reply has ok=true or carries a "user" key; e.g.
                // {"user":{...}} without any ok flag still counts as success.
                boolean ok = res.optBoolean("ok", false) || res.has("user");
                JSONObject newUser = ChatListPage.pickObj(res, "user", "profile", "info");
                // The cached session user is replaced only when the reply contains a user object.
                if (newUser != null) Session.saveUser(newUser);
                runOnUiThread(new ProfileSaveSuccessCallback(ok));
            } catch (Exception e) {
                runOnUiThread(new ProfileSaveErrorToast(e));
            }
        }

        /** 保存结果提示并重新加载 */
        class ProfileSaveSuccessCallback implements Runnable {
            private final boolean ok;

            ProfileSaveSuccessCallback(boolean okFlag) {
                ok = okFlag;
            }

            @Override
            public void run() {
                UiKit.toast(ProfileActivity.this, ok ? "已保存并同步" : "保存结果未知，请刷新查看");
                // Reloads in both cases, so the screen shows whatever the server now returns.
                load();
            }
        }

        /** 失败提示 */
        class ProfileSaveErrorToast implements Runnable {
            private final Exception error;

            ProfileSaveErrorToast(Exception e) {
                error = e;
            }

            @Override
            public void run() {
                UiKit.toast(ProfileActivity.this, "保存失败：" + error.getMessage());
            }
        }
    }

    /** 性别选择：保存性别 */
    class GenderSaveListener implements DialogInterface.OnClickListener {
        private final String[] options;

        GenderSaveListener(String[] optionList) {
            options = optionList;
        }

        @Override
        public void onClick(DialogInterface d, int w) {
            // Dismisses the dialog by hand, because tapping an item in a single-choice dialog does
            // not close it.
            d.dismiss();
            // 保密 becomes "", and the other options are sent as their displayed text.
            String v = "保密".equals(options[w]) ? "" : options[w];
            saveExtra("gender", v);
        }
    }

    /** 生日对话框确认：保存生日 */
    class BirthdaySaveListener implements DialogInterface.OnClickListener {
        private final EditText input;

        BirthdaySaveListener(EditText inputField) {
            input = inputField;
        }

        @Override
        public void onClick(DialogInterface d, int w) {
            // No format check: the trimmed text is stored exactly as typed, and render only cuts
            // it to 10 characters for display.
            saveExtra("birthday", input.getText().toString().trim());
        }

        /** 刷新 UI 并提示已保存 */
        class BirthdaySaveSuccessCallback implements Runnable {
            @Override
            public void run() {
                // Re-renders from data as it is, without a new fetch.
                render();
                UiKit.toast(ProfileActivity.this, "已保存");
            }
        }

        /** 失败提示 */
        class BirthdaySaveErrorToast implements Runnable {
            private final Exception error;

            BirthdaySaveErrorToast(Exception e) {
                error = e;
            }

            @Override
            public void run() {
                UiKit.toast(ProfileActivity.this, "保存失败：" + error.getMessage());
            }
        }
    }

    /** 通用字段保存任务 */
    class FieldSaveTask implements Runnable {
        private final String field;
        private final String value;

        FieldSaveTask(String fieldIn, String valueIn) {
            field = fieldIn;
            value = valueIn;
        }

        @Override
        public void run() {
            // Posts one field, then patches the cached session user and data with the same value,
            // in that order. Nothing local changes if the post throws.
            try {
                JSONObject body = new JSONObject();
                body.put(field, value);
                Api.post("/api/chat/chat-user.php", body);
                JSONObject cur = Session.getUser();
                if (cur != null) {
                    try {
                        cur.put(field, value);
                        Session.saveUser(cur);
                    } catch (Throwable ignored) {}
                }
                if (data != null) {
                    // data can still be null before the first fetch; in that case only the session
                    // cache holds the new value.
                    try { data.put(field, value); } catch (Throwable ignored) {}
                }
                runOnUiThread(new FieldSaveSuccessCallback());
            } catch (Exception e) {
                runOnUiThread(new FieldSaveErrorToast(e));
            }
        }

        /** 回 UI 刷新并提示 */
        class FieldSaveSuccessCallback implements Runnable {
            @Override
            public void run() {
                render();
                UiKit.toast(ProfileActivity.this, "已保存");
            }
        }

        /** 保存异常 toast */
        class FieldSaveErrorToast implements Runnable {
            private final Exception error;

            FieldSaveErrorToast(Exception e) {
                error = e;
            }

            @Override
            public void run() {
                UiKit.toast(ProfileActivity.this, "保存失败：" + error.getMessage());
            }
        }
    }

    /** 把字段写到本地 + 服务端 */
    class ExtraSaveTask implements Runnable {
        private final String field;
        private final String value;

        ExtraSaveTask(String fieldIn, String valueIn) {
            field = fieldIn;
            value = valueIn;
        }

        @Override
        public void run() {
            // Posts one field; the reply is not inspected, so any call that returns without
            // throwing counts as a success. Local copies are patched only after it returns.
            try {
                JSONObject body = new JSONObject();
                body.put(field, value);
                Api.post("/api/chat/chat-user.php", body);
                JSONObject cur = Session.getUser();
                if (cur != null) {
                    try {
                        // Failures while patching the session cache are swallowed, so they never
                        // turn a successful post into a 保存失败 toast.
                        cur.put(field, value);
                        Session.saveUser(cur);
                    } catch (Throwable ignored) {}
                }
                if (data != null) {
                    // Patching data lets the success callback show the new value through render
                    // without a new fetch.
                    try { data.put(field, value); } catch (Throwable ignored) {}
                }
                runOnUiThread(new ExtraSaveSuccessCallback());
            } catch (Exception e) {
                runOnUiThread(new ExtraSaveErrorToast(e));
            }
        }

        /** 刷 UI + toast */
        class ExtraSaveSuccessCallback implements Runnable {
            @Override
            public void run() {
                // render reads the patched data, so the tile updates right away; a later reload
                // from onResume or load overwrites it with the server's copy.
                render();
                UiKit.toast(ProfileActivity.this, "已保存");
            }
        }

        /** 保存异常 toast */
        class ExtraSaveErrorToast implements Runnable {
            private final Exception error;

            ExtraSaveErrorToast(Exception e) {
                error = e;
            }

            @Override
            public void run() {
                UiKit.toast(ProfileActivity.this, "保存失败：" + error.getMessage());
            }
        }
    }

    /** 异步发好友申请 */
    class FriendRequestTask implements Runnable {
        @Override
        public void run() {
            try {
                // The request body: action "send", the target uid, and a short greeting built from
                // the user's own nickname.
                JSONObject body = new JSONObject();
                body.put("action", "send");
                body.put("to", targetUid);
                body.put("message", "我是 " + Session.myNickname());
                Api.post("/api/chat/chat-friend-request.php", body);
                runOnUiThread(new FriendRequestSuccessCallback());
            } catch (Exception e) {
                runOnUiThread(new FriendRequestErrorToast(e));
            }
        }

        /** 回 UI 提示并更新按钮 */
        class FriendRequestSuccessCallback implements Runnable {
            @Override
            public void run() {
                UiKit.toast(ProfileActivity.this, "好友申请已发送");
                // The add button exists only in other-user mode, and this is the only mode that
                // can send a request.
                actionAdd.setText("已申请");
                actionAdd.setAlpha(0.5f);
            }
        }

        /** 失败 toast */
        class FriendRequestErrorToast implements Runnable {
            private final Exception error;

            FriendRequestErrorToast(Exception e) {
                error = e;
            }

            @Override
            public void run() {
                UiKit.toast(ProfileActivity.this, "发送失败：" + error.getMessage());
            }
        }
    }

    /** 头像点击：选图上传 */
    class AvatarClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The listener is attached only in own mode, so this always picks an avatar for the
            // signed-in user.
            pickImage();
        }
    }

    /** 性别卡：跳编辑页 */
    class GenderFieldClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Other users' tiles are built the same way but do nothing when tapped.
            if (!isMe) return;
            Intent i = new Intent(ProfileActivity.this, EditFieldActivity.class);
            // The field extra tells EditFieldActivity which value to edit; onResume reloads when
            // it closes.
            i.putExtra("field", "gender");
            startActivity(i);
        }
    }

    /** 生日卡：跳编辑页 */
    class BirthdayFieldClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!isMe) return;
            Intent i = new Intent(ProfileActivity.this, EditFieldActivity.class);
            i.putExtra("field", "birthday");
            startActivity(i);
        }
    }

    /** 编辑资料 */
    class EditProfileClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            editProfile();
        }
    }

    /** 发消息 */
    class OpenChatClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(ProfileActivity.this, ChatDetailActivity.class);
            // The nickname is taken from the displayed text, so it may be the 未设置昵称 placeholder;
            // the avatar is read from data as fetched.
            i.putExtra("uid", targetUid);
            i.putExtra("nickname", nameView.getText().toString());
            i.putExtra("avatar", ChatListPage.pick(data, "avatar"));
            startActivity(i);
        }
    }

    /** 添加好友 */
    class AddFriendClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Once isFriend is true, updateActions disables this button, so taps stop reaching the
            // listener.
            sendFriendRequest();
        }
    }

    /** 发送好友申请任务 */
    class FriendRequestSendTask implements Runnable {
        @Override
        public void run() {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "send");
                body.put("to", targetUid);
                // The greeting uses the sender's own nickname from Session, not the name shown on
                // this profile.
                body.put("message", "我是 " + Session.myNickname());
                Api.post("/api/chat/chat-friend-request.php", body);
                runOnUiThread(new FriendRequestSentCallback());
            } catch (Exception e) {
                runOnUiThread(new FriendRequestSendErrorToast(e));
            }
        }

        /** 回 UI 提示并更新按钮 */
        class FriendRequestSentCallback implements Runnable {
            @Override
            public void run() {
                UiKit.toast(ProfileActivity.this, "好友申请已发送");
                // Marks the request as sent by text and opacity only; the next fetch runs
                // updateActions again and resets the text to 添加好友 or 已是好友 from the server flag.
                actionAdd.setText("已申请");
                actionAdd.setAlpha(0.5f);
            }
        }

        /** 失败 toast */
        class FriendRequestSendErrorToast implements Runnable {
            private final Exception error;

            FriendRequestSendErrorToast(Exception e) {
                error = e;
            }

            @Override
            public void run() {
                UiKit.toast(ProfileActivity.this, "发送失败：" + error.getMessage());
            }
        }
    }
}
