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
}
