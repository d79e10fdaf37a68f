/*
 * Launches the app, lets the main looper go idle, and prints each visible text view under the
 * login screen's fragment layout, with its hint in parentheses when it has no text.
 */
package com.velnedor.hiLearningMobile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as the README runs it: the launcher's part, then what the login screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {
    @Test
    public void start() throws Exception {
        View screen = TestSupport.launch().findViewById(R.id.fragmentLayout);
        TestSupport.idle();
        System.out.println("Login screen:");
        print(screen);
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree, so the recursion stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            // A text view with neither text nor hint yields "(null)" through string concatenation
            // and is skipped.
            if (!shown.equals("(null)")) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
