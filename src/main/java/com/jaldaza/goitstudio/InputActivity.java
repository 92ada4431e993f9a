package com.jaldaza.goitstudio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldaza.goitstudio.ui.UiKit;

/**
 * Input screen with a single-line EditText and a [发送] button. The Enter key
 * triggers send too. On send the trimmed text is returned to the caller via setResult.
 */
public class InputActivity extends Activity {

    /**
     * Result key under which the trimmed text is returned with RESULT_OK.
     */
    public static final String EXTRA_TEXT = "text";

    /**
     * Posts run on the main thread, so the delayed task can touch views directly.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private EditText input;
    private TextView sendBtn;

    private boolean sending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiKit.init(this);
        buildUi();
        // Show the keyboard shortly after the layout has been built.
        input.postDelayed(new ShowKeyboardTask(), 150);
    }

    private void buildUi() {
        LinearLayout root = UiKit.column(this);
        root.setBackgroundColor(UiKit.COLOR_BG);

        // Top bar: "取消" on the left, title in the middle, "发送" pill on the right.
        LinearLayout topBar = UiKit.row(this);
        int pad = UiKit.dp(this, 8);
        topBar.setPadding(pad, pad, pad, pad);

        TextView cancel = UiKit.tv(this, "取消", 14, UiKit.COLOR_TEXT2, false);
        cancel.setGravity(Gravity.CENTER);
        cancel.setPadding(UiKit.dp(this, 10), UiKit.dp(this, 8), UiKit.dp(this, 10), UiKit.dp(this, 8));
        cancel.setOnClickListener(new CancelClickListener());
        topBar.addView(cancel);

        TextView title = UiKit.tv(this, "发送消息", 15, UiKit.COLOR_TEXT, true);
        title.setGravity(Gravity.CENTER);
        // Zero width with weight 1 lets the title take all space between the cancel and send
        // buttons.
        topBar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        sendBtn = UiKit.tv(this, "发送", 14, 0xFFFFFFFF, true);
        sendBtn.setGravity(Gravity.CENTER);
        sendBtn.setPadding(UiKit.dp(this, 14), UiKit.dp(this, 8), UiKit.dp(this, 14), UiKit.dp(this, 8));
        sendBtn.setBackground(UiKit.solidDp(this, UiKit.COLOR_PRIMARY, UiKit.pillRadius(this)));
        sendBtn.setOnClickListener(new SendClickListener());
        topBar.addView(sendBtn);
        root.addView(topBar);

        // Content area: a single-line EditText surrounded by padding.
        LinearLayout body = UiKit.column(this);
        body.setPadding(UiKit.dp(this, 12), UiKit.dp(this, 10),
                UiKit.dp(this, 12), UiKit.dp(this, 8));

        input = UiKit.edit(this, "在这里输入消息…");
        // Single-line mode stops Enter from inserting a newline, which leaves it free to act as
        // send.
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setPadding(UiKit.dp(this, 14), UiKit.dp(this, 12),
                UiKit.dp(this, 14), UiKit.dp(this, 12));
        input.setBackground(UiKit.solidDp(this, UiKit.COLOR_SURFACE, UiKit.radius(this)));
        // Shows a send action on the soft keyboard, which EditorActionListener handles.
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        input.setOnEditorActionListener(new EditorActionListener());
        body.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, UiKit.dp(this, 52)));

        // Zero height with weight 1 lets the body fill the height remaining below the top bar.
        root.addView(body, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(root);
    }

    private void showKeyboard() {
        // Failure to show the keyboard is ignored, because typing still works without it being
        // raised automatically.
        try {
            input.requestFocus();
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Throwable ignored) {}
    }

    private void onSendClicked() {
        // The send button and the IME action both land here. This guard drops repeat triggers
        // while a SendCheckTask is still pending.
        if (sending) return;
        sending = true;
        // The button stays disabled and shows "…" until SendCheckTask runs. Only the empty-text
        // path restores it.
        sendBtn.setEnabled(false);
        sendBtn.setText("…");
        // The click-time text is captured now so the delayed check can compare it with whatever
        // the field holds 400 ms later.
        final String text = input.getText().toString().trim();
        // Short delay so the button feedback is visible, then check and return the text.
        MAIN.postDelayed(new SendCheckTask(text), 400);
    }

    /**
     * Finishing without setResult leaves the result as RESULT_CANCELED for the caller.
     */
    @Override
    public void onBackPressed() {
        // Back cancels without sending.
        finish();
    }

    /** Posted from onCreate(); shows the IME. */
    private class ShowKeyboardTask implements Runnable {
        @Override public void run() {
            showKeyboard();
        }
    }

    /** Dialog confirm: returns the given text as the result and closes. */
    private class ConfirmSendDialogListener implements DialogInterface.OnClickListener {
        private final String text;

        ConfirmSendDialogListener(String text) {
            this.text = text;
        }

        @Override public void onClick(DialogInterface dialog, int which) {
            Intent result = new Intent();
            result.putExtra(EXTRA_TEXT, text);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /** Dialog dismiss: re-enables the send button and goes back to editing. */
    private class ResumeEditingDialogListener implements DialogInterface.OnClickListener {
        @Override public void onClick(DialogInterface dialog, int which) {
            sending = false;
            sendBtn.setEnabled(true);
            sendBtn.setText("发送");
            showKeyboard();
        }
    }

    /** Cancel button (取消): close the activity without sending. */
    private class CancelClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            finish();
        }
    }

    /** Send button: trigger onSendClicked(). */
    private class SendClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            onSendClicked();
        }
    }

    /** EditText editor-action listener: IME_ACTION_SEND or Enter down triggers onSendClicked(). */
    private class EditorActionListener implements TextView.OnEditorActionListener {
        @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // IME actions usually pass a null event, so it is null-checked first. A hardware Enter
            // key arrives as a KeyEvent instead. Only ACTION_DOWN counts, so one key press does
            // not trigger twice on down and up. Returning true consumes the event.
            if (actionId == EditorInfo.IME_ACTION_SEND
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_DOWN)) {
                onSendClicked();
                return true;
            }
            return false;
        }
    }

    /** Delayed post-send work: re-read the EditText (it may have changed during the 400ms delay),
       keep the click-time string unless the current text is longer, then either toast an error
       on empty or setResult+finish with the trimmed text. */
    private class SendCheckTask implements Runnable {
        private final String first;

        SendCheckTask(String first) {
            this.first = first;
        }

        @Override public void run() {
            String textNow = input.getText().toString().trim();
            // Keeps the click-time string unless the current text is strictly longer. For example,
            // clicking with "hi" and then deleting to "h" still sends "hi", while typing on to "hi
            // there" sends "hi there".
            if (textNow.length() <= first.length()) {
                textNow = first; // keep what was typed at click-time
            }
            // Whitespace-only input is empty here because both strings were trimmed. This is the
            // only path that clears the sending flag, since the other path finishes the activity.
            if (textNow.length() == 0) {
                sending = false;
                sendBtn.setEnabled(true);
                sendBtn.setText("发送");
                UiKit.toast(InputActivity.this, "还没有输入内容");
                showKeyboard();
                return;
            }
            Intent result = new Intent();
            result.putExtra(EXTRA_TEXT, textNow);
            setResult(RESULT_OK, result);
            finish();
        }
    }

}
