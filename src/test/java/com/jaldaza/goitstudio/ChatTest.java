package com.jaldaza.goitstudio;

import static com.jaldaza.goitstudio.TestEnv.click;
import static com.jaldaza.goitstudio.TestEnv.find;
import static com.jaldaza.goitstudio.TestEnv.first;
import static com.jaldaza.goitstudio.TestEnv.texts;
import static com.jaldaza.goitstudio.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.jaldaza.goitstudio.net.Session;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** The texts of the chat's message rows, as the adapter draws them. */
    private static List<String> bubbles(ListView l) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) out.addAll(texts(l.getAdapter().getView(i, null, l)));
        return out;
    }

    private static Intent chatWith(JSONObject peer) throws Exception {
        return new Intent(Robolectric.setupActivity(Activity.class), ChatDetailActivity.class)
                .putExtra("uid", peer.getString("uid")).putExtra("nickname", peer.getString("nickname"))
                .putExtra("avatar", "");
    }

    @Test
    public void chatListShowsConversationsAndOpensTheChat() throws Exception {
        JSONObject me = TestEnv.loggedIn("我");
        JSONObject li = TestEnv.newUser("小李");
        JSONObject wang = TestEnv.newUser("小王");
        TestEnv.server().send(li.getString("uid"), me.getString("uid"), "在吗", "");
        TestEnv.server().send(li.getString("uid"), me.getString("uid"), "晚上吃饭", "");
        TestEnv.server().send(wang.getString("uid"), me.getString("uid"), "你好", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.findViewById(android.R.id.content);
        waitFor(() -> find(root, "晚上吃饭") != null);
        List<String> shown = texts(root);
        int li1 = shown.indexOf("小李");
        int wang1 = shown.indexOf("小王");
        assertTrue(wang1 >= 0 && wang1 < li1);   // newest conversation first
        assertEquals(List.of("小李", "刚刚", "晚上吃饭", "2"), shown.subList(li1, li1 + 4));
        assertEquals(List.of("小王", "刚刚", "你好", "1"), shown.subList(wang1, wang1 + 4));

        click(root, "小李");
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(li.getString("uid"), open.getStringExtra("uid"));
        assertEquals("小李", open.getStringExtra("nickname"));

        // A new message shows when the user comes back to the chat tab.
        TestEnv.server().send(li.getString("uid"), me.getString("uid"), "七点见", "");
        click(root, "好友");
        idle(500);
        click(root, "聊天");
        waitFor(() -> find(root, "七点见") != null);
    }

    @Test
    public void chatShowsCacheThenServerSendsRepliesAndCopies() throws Exception {
        JSONObject me = TestEnv.loggedIn("我");
        JSONObject peer = TestEnv.newUser("阿花");
        TestEnv.server().login(peer.getString("account"), "secret1");   // the peer is online
        TestEnv.server().send(peer.getString("uid"), me.getString("uid"), "服务器上的消息", "");
        ArrayList<JSONObject> old = new ArrayList<>();
        old.add(new JSONObject().put("id", "c1").put("from", peer.getString("uid")).put("text", "缓存的消息").put("time", 1));
        Context app = Robolectric.setupActivity(Activity.class).getApplicationContext();
        ChatCache.save(app, peer.getString("uid"), old);
        Session.setChatBgColor(0xFF2B2B33);

        ActivityController<ChatDetailActivity> c = Robolectric.buildActivity(ChatDetailActivity.class, chatWith(peer)).create();
        ChatDetailActivity chat = c.get();
        ListView l = first(chat.findViewById(android.R.id.content), ListView.class);
        assertEquals(List.of("缓存的消息"), bubbles(l));
        assertEquals(0xFF2B2B33, ((ColorDrawable) ((View) l.getParent()).getBackground()).getColor());
        c.start().resume().visible();
        waitFor(() -> bubbles(l).contains("服务器上的消息"));
        assertEquals(List.of("缓存的消息", "服务器上的消息"), bubbles(l));
        assertNotNull(find(chat.findViewById(android.R.id.content), "在线"));
        assertEquals(2, ChatCache.load(app, peer.getString("uid")).length());

        // Long-press the peer's message: reply.
        l.getOnItemLongClickListener().onItemLongClick(l, null, 1, 1);
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        assertNotNull(find(chat.findViewById(android.R.id.content), "回复：服务器上的消息（点此取消）"));
        click(chat.findViewById(android.R.id.content), "发消息…");
        Intent input = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(InputActivity.class.getName(), input.getComponent().getClassName());
        shadowOf(chat).receiveResult(input, Activity.RESULT_OK, new Intent().putExtra(InputActivity.EXTRA_TEXT, "好的"));
        waitFor(() -> bubbles(l).contains("好的"));
        assertTrue(bubbles(l).contains("「服务器上的消息」"));
        List<JSONObject> held = TestEnv.server().messagesBetween(me.getString("uid"), peer.getString("uid"));
        JSONObject sent = held.get(held.size() - 1);
        assertEquals("好的", sent.getString("text"));
        assertEquals("服务器上的消息", sent.getJSONObject("reply").getString("text"));
        JSONArray cached = ChatCache.load(app, peer.getString("uid"));
        assertEquals("好的", cached.getJSONObject(cached.length() - 1).getString("text"));

        // While the chat is open, the peer's new message comes in.
        TestEnv.server().send(peer.getString("uid"), me.getString("uid"), "刚刚发来", "");
        idle(3000);
        waitFor(() -> bubbles(l).contains("刚刚发来"));

        // Long-press: copy.
        l.getOnItemLongClickListener().onItemLongClick(l, null, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("缓存的消息", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void peerWhoMadeNoCallsIsOffline() throws Exception {
        TestEnv.loggedIn("我");
        JSONObject peer = TestEnv.newUser("潜水员");
        ChatDetailActivity chat = Robolectric.buildActivity(ChatDetailActivity.class, chatWith(peer)).setup().get();
        waitFor(() -> find(chat.findViewById(android.R.id.content), "离线") != null);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void composeReturnsTrimmedTextOrNothing() {
        ActivityController<InputActivity> c = Robolectric.buildActivity(InputActivity.class).setup();
        InputActivity in = c.get();
        View root = in.findViewById(android.R.id.content);
        EditText et = first(root, EditText.class);
        click(root, "发送");
        idle(500);
        assertEquals("还没有输入内容", ShadowToast.getTextOfLatestToast());
        assertTrue(!in.isFinishing());
        et.setText("  你好呀 ");
        click(root, "发送");
        idle(500);
        assertTrue(in.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(in).getResultCode());
        assertEquals("你好呀", shadowOf(in).getResultIntent().getStringExtra(InputActivity.EXTRA_TEXT));

        InputActivity enter = Robolectric.buildActivity(InputActivity.class).setup().get();
        EditText e2 = first(enter.findViewById(android.R.id.content), EditText.class);
        e2.setText("回车发送");
        e2.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle(500);
        assertEquals("回车发送", shadowOf(enter).getResultIntent().getStringExtra(InputActivity.EXTRA_TEXT));

        InputActivity cancel = Robolectric.buildActivity(InputActivity.class).setup().get();
        click(cancel.findViewById(android.R.id.content), "取消");
        assertTrue(cancel.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
        InputActivity back = Robolectric.buildActivity(InputActivity.class).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertNull(shadowOf(back).getResultIntent());
    }
}
