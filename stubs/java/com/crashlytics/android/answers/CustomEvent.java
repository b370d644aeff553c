/*
 * Stand-in for the Crashlytics Answers custom event, which is not served here. It only carries
 * the event name for the logging stand-in Answers.
 */
package com.crashlytics.android.answers;

public class CustomEvent {

    private final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        return eventName;
    }
}
