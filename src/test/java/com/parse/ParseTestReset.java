package com.parse;

import android.content.Context;

/** Lets the tests undo Parse.initialize, which keeps the first test's Application otherwise. */
public final class ParseTestReset {

    private ParseTestReset() {
    }

    public static void destroy() {
        // The command cache's own shutdown fails when it never started listening; drop it first.
        Parse.eventuallyQueue = null;
        Parse.destroy();
        ParseRequest.setDefaultInitialRetryDelay(ParseRequest.DEFAULT_INITIAL_RETRY_DELAY);
    }

    /**
     * As when the phone has lost its connection: Parse is set up again to talk to a port where
     * nothing listens, and gives up after its retries without waiting between them.
     */
    public static void unreachable(Context context) {
        destroy();
        ParseRequest.setDefaultInitialRetryDelay(1);
        Parse.initialize(new Parse.Configuration.Builder(context).applicationId("liltrips")
                .server("http://localhost:9/parse/").build());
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
