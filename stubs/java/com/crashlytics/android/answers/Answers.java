/*
 * Stand-in for the Crashlytics Answers analytics client, which is not served here. It keeps the
 * calls the app makes (Answers.getInstance().logCustom(event)) and writes each event to the
 * Android log instead of sending it.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, "Custom event: " + event);
    }
}
