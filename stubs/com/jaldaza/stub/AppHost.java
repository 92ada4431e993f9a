/*
 * STAND-IN HOST (not a device): starts the app as Android's launcher does, under Robolectric, with
 * MainActivity, follows the activity it opens, and prints what the screen shows. The app talks to
 * the running stand-in server at its address setting (jaldaza.api, default http://127.0.0.1:8765).
 */
package com.jaldaza.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldaza.goitstudio.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void launch() throws Exception {
        Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("started " + shown.getClass().getSimpleName());
        Intent next = shadowOf(shown).getNextStartedActivity();
        while (shown.isFinishing() && next != null) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(cls, next).setup().get();
            System.out.println("opened " + shown.getClass().getSimpleName());
            next = shadowOf(shown).getNextStartedActivity();
        }
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("── screen of " + shown.getClass().getSimpleName() + " ──");
        print(shown.getWindow().getDecorView());
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            System.out.println("[" + (e.getText().length() > 0 ? e.getText() : e.getHint()) + "]");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
