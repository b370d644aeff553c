/*
 * Boots the app under Robolectric from the launch intent the package manager reports and starts
 * the activity that intent names. If that activity started another one, the second is started as
 * well. The class name of whichever was started last is printed, then every visible, non-empty
 * text in its view tree, each on an indented line. Only one hop is followed: an activity started
 * by the second one is not reached.
 */
package com.ixnenex.liltrips;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part and no more: launches the app at its launcher activity under Robolectric, follows
 * the screen that activity opens, and prints that screen's name and texts. Run by tools/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(launcher);
        // getNextStartedActivity takes the first intent recorded since the app came up. Null means
        // the launcher activity opened nothing, so the launcher activity itself is the screen
        // reported.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            activity = start(next);
        }
        StringBuilder screen = new StringBuilder("Screen reached: " + activity.getClass().getSimpleName());
        collectTexts(activity.getWindow().getDecorView(), screen);
        System.out.println(screen);
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) throws ClassNotFoundException {
        // The class is loaded from the intent's component name, so the intent has to be explicit.
        // setup() takes the activity through create, start and resume so that its views exist
        // before they are read.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void collectTexts(View view, StringBuilder out) {
        // A view that is not VISIBLE hides its whole subtree, so its children are skipped along
        // with it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
