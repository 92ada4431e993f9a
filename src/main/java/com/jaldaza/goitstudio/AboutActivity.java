/*
 * Builds an about screen in code, without a layout resource. onCreate initializes UiKit and then
 * calls buildUi, which assembles a vertical root holding a top bar and a scrolling body, then sets
 * it as the content view. The bar's back icon finishes the activity. The body shows a tinted logo,
 * the app name, a version line filled in by versionName, and a card of descriptive text.
 */
package com.jaldaza.goitstudio;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaldaza.goitstudio.ui.UiKit;

/** 关于腕聊。 */
public class AboutActivity extends Activity {

    /**
     * Attached to the back icon in the top bar; tapping it closes this screen.
     */
    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // UiKit is initialized with this activity before buildUi calls any of its helpers.
        UiKit.init(this);
        buildUi();
    }

    private void buildUi() {
        LinearLayout root = UiKit.column(this);
        root.setBackgroundColor(UiKit.COLOR_BG);

        LinearLayout bar = UiKit.row(this);
        bar.setPadding(UiKit.dp(this, 8), UiKit.dp(this, 8), UiKit.dp(this, 8), UiKit.dp(this, 8));
        ImageView back = UiKit.iconBtn(this, R.drawable.ic_back, 36, UiKit.COLOR_SURFACE2, UiKit.COLOR_PRIMARY);
        back.setOnClickListener(new BackClickListener());
        bar.addView(back);
        TextView title = UiKit.tv(this, "关于腕聊", 16, UiKit.COLOR_TEXT, true);
        title.setGravity(Gravity.CENTER);
        // Zero width with weight 1 lets the title take all the bar width left over after the
        // fixed-size views.
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // An empty 36dp view on the right balances the back icon on the left, so the centred title
        // sits in the middle of the bar.
        bar.addView(new ImageView(this), new LinearLayout.LayoutParams(UiKit.dp(this, 36), UiKit.dp(this, 36)));
        root.addView(bar);

        ScrollView scroll = new ScrollView(this);
        // Fill-viewport stretches the body to at least the visible height when its content is
        // shorter than the screen.
        scroll.setFillViewport(true);
        LinearLayout body = UiKit.column(this);
        body.setPadding(UiKit.dp(this, 16), UiKit.dp(this, 24), UiKit.dp(this, 16), UiKit.dp(this, 24));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_chat);
        // The colour filter tints the chat drawable with the primary colour. The 16dp padding on
        // each side of the 72dp box leaves 40dp for the icon itself.
        logo.setColorFilter(UiKit.COLOR_PRIMARY);
        int logoS = UiKit.dp(this, 72);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(logoS, logoS);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        logo.setLayoutParams(lp);
        logo.setBackground(UiKit.solidDp(this, UiKit.COLOR_SURFACE2, UiKit.dp(this, 22)));
        logo.setPadding(UiKit.dp(this, 16), UiKit.dp(this, 16), UiKit.dp(this, 16), UiKit.dp(this, 16));
        body.addView(logo);

        TextView name = UiKit.tv(this, "腕聊", 22, UiKit.COLOR_TEXT, true);
        name.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nlp.topMargin = UiKit.dp(this, 14);
        name.setLayoutParams(nlp);
        body.addView(name);

        TextView ver = UiKit.tv(this, "版本 " + versionName(), 12, UiKit.COLOR_TEXT3, false);
        ver.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vlp.topMargin = UiKit.dp(this, 4);
        ver.setLayoutParams(vlp);
        body.addView(ver);

        TextView desc = UiKit.tv(this,
                "腕聊是一款轻量聊天应用，专为小屏设备设计。\n\n"
                        + "· 与好友一对一文字聊天，查看对方在线状态\n"
                        + "· 搜索添加好友，好友申请与通知管理\n"
                        + "· 长按消息可回复、复制，聊天记录实时同步\n"
                        + "· 可自选聊天背景色（支持自定义色号）\n"
                        + "· 资料页支持昵称、签名、性别、生日编辑\n\n"
                        + "数据经加密传输，登录状态安全保存在本机。",
                13, UiKit.COLOR_TEXT2, false);
        // Adds 3dp of extra space between lines, with a multiplier of 1 so the normal line height
        // is otherwise unchanged.
        desc.setLineSpacing(UiKit.dp(this, 3), 1);
        desc.setBackground(UiKit.solidDp(this, UiKit.COLOR_SURFACE, UiKit.radius(this)));
        desc.setPadding(UiKit.dp(this, 16), UiKit.dp(this, 16), UiKit.dp(this, 16), UiKit.dp(this, 16));
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dlp.topMargin = UiKit.dp(this, 24);
        desc.setLayoutParams(dlp);
        body.addView(desc);

        scroll.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the scroll area fill all the height left below the bar.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    /**
     * Reads versionName from this app's own PackageInfo. It returns "1.4" when that field is null,
     * or when the lookup throws anything, since Throwable is caught, so building the screen still
     * completes.
     */
    private String versionName() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pi.versionName != null ? pi.versionName : "1.4";
        } catch (Throwable t) {
            return "1.4";
        }
    }
}
