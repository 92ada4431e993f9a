/*
 * Edits one profile field, gender or birthday, picked by the "field" intent extra and seeded from
 * the session's cached user JSON. onCreate normalises the field and reads its current value, then
 * buildUi shows either three tap-to-save options or a text box with a save button. Both paths call
 * save, which hands a SaveTask to a shared two-thread pool. The task posts the value to the API,
 * writes it into the cached user, and hops back to the UI thread to finish with RESULT_OK. If the
 * post throws, the value is still stored locally and the activity still finishes with RESULT_OK.
 */
package com.jaldaza.goitstudio;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldaza.goitstudio.net.Api;
import com.jaldaza.goitstudio.net.Session;
import com.jaldaza.goitstudio.ui.UiKit;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class EditFieldActivity extends Activity {
  /**
   * Static, so every instance of this activity shares the same two worker threads, and they
   * outlive any single activity.
   */
  private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
  /**
   * Any extra other than these two is forced to "gender" in onCreate, so later checks only need to
   * tell the two apart.
   */
  private String field = "gender";   // gender | birthday
  private String currentValue = "";
  /**
   * Only assigned in birthday mode; stays null when editing gender.
   */
  private EditText input;
  /**
   * Null in gender mode, which is why save and SaveLocalRunnable check it before use.
   */
  private TextView saveBtn;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    UiKit.init(this); Session.init(this);
    field = getIntent().getStringExtra("field");
    if (field == null) field = "gender";
    if (!"gender".equals(field) && !"birthday".equals(field)) field = "gender";

    JSONObject u = Session.getUser();
    // Stays "" when there is no cached user or the key is absent.
    if (u != null) currentValue = field.equals("gender")
        ? u.optString("gender", "") : u.optString("birthday", "");
    buildUi();
  }

  private void buildUi() {
    LinearLayout root = UiKit.column(this);
    root.setBackgroundColor(UiKit.COLOR_BG);

    LinearLayout header = UiKit.row(this);
    header.setPadding(UiKit.dp(this, 8), UiKit.dp(this, 8), UiKit.dp(this, 8), UiKit.dp(this, 8));
    ImageView back = UiKit.iconBtn(this, R.drawable.ic_back, 36,
        UiKit.COLOR_SURFACE2, UiKit.COLOR_PRIMARY);
    back.setOnClickListener(new BackClickListener());
    header.addView(back);
    TextView title = UiKit.tv(this, field.equals("gender") ? "编辑性别" : "编辑生日", 16,
        UiKit.COLOR_TEXT, true);
    title.setGravity(Gravity.CENTER);
    header.addView(title, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // An empty 36dp view mirrors the back button so the weighted title sits truly centred.
    header.addView(new ImageView(this), new LinearLayout.LayoutParams(
        UiKit.dp(this, 36), UiKit.dp(this, 36)));
    root.addView(header);

    LinearLayout body = UiKit.column(this);
    body.setPadding(UiKit.dp(this, 14), UiKit.dp(this, 8), UiKit.dp(this, 14), UiKit.dp(this, 14));

    if (field.equals("gender")) {
      String[] opts = new String[]{"保密", "男", "女"};
      // 解析当前值到选中下标
      int selIdx = 0;
      // Any stored value other than 男 or 女, including "", selects index 0 (保密).
      if ("男".equals(currentValue)) selIdx = 1;
      else if ("女".equals(currentValue)) selIdx = 2;

      for (int i = 0; i < opts.length; i++) {
        TextView opt = UiKit.tv(this, opts[i], 15,
            i == selIdx ? Color.WHITE : UiKit.COLOR_TEXT, i == selIdx);
        opt.setGravity(Gravity.CENTER);
        opt.setPadding(0, UiKit.dp(this, 14), 0, UiKit.dp(this, 14));
        opt.setBackground(UiKit.solidDp(this,
            i == selIdx ? UiKit.COLOR_PRIMARY : UiKit.COLOR_SURFACE, UiKit.radius(this)));
        // Each listener keeps the shared array plus its own index, so the text is read at click
        // time.
        opt.setOnClickListener(new OptionClickListener(opts, i));
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.topMargin = UiKit.dp(this, 8);
        opt.setLayoutParams(ll);
        body.addView(opt);
      }
      TextView hint = UiKit.tv(this, "点击选项即保存并返回", 11, UiKit.COLOR_TEXT3, false);
      hint.setGravity(Gravity.CENTER);
      LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      hp.topMargin = UiKit.dp(this, 12);
      hint.setLayoutParams(hp);
      body.addView(hint);
    } else {
      // 生日：输入 + 保存
      TextView hint = UiKit.tv(this, "生日（如 7.13 或 2020-07-13）", 12,
          UiKit.COLOR_TEXT2, false);
      LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      hl.bottomMargin = UiKit.dp(this, 8);
      hint.setLayoutParams(hl);
      body.addView(hint);
      input = UiKit.edit(this, "请输入生日");
      // The stored birthday is shown as typed; no format from the hint above is checked before
      // saving.
      input.setText(currentValue);
      input.setPadding(UiKit.dp(this, 14), 0, UiKit.dp(this, 14), 0);
      input.setBackground(UiKit.solidDp(this, UiKit.COLOR_SURFACE, UiKit.radius(this)));
      body.addView(input, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(this, 48)));
      saveBtn = UiKit.tv(this, "保存", 15, Color.WHITE, true);
      saveBtn.setGravity(Gravity.CENTER);
      saveBtn.setPadding(0, UiKit.dp(this, 13), 0, UiKit.dp(this, 13));
      saveBtn.setBackground(UiKit.solidDp(this, UiKit.COLOR_PRIMARY, UiKit.pillRadius(this)));
      saveBtn.setOnClickListener(new SaveClickListener());
      LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      sp.topMargin = UiKit.dp(this, 14);
      saveBtn.setLayoutParams(sp);
      body.addView(saveBtn);
    }
    root.addView(body);
    setContentView(root);
  }

  private void save(String value) {
    // Only the birthday button gets busy feedback; gender options have no button to disable.
    if (saveBtn != null) { saveBtn.setText("保存中…"); saveBtn.setEnabled(false); }
    POOL.execute(new SaveTask(value));
  }

  class BackClickListener implements View.OnClickListener {
    @Override public void onClick(View v) { finish(); }
  }

  class OptionClickListener implements View.OnClickListener {
    private final String[] opts;
    private final int index;

    @Override public void onClick(View v) {
      // 保密 is saved as an empty string, which onCreate later maps back to index 0.
      String sel = "保密".equals(opts[index]) ? "" : opts[index];
      save(sel);
    }

    OptionClickListener(String[] opts, int index) {
      this.opts = opts;
      this.index = index;
    }
  }

  class SaveClickListener implements View.OnClickListener {
    @Override public void onClick(View v) {
      // Only reachable in birthday mode, where input was created, so input is non-null here.
      save(input.getText().toString().trim());
    }
  }

  class SaveTask implements Runnable {
    private final String value;

    @Override public void run() {
      try {
        // The key is the field name, e.g. {"birthday":"7.13"} or {"gender":"男"}.
        JSONObject p = new JSONObject(); p.put(field, value);
        Api.post("/api/chat/chat-user.php", p);
        JSONObject u = Session.getUser();
        // Errors while updating the cache are swallowed so a failed local write does not turn a
        // successful post into the failure path.
        if (u != null) { try { u.put(field, value); Session.saveUser(u); } catch (Throwable ignore) {} }
        // View and activity calls must run on the main thread, so the result is posted back there.
        runOnUiThread(new SaveSuccessRunnable());
      } catch (Exception e) {
        // 即使失败也写本地并返回
        JSONObject u = Session.getUser();
        // Same local update as the success path, so the cached user reflects the edit either way.
        if (u != null) { try { u.put(field, value); Session.saveUser(u); } catch (Throwable ignore) {} }
        runOnUiThread(new SaveLocalRunnable());
      }
    }

    class SaveSuccessRunnable implements Runnable {
      @Override public void run() {
        UiKit.toast(EditFieldActivity.this, "已保存");
        // The caller gets RESULT_OK from both runnables and cannot tell a server save from a
        // local-only one.
        setResult(Activity.RESULT_OK);
        finish();
      }
    }

    class SaveLocalRunnable implements Runnable {
      @Override public void run() {
        // Restores the button before finishing; the toast text is the only sign that the save
        // stayed local.
        if (saveBtn != null) { saveBtn.setText("保存"); saveBtn.setEnabled(true); }
        UiKit.toast(EditFieldActivity.this, "已保存（本地生效）");
        setResult(Activity.RESULT_OK);
        finish();
      }
    }

    SaveTask(String value) { this.value = value; }
  }
}
