/*
 * Checks how MainActivity routes and switches pages. With no session it opens LoginActivity and
 * finishes. With a session it shows four tabs, syncs the profile in the background, and changes
 * pages by tapping, by horizontal fling and by back. In night mode a four-dot pill replaces the
 * labelled nav bar. shownPage relies on the layout being content frame, then a root view whose
 * first child is a FrameLayout holding one view per page, with only the current page visible.
 */
package com.jaldaza.goitstudio;

import static com.jaldaza.goitstudio.TestEnv.click;
import static com.jaldaza.goitstudio.TestEnv.find;
import static com.jaldaza.goitstudio.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jaldaza.goitstudio.net.Api;
import com.jaldaza.goitstudio.net.Session;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The page view shown in MainActivity's content area. */
    private static View shownPage(MainActivity a) {
        // Runs up to 500 ms of queued main-looper work, so that a pending page switch has settled
        // before visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        FrameLayout content = (FrameLayout) root.getChildAt(0);
        View shown = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
                // Fails if a second visible page turns up.
                assertNull("one page at a time", shown);
                shown = content.getChildAt(i);
            }
        }
        return shown;
    }

    private static void fling(MainActivity a, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = 200;
        // Three events 20 ms apart at a fixed height, with the move at the midpoint. This gives a
        // purely horizontal fling.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void loggedOutOpensLoginAndFinishes() throws Exception {
        TestEnv.server();
        // Clears the stored login, so the start takes the logged-out path.
        Session.clear();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loggedInShowsFourTabsSwitchedByTapFlingAndBack() throws Exception {
        JSONObject me = TestEnv.loggedIn("阿明");
        // Another device renamed the account: the start syncs the profile in the background.
        Api.post("/api/chat/chat-user.php", new JSONObject().put("nickname", "阿明2"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        View root = a.findViewById(android.R.id.content);
        // The order here is the tab order; the night-mode test relies on it when it taps the
        // fourth dot.
        for (String tab : new String[]{"聊天", "好友", "我的", "设置"}) assertNotNull(tab, find(root, tab));
        assertTrue(shownPage(a) instanceof ChatListPage);
        // The session starts with the old nickname; it changes only once the background sync has
        // fetched the renamed profile.
        waitFor(() -> "阿明2".equals(Session.myNickname()));

        click(root, "好友");
        assertTrue(shownPage(a) instanceof FriendsPage);
        // A leftward fling of 280 px moves from 好友 to the next tab, 我的. The opposite fling below
        // moves back.
        fling(a, 300, 20);
        assertTrue(shownPage(a) instanceof MinePage);
        fling(a, 20, 300);
        assertTrue(shownPage(a) instanceof FriendsPage);
        click(root, "设置");
        assertTrue(shownPage(a) instanceof SettingsPage);

        // Back from any tab other than 聊天 first returns to 聊天 and keeps the activity open. Only a
        // second back finishes it.
        a.onBackPressed();
        assertTrue(shownPage(a) instanceof ChatListPage);
        assertTrue(!a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Finishing the activity leaves the session in place.
        assertEquals(me.getString("uid"), Session.myUid());
    }

    @Test
    @Config(qualifiers = "night")
    public void darkModeShowsDotsInsteadOfTheNavBar() throws Exception {
        TestEnv.loggedIn("夜猫");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        // No tab label is on screen, so the labelled nav bar is absent.
        assertNull(find(root, "好友"));
        ViewGroup main = (ViewGroup) ((ViewGroup) root).getChildAt(0);
        // The pill is the first child of the main layout's second child. It holds one dot per tab,
        // in tab order.
        LinearLayout pill = (LinearLayout) ((ViewGroup) main.getChildAt(1)).getChildAt(0);
        assertEquals(4, pill.getChildCount());
        // The fourth dot is 设置.
        pill.getChildAt(3).performClick();
        assertTrue(shownPage(a) instanceof SettingsPage);
    }
}
