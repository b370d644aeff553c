/*
 * Checks which fragment fills content_frame in NavDrawerActivity for each signed-in role, and when
 * the help screen starts. Role 5 gets TripsListFragment and TripsHelpActivity on the first open.
 * Role 7 gets BranchesFragment and no help.
 */
package com.ixnenex.liltrips.ui.activities;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.ixnenex.liltrips.AppTestCase;
import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.ui.fragments.BranchesFragment;
import com.ixnenex.liltrips.ui.fragments.TripsListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen after sign-in shows what the signed-in role works with. */
public class NavDrawerActivityTest extends AppTestCase {

    @Test
    public void driverGetsTripsListAndHelpOnlyOnce() {
        signedInAs("5", "staffDriver1");

        assertTrue(content(Robolectric.buildActivity(NavDrawerActivity.class).setup().get()) instanceof TripsListFragment);
        Intent help = shadowOf(app()).getNextStartedActivity();
        assertEquals(TripsHelpActivity.class.getName(), help.getComponent().getClassName());

        // Once the help screen has been set up a single time, a second main screen starts nothing,
        // so help appears only on the first visit.
        Robolectric.buildActivity(TripsHelpActivity.class, help).setup();
        Robolectric.buildActivity(NavDrawerActivity.class).setup();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void transportHeadGetsBranchesWithoutHelp() {
        signedInAs("7", "staffHead001");

        assertTrue(content(Robolectric.buildActivity(NavDrawerActivity.class).setup().get()) instanceof BranchesFragment);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    private static Fragment content(NavDrawerActivity activity) {
        // Returns the fragment currently attached to content_frame, or null if none is.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
