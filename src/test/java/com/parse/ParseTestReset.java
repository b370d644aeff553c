package com.parse;

/** Lets the tests undo Parse.initialize, which keeps the first test's Application otherwise. */
public final class ParseTestReset {

    private ParseTestReset() {
    }

    public static void destroy() {
        // The command cache's own shutdown fails when it never started listening; drop it first.
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }

    /**
     * Lets Parse make its saveEventually queue again. The app makes it as it starts, before a test
     * can grant ACCESS_NETWORK_STATE (a device grants it at install), and a queue made without it
     * never sends. Call after granting it.
     */
    public static void remakeEventuallyQueue() {
        Parse.getEventuallyQueue(); // waits until the one made at the app's start exists
        Parse.eventuallyQueue = null;
    }
}
