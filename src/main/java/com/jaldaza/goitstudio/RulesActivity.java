/*
 * Shows a scrollable rules page built in code, with a back button and a right swipe that both
 * close the screen. onCreate sets up UiKit and then builds the view tree. buildUi creates the
 * gesture detector last. dispatchTouchEvent feeds every touch to that detector before normal
 * dispatch, so touches arriving before it exists are skipped by the null check.
 */
package com.jaldaza.goitstudio;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaldaza.goitstudio.ui.UiKit;

public class RulesActivity extends Activity {
    /**
     * Assigned at the end of buildUi and null until then.
     */
    private GestureDetector swipe;

    @Override
    protected void onCreate(Bundle st) {
        super.onCreate(st);
        // UiKit.init is called before buildUi, so its setup comes before every UiKit call in the
        // layout.
        UiKit.init(this); buildUi();
    }

    private void buildUi() {
        LinearLayout root=UiKit.column(this); root.setBackgroundColor(UiKit.COLOR_BG);

        LinearLayout top=UiKit.row(this); top.setPadding(UiKit.dp(this,8),UiKit.dp(this,8),UiKit.dp(this,8),UiKit.dp(this,8));
        ImageView bk=UiKit.iconBtn(this,R.drawable.ic_back,36,UiKit.COLOR_SURFACE2,UiKit.COLOR_PRIMARY);
        bk.setOnClickListener(new BackClickListener());
        top.addView(bk);
        TextView title=UiKit.tv(this,"腕聊规则",16,UiKit.COLOR_TEXT,true); title.setGravity(Gravity.CENTER);
        top.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        // Empty 36dp view that mirrors the 36dp back button, so the weighted title between them
        // stays centred on the bar.
        top.addView(new ImageView(this),new LinearLayout.LayoutParams(UiKit.dp(this,36),UiKit.dp(this,36)));
        root.addView(top);

        // fillViewport stretches the column to at least the scroll view's height, so short content
        // still fills the page.
        ScrollView sv=new ScrollView(this); sv.setFillViewport(true); sv.setVerticalScrollBarEnabled(false);
        LinearLayout c=UiKit.column(this); c.setPadding(UiKit.dp(this,18),UiKit.dp(this,10),UiKit.dp(this,18),UiKit.dp(this,24));

        // Each entry is a {heading, body} pair; the loop reads index 0 as the heading and index 1
        // as the body, so every inner array needs both.
        String[][] sections={{"1. 欢迎使用腕聊","腕聊是一款专为手表等小屏设备打造的轻量聊天应用。使用本应用即表示你已阅读并同意本规则。本规则用于保障每一位用户的聊天环境与账号安全。"},
                {"2. 账号与安全","请妥善保管你的登录账号与密码，不要将账号借给他人使用。请勿使用非法手段获取他人账号信息、盗用他人身份或冒充他人。发现账号异常时请及时联系管理员处理。"},
                {"3. 聊天内容规范","请文明交流，禁止发布违法、色情、暴力、诈骗、赌博等违法违规内容；禁止骚扰、辱骂、威胁他人；禁止批量发送广告与垃圾信息。违规内容将被删除，情节严重的账号将被封禁。"},
                {"4. 好友与申请","添加好友请先通过搜索或申请，经对方同意后成为好友。请勿频繁、恶意发送好友申请，请勿利用好友功能进行骚扰。对方拒绝或删除好友后，请尊重对方的意愿。"},
                {"5. 隐私保护","你的聊天记录仅用于消息同步与展示，我们不会向第三方出售你的个人信息。请勿在聊天中主动透露银行卡、密码等敏感信息。头像等本地资料仅保存在你的设备上。"},
                {"6. 知识产权","腕聊的界面设计、图标与代码均受法律保护。未经许可，请勿抄袭、复制或传播本应用。"},
                {"7. 免责声明","因网络波动、服务器维护或不可抗力导致的消息延迟或丢失，我们将尽力恢复但不承担额外责任。请自行保管重要聊天内容。"},
                {"8. 规则更新","我们可能不定期更新本规则。规则更新后将在登录页提示，继续使用即视为同意新规则。"},
                {"9. 联系我们","如对本规则或应用有任何疑问，请联系管理员反馈，我们会尽快处理。"}};
        // Each pass adds two views: a heading on a rounded surface, then body text whose 8dp
        // bottom margin separates it from the next heading.
        for(int i=0;i<sections.length;i++){
            TextView st=UiKit.tv(this,sections[i][0],14,UiKit.COLOR_PRIMARY,true);
            st.setPadding(UiKit.dp(this,14),UiKit.dp(this,12),UiKit.dp(this,14),UiKit.dp(this,12));
            st.setBackground(UiKit.solidDp(this,UiKit.COLOR_SURFACE,UiKit.radius(this)));
            c.addView(st,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView body=UiKit.tv(this,sections[i][1],13,UiKit.COLOR_TEXT2,false);
            // Adds dp(4) pixels between lines on top of normal spacing, since the multiplier is 1.
            body.setLineSpacing(UiKit.dp(this,4),1f);
            body.setPadding(UiKit.dp(this,14),UiKit.dp(this,10),UiKit.dp(this,14),UiKit.dp(this,6));
            LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); bp.bottomMargin=UiKit.dp(this,8);
            body.setLayoutParams(bp); c.addView(body);
        }
        TextView end=UiKit.tv(this,"—— 以上为腕聊全部规则 ——",11,UiKit.COLOR_TEXT3,false);
        end.setGravity(Gravity.CENTER);
        // The 8dp top margin sets the end line apart from the last body.
        LinearLayout.LayoutParams ep=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); ep.topMargin=UiKit.dp(this,8);
        end.setLayoutParams(ep); c.addView(end);

        sv.addView(c);
        // Height 0 with weight 1 gives the scroll view all the height left below the top bar.
        root.addView(sv,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));

        setContentView(root);

        swipe = new GestureDetector(this, new SwipeBackGestureListener());
    }

    // 滚动视图会先消费触摸，root 的监听收不到整段手势；分发前交给检测器，右滑在整页都能返回。
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipe != null) swipe.onTouchEvent(ev);
        // The detector's result is ignored, so touches still reach the scroll view and buttons
        // even when a fling closes the screen.
        return super.dispatchTouchEvent(ev);
    }

    class BackClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { finish(); }
    }

    class SwipeBackGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
            // A null start or end event cannot be measured, so the fling is ignored.
            if (e1 == null || e2 == null) return false;
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            // A mostly horizontal swipe to the right of more than 50dp closes the screen
            if (dx > Math.abs(dy) && dx > UiKit.dp(RulesActivity.this, 50)) {
                finish(); return true;
            }
            return false;
        }
    }

    class DetectorTouchListener implements View.OnTouchListener {
        private final GestureDetector detector;
        DetectorTouchListener(GestureDetector d) { detector = d; }
        /**
         * Returns whether the wrapped detector consumed the event.
         */
        @Override public boolean onTouch(View v, MotionEvent ev) { return detector.onTouchEvent(ev); }
    }
}
