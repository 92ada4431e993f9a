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
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaldaza.goitstudio.net.Api;
import com.jaldaza.goitstudio.net.Session;
import com.jaldaza.goitstudio.ui.AvatarLoader;
import com.jaldaza.goitstudio.ui.UiKit;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** MinePage: profile card (avatar/name/uid), gender/birthday tags, bio, edit button. */
public class MinePage extends FrameLayout {
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    private static Handler MAIN = new Handler(Looper.getMainLooper());
    private TextView nameView, uidView, genderValue, birthdayValue, bioView;
    private ImageView avatar;
    private boolean loading = false;
    private JSONObject data;

    public MinePage(Context ctx) {
        super(ctx);
        setBackgroundColor(UiKit.COLOR_BG);
        buildUi();
        refresh();
    }

    private void buildUi() {
        ScrollView scroll = new ScrollView(getContext());
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = UiKit.column(getContext());
        content.setPadding(0, UiKit.dp(getContext(), 56), 0, UiKit.dp(getContext(), 20));

        // Profile card
        LinearLayout card = UiKit.row(getContext());
        card.setPadding(UiKit.dp(getContext(), 16), UiKit.dp(getContext(), 14),
                        UiKit.dp(getContext(), 16), UiKit.dp(getContext(), 14));
        card.setBackground(UiKit.solidDp(getContext(), UiKit.COLOR_SURFACE, UiKit.radius(getContext())));
        wrapWithMargins(content, card, 6, 6);

        avatar = new ImageView(getContext());
        int as = UiKit.dp(getContext(), 52);
        LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(as, as);
        al.rightMargin = UiKit.dp(getContext(), 12);
        avatar.setLayoutParams(al);
        card.addView(avatar);

        LinearLayout info = UiKit.column(getContext());
        info.setGravity(Gravity.CENTER_VERTICAL);
        info.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        nameView = UiKit.tv(getContext(), "", 17, UiKit.COLOR_TEXT, true);
        info.addView(nameView);
        uidView = UiKit.tv(getContext(), "", 11, UiKit.COLOR_TEXT2, false);
        LinearLayout.LayoutParams ul = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ul.topMargin = UiKit.dp(getContext(), 3);
        uidView.setLayoutParams(ul);
        info.addView(uidView);
        TextView chev = UiKit.tv(getContext(), "点击头像或编辑资料修改", 9, UiKit.COLOR_TEXT3, false);
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cl.topMargin = UiKit.dp(getContext(), 3);
        chev.setLayoutParams(cl);
        info.addView(chev);
        card.addView(info);

        ImageView arrow = new ImageView(getContext());
        arrow.setImageResource(R.drawable.ic_back);
        arrow.setColorFilter(UiKit.COLOR_TEXT3);
        arrow.setRotation(180f);
        card.addView(arrow, new LinearLayout.LayoutParams(UiKit.dp(getContext(), 16), UiKit.dp(getContext(), 16)));
        card.setOnClickListener(v -> openEditProfile());
        avatar.setOnClickListener(v -> openEditProfile());

        // Gender / Birthday tag row
        LinearLayout tagRow = UiKit.row(getContext());
        LinearLayout cGender = tagCard();
        fillTagCard(cGender, genderValue = UiKit.tv(getContext(), "保密", 17, UiKit.COLOR_PRIMARY, true), "性别");
        cGender.setOnClickListener(v -> openFieldEdit("gender"));
        tagRow.addView(cGender, new LinearLayout.LayoutParams(0, UiKit.dp(getContext(), 64), 1));
        LinearLayout cBirth = tagCard();
        fillTagCard(cBirth, birthdayValue = UiKit.tv(getContext(), "保密", 17, UiKit.COLOR_PRIMARY, true), "生日");
        cBirth.setOnClickListener(v -> openFieldEdit("birthday"));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(0, UiKit.dp(getContext(), 64), 1);
        blp.leftMargin = UiKit.dp(getContext(), 10);
        cBirth.setLayoutParams(blp);
        tagRow.addView(cBirth, blp);
        wrapWithMargins(content, tagRow, 10, 6);

        // Bio
        LinearLayout bioCard = UiKit.column(getContext());
        bioCard.setPadding(UiKit.dp(getContext(), 16), UiKit.dp(getContext(), 12),
                           UiKit.dp(getContext(), 16), UiKit.dp(getContext(), 12));
        bioCard.setBackground(UiKit.solidDp(getContext(), UiKit.COLOR_SURFACE, UiKit.radius(getContext())));
        TextView bioLabel = UiKit.tv(getContext(), "个性签名", 11, UiKit.COLOR_TEXT3, false);
        bioCard.addView(bioLabel);
        bioView = UiKit.tv(getContext(), "这个人很懒，什么都没写", 13, UiKit.COLOR_TEXT2, false);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bl.topMargin = UiKit.dp(getContext(), 6);
        bioView.setLayoutParams(bl);
        bioCard.addView(bioView);
        bioCard.setOnClickListener(v -> openEditProfile());
        wrapWithMargins(content, bioCard, 6, 6);

        // Edit profile button
        TextView editBtn = UiKit.tv(getContext(), "编辑资料", 14, 0xFFFFFFFF, true);
        editBtn.setGravity(Gravity.CENTER);
        editBtn.setPadding(0, UiKit.dp(getContext(), 12), 0, UiKit.dp(getContext(), 12));
        editBtn.setBackground(UiKit.solidDp(getContext(), UiKit.COLOR_PRIMARY, UiKit.pillRadius(getContext())));
        editBtn.setOnClickListener(v -> openEditProfile());
        wrapWithMargins(content, editBtn, 10, 6);

        scroll.addView(content);
        addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Title bar overlay
        LinearLayout titleBar = UiKit.row(getContext());
        titleBar.setPadding(UiKit.dp(getContext(), 16), UiKit.dp(getContext(), 4),
                            UiKit.dp(getContext(), 16), UiKit.dp(getContext(), 6));
        TextView title = UiKit.tv(getContext(), "我的", 22, UiKit.COLOR_TEXT, true);
        titleBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(titleBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private LinearLayout tagCard() {
        LinearLayout c = UiKit.column(getContext());
        c.setGravity(Gravity.CENTER);
        c.setBackground(UiKit.solidDp(getContext(), UiKit.COLOR_SURFACE2, UiKit.radius(getContext())));
        return c;
    }
    private void fillTagCard(LinearLayout c, TextView value, String label) {
        value.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams vl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vl.topMargin = UiKit.dp(getContext(), 2);
        value.setLayoutParams(vl);
        c.addView(value);
        TextView l = UiKit.tv(getContext(), label, 11, UiKit.COLOR_TEXT2, false);
        l.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.topMargin = UiKit.dp(getContext(), 2);
        l.setLayoutParams(ll);
        c.addView(l);
    }

    private void wrapWithMargins(LinearLayout content, View child, int top, int bot) {
        int t = UiKit.dp(getContext(), top), b = UiKit.dp(getContext(), bot);
        LinearLayout wrap = UiKit.column(getContext());
        wrap.setPadding(0, t, 0, b);
        wrap.addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(wrap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void refresh() {
        if (loading) return;
        loading = true;
        POOL.execute(new FetchUserTask());
    }

    private void openFieldEdit(String field) {
        Intent it = new Intent(getContext(), EditFieldActivity.class);
        it.putExtra("field", field);
        getContext().startActivity(it);
    }
    private void openEditProfile() {
        getContext().startActivity(new Intent(getContext(),
            EditProfileActivity.class));
    }

    private void render() {
        if (data == null) data = Session.getUser();
        if (data == null) return;

        String nick = ChatListPage.pick(data, "nickname", "name", "username");
        String uid = ChatListPage.pick(data, "uid", "id");
        String avatarUrl = ChatListPage.pick(data, "avatar");
        String bio = ChatListPage.pick(data, "bio", "signature", "desc");
        String gender = ChatListPage.pick(data, "gender", "sex");
        String birth = ChatListPage.pick(data, "birthday", "birth");

        nameView.setText(nick.length() == 0 ? "未设置昵称" : nick);
        uidView.setText("UID " + uid);
        genderValue.setText(gender.length() == 0 ? "保密" : gender);
        // normalize birthday
        if (birth.length() > 10) birth = birth.substring(0, 10);
        birthdayValue.setText(birth.length() == 0 ? "保密" : birth);
        if (bio.length() > 0) bioView.setText(bio);

        AvatarLoader.load(getContext(), avatar, uid, avatarUrl);
    }

    private class FetchUserTask implements Runnable {
        public void run() {
            try {
                JSONObject resp = Api.get("/api/chat/chat-user.php");
                JSONObject u = ChatListPage.pickObj(resp, "user", "profile", "info");
                if (u == null) u = resp;
                data = u;
                Session.saveUser(u);
                MAIN.post(() -> { loading = false; render(); });
            } catch (Exception ex) {
                MAIN.post(() -> { loading = false; render(); });
            }
        }
    }
}
