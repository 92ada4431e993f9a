/*
 * Lets the user pick the chat page's background color, either from the preset list in
 * SettingsPage.BG_COLORS or by typing a hex code, and stores the choice through
 * Session.setChatBgColor. buildUi builds the whole screen in code: a title bar, one tappable row
 * per preset with a check mark on the currently stored color, a hint line, and a custom row with a
 * swatch, a hex field and a confirm button. Either path saves the color, shows a toast, returns
 * RESULT_OK and finishes, so the caller can tell a change was made. parseHex and colorToHex
 * convert between the typed text and opaque ARGB ints, with 0 meaning the text could not be
 * parsed.
 */
package com.jaldaza.goitstudio;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaldaza.goitstudio.net.Session;
import com.jaldaza.goitstudio.ui.UiKit;

/**
 * 自选聊天背景色页（选中后进入聊天页生效）
 */
public class ChatBgActivity extends Activity {

    /**
     * Column inside the scroll view that holds the preset rows, the hint and the custom-color row;
     * set once in buildUi.
     */
    private LinearLayout listWrap;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Both inits come before buildUi, which reads the stored background through
        // Session.getChatBgColor.
        UiKit.init(this);
        Session.init(this);
        // Keeps the keyboard hidden on open; the hex field also starts unfocusable, so nothing
        // brings the keyboard up until the user taps the field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        buildUi();
    }

    private void buildUi() {
        LinearLayout root = UiKit.column(this);
        root.setBackgroundColor(UiKit.COLOR_BG);

        LinearLayout title = UiKit.row(this);
        title.setPadding(UiKit.dp(this, 8), UiKit.dp(this, 8), UiKit.dp(this, 8), UiKit.dp(this, 8));
        ImageView back = UiKit.iconBtn(this, R.drawable.ic_back, 36, UiKit.COLOR_SURFACE2, UiKit.COLOR_PRIMARY);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        title.addView(back);
        TextView tt = UiKit.tv(this, "聊天背景", 16, UiKit.COLOR_TEXT, true);
        tt.setGravity(Gravity.CENTER);
        title.addView(tt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Empty 36dp view mirrors the 36dp back button so the weighted title stays centered across
        // the bar.
        title.addView(new ImageView(this), new LinearLayout.LayoutParams(UiKit.dp(this, 36), UiKit.dp(this, 36)));
        root.addView(title);

        // 预设颜色
        ScrollView sc = new ScrollView(this);
        sc.setFillViewport(true);
        listWrap = UiKit.column(this);
        listWrap.setPadding(UiKit.dp(this, 14), UiKit.dp(this, 8), UiKit.dp(this, 14), UiKit.dp(this, 16));
        // BG_COLORS and BG_NAMES are read with the same index, so BG_NAMES needs at least as many
        // entries as BG_COLORS.
        for (int i = 0; i < SettingsPage.BG_COLORS.length; i++) {
            LinearLayout row = UiKit.row(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(UiKit.dp(this, 14), UiKit.dp(this, 10), UiKit.dp(this, 14), UiKit.dp(this, 10));
            row.setBackground(UiKit.solidDp(this, UiKit.COLOR_SURFACE, UiKit.radius(this)));
            // 色块
            View sw = new View(this);
            int swSize = UiKit.dp(this, 26);
            LinearLayout.LayoutParams swp = new LinearLayout.LayoutParams(swSize, swSize);
            swp.rightMargin = UiKit.dp(this, 12);
            sw.setLayoutParams(swp);
            // A corner radius of half the 26dp size turns the swatch into a circle with a 1dp
            // outline.
            sw.setBackground(UiKit.stroke(SettingsPage.BG_COLORS[i], UiKit.COLOR_TEXT3, UiKit.dp(this, 1), swSize / 2f));
            row.addView(sw);
            row.addView(UiKit.tv(this, SettingsPage.BG_NAMES[i], 14, UiKit.COLOR_TEXT, false),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // 当前选中标记
            if (Session.getChatBgColor() == SettingsPage.BG_COLORS[i]) {
                ImageView ok = new ImageView(this);
                ok.setImageResource(R.drawable.ic_check);
                ok.setColorFilter(UiKit.COLOR_PRIMARY);
                row.addView(ok, new LinearLayout.LayoutParams(UiKit.dp(this, 18), UiKit.dp(this, 18)));
            }
            // Copied into a final local so the anonymous listener captures this row's index rather
            // than the loop variable.
            final int idx = i;
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Session.setChatBgColor(SettingsPage.BG_COLORS[idx]);
                    UiKit.toast(ChatBgActivity.this, "已切换，进入聊天页生效");
                    // RESULT_OK tells the launching screen that a new color was stored; the toast
                    // says it takes effect once the chat page is entered.
                    setResult(RESULT_OK);
                    finish();
                }
            });
            // Wrapper adds 5dp above and below each row, spacing the cards apart.
            LinearLayout rw = UiKit.column(this);
            rw.setPadding(0, UiKit.dp(this, 5), 0, UiKit.dp(this, 5));
            rw.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            listWrap.addView(rw);
        }
        TextView hint = UiKit.tv(this, "背景色仅作用于聊天页", 11, UiKit.COLOR_TEXT3, false);
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.topMargin = UiKit.dp(this, 10);
        hint.setLayoutParams(hp);
        listWrap.addView(hint);

        // 自定义色号：色块 + 色号（点击后可编辑）+ 确定
        LinearLayout sw = UiKit.row(this);
        sw.setGravity(Gravity.CENTER_VERTICAL);
        sw.setPadding(UiKit.dp(this, 14), UiKit.dp(this, 10), UiKit.dp(this, 14), UiKit.dp(this, 10));
        sw.setBackground(UiKit.solidDp(this, UiKit.COLOR_SURFACE, UiKit.radius(this)));

        // 自定义色块
        final View customDot = new View(this);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(UiKit.dp(this, 28), UiKit.dp(this, 28));
        cp.rightMargin = UiKit.dp(this, 12);
        customDot.setLayoutParams(cp);
        // Swatch and hex field both start from the stored color, whether it is a preset or a
        // custom one.
        int initColor = Session.getChatBgColor();
        customDot.setBackground(UiKit.stroke(initColor, UiKit.COLOR_TEXT3, UiKit.dp(this, 1), UiKit.dp(this, 14)));
        sw.addView(customDot);

        // 色号文本：默认只读展示；单击后可编辑
        final EditText hexInput = UiKit.edit(this, "");
        // Alpha is dropped in colorToHex, so the field shows six hex digits.
        String curHex = colorToHex(initColor);
        hexInput.setText(curHex);
        hexInput.setSingleLine(true);
        hexInput.setInputType(InputType.TYPE_CLASS_TEXT);
        hexInput.setGravity(Gravity.CENTER_VERTICAL);
        hexInput.setPadding(UiKit.dp(this, 12), 0, UiKit.dp(this, 12), 0);
        hexInput.setBackground(UiKit.solidDp(this, UiKit.COLOR_SURFACE2, UiKit.pillRadius(this)));
        // The field starts read-only, not focusable and with no cursor, so the first tap reaches
        // the click listener instead of opening the keyboard; enableHexEdit turns editing on.
        hexInput.setFocusable(false);
        hexInput.setFocusableInTouchMode(false);
        hexInput.setCursorVisible(false);
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(
                0, UiKit.dp(this, 40), 1f);
        ep.rightMargin = UiKit.dp(this, 10);
        sw.addView(hexInput, ep);

        // 单击色号或色块切换为可编辑
        View.OnClickListener enableHex = new View.OnClickListener() {
            public void onClick(View v) { enableHexEdit(hexInput); }
        };
        hexInput.setOnClickListener(enableHex);
        customDot.setOnClickListener(enableHex);

        // 输入变化时，色块预览跟随输入色
        hexInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke; partial input such as "#FF" (two digits after the '#')
                // parses to 0 and shows the neutral placeholder swatch until a full code is typed.
                int c = parseHex(String.valueOf(s));
                if (c != 0) {
                    customDot.setBackground(UiKit.stroke(c, UiKit.COLOR_TEXT3, UiKit.dp(ChatBgActivity.this, 1), UiKit.dp(ChatBgActivity.this, 14)));
                } else {
                    customDot.setBackground(UiKit.stroke(UiKit.COLOR_SURFACE2, UiKit.COLOR_TEXT3, UiKit.dp(ChatBgActivity.this, 1), UiKit.dp(ChatBgActivity.this, 14)));
                }
            }
            public void afterTextChanged(Editable s) {}
        });

        // 确定：解析色号并应用（等同点击预设：设置背景并结束返回）
        TextView btn = UiKit.tv(this, "确定", 13, 0xFFFFFFFF, true);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(UiKit.dp(this, 16), UiKit.dp(this, 8), UiKit.dp(this, 16), UiKit.dp(this, 8));
        btn.setBackground(UiKit.solidDp(this, UiKit.COLOR_PRIMARY, UiKit.pillRadius(this)));
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 只要能解析就应用到聊天背景
                int color = parseHex(hexInput.getText().toString());
                if (color != 0) {
                    Session.setChatBgColor(color);
                    UiKit.toast(ChatBgActivity.this, "已切换，进入聊天页生效");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    UiKit.toast(ChatBgActivity.this, "色号无效，请输入如 #FFE4C4");
                }
            }
        });
        sw.addView(btn);

        LinearLayout rw = UiKit.column(this);
        rw.setPadding(0, UiKit.dp(this, 5), 0, UiKit.dp(this, 5));
        rw.addView(sw, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listWrap.addView(rw);

        sc.addView(listWrap);
        // Zero height with weight 1 lets the scroll view take all the space below the title bar.
        root.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(root);
    }

    /** 启用 EditText 输入（点击后由只读切换为可编辑，并弹出键盘） */
    private void enableHexEdit(EditText e) {
        if (e == null) return;
        e.setFocusable(true);
        e.setFocusableInTouchMode(true);
        e.setCursorVisible(true);
        // Focus is requested only after focusability is switched back on, since requestFocus does
        // nothing on a view that is not focusable.
        e.requestFocus();
        // Puts the cursor after the existing text so typing continues from the end of the current
        // code.
        try { e.setSelection(e.getText().length()); } catch (Throwable ignored) {}
        try {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the keyboard without forcing it; any failure here is
            // swallowed and the field still stays editable.
            if (imm != null) imm.showSoftInput(e, InputMethodManager.SHOW_IMPLICIT);
        } catch (Throwable ignored) {}
    }

    /** 颜色整数 -> 紧凑色号字符串（如 #FFE4C4） */
    private String colorToHex(int c) {
        try {
            // Masks off alpha: 0xFFFFE4C4 becomes 0xFFE4C4 and prints as "#FFE4C4"; %06X
            // zero-pads, so 0xFF0000FF prints as "#0000FF".
            int rgb = c & 0x00FFFFFF;
            return String.format("#%06X", rgb);
        } catch (Throwable ignored) { return "#FFFFFF"; }
    }

    /** 解析色号 -> int（不透明）。支持 #RGB / #RRGGBB / RRGGBB / #AARRGGBB（忽略透明度）；失败返回 0 */
    private int parseHex(String s) {
        // Every successful parse sets alpha to 0xFF, so a valid result is never 0, even for black,
        // which makes 0 usable as the failure value.
        if (s == null) return 0;
        s = s.trim();
        if (s.startsWith("#")) s = s.substring(1);
        try {
            if (s.length() == 6 || s.length() == 8) {
                // Parsed as a long because eight hex digits can exceed Integer.MAX_VALUE; a
                // non-hex character throws and falls through to return 0.
                long v = Long.parseLong(s, 16);
                // For eight digits the leading alpha byte is discarded: "80FFE4C4" becomes
                // 0xFFE4C4, then 0xFFFFE4C4.
                if (s.length() == 8) v &= 0x00FFFFFF;
                return 0xFF000000 | (int) v;
            } else if (s.length() == 3) {
                int r = Integer.parseInt(s.substring(0, 1), 16);
                int g = Integer.parseInt(s.substring(1, 2), 16);
                int b = Integer.parseInt(s.substring(2, 3), 16);
                // Each short digit is widened by multiplying by 17 (0xF * 17 = 0xFF), so "#F80"
                // yields r=255, g=136, b=0, that is 0xFFFF8800.
                return 0xFF000000 | (r * 17 << 16) | (g * 17 << 8) | (b * 17);
            }
        } catch (Throwable ignored) {}
        // Any other length, including empty input, ends up here as 0.
        return 0;
    }

}
