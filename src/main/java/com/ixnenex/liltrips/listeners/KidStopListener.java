package com.ixnenex.liltrips.listeners;

/**
 * Taps on a kid at a stop, reported with the kid's server id.
 */
public interface KidStopListener {
    /** The kid's photo was tapped (selected or deselected). */
    void onAdd(String kidId);

    /** The call button under the kid was tapped. */
    void onCall(String kidId);
}
