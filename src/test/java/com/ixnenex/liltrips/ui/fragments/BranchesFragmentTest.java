/*
 * Checks the branch list a transport head or teacher gets on NavDrawerActivity. It covers each
 * branch row's trip and driver summary, what DBUtil then holds locally, drivers still being stored
 * when the activity is destroyed at once, and a blocking update dialog when AppProperties requires
 * an update. Every test first calls reseed, may change server rows with masterWrite, and signs in
 * with a role number and staff id before building the activity.
 */
package com.ixnenex.liltrips.ui.fragments;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.liltrips.AppTestCase;
import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.ui.activities.NavDrawerActivity;
import com.ixnenex.liltrips.utils.DBUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The main screen of a transport head or teacher lists the institute's branches. */
public class BranchesFragmentTest extends AppTestCase {

    @Before
    public void seed() throws Exception {
        reseed();
    }

    /**
     * Finds the row whose branchName reads the given branch and returns its
     * branchTipandDriverDetails text, the "N trips, M drivers" summary.
     */
    private static String counts(RecyclerView list, String branch) throws Exception {
        return ((TextView) row(list, R.id.branchName, branch).findViewById(R.id.branchTipandDriverDetails))
                .getText().toString();
    }

    @Test
    public void transportHeadSeesBranchesWithTheirTripAndDriverCounts() throws Exception {
        // Role 7 with the staff head account; the institute id is set before setup so it is
        // already stored when the activity is created.
        signedInAs("7", "staffHead001");
        preferences().setUserInstId("institute001");

        NavDrawerActivity main = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();

        RecyclerView list = main.findViewById(R.id.recycler_view);
        // a trip with a pickup and a drop driver counts as two
        assertEquals("4 trips, 2 drivers", counts(list, "NORTH BRANCH"));
        assertEquals("4 trips, 2 drivers", counts(list, "SOUTH BRANCH"));
        // Besides the summaries, the local database holds both branches, all eight trip legs, and
        // the Drop leg of tripNorthTw2 with staffDriver2 as its driver.
        assertEquals(2, DBUtil.getAllSchools().size());
        assertEquals(8, DBUtil.getAllTrips().size());
        assertEquals("staffDriver2", DBUtil.getTripForGivenObjectId("tripNorthTw2", "Drop").getDriverId());
        // No dialog of any kind was shown while the screen loaded.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void teacherSeesTheInstitutesBranchesAsTheServerHasThem() throws Exception {
        // Deleting tripSouthDev, which counts as two legs, takes SOUTH BRANCH from 4 trips to 2
        // while its driver count stays 2, so the summary follows the server's current rows.
        masterWrite("DELETE", "classes/Trip/tripSouthDev", "{}");
        signedInAs("2", "teacherRole2");

        NavDrawerActivity main = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();

        RecyclerView list = main.findViewById(R.id.recycler_view);
        assertEquals("4 trips, 2 drivers", counts(list, "NORTH BRANCH"));
        assertEquals("2 trips, 2 drivers", counts(list, "SOUTH BRANCH"));
    }

    @Test
    public void leavingBeforeTheAnswersArriveStillStoresTheDrivers() throws Exception {
        signedInAs("7", "staffHead001");
        preferences().setUserInstId("institute001");

        // Pause, stop and destroy run right after setup, so any server answers arrive after the
        // activity is gone. The wait passes only if they are still written to the local database.
        Robolectric.buildActivity(NavDrawerActivity.class).setup().pause().stop().destroy();

        waitUntil("the drivers are stored", () -> DBUtil.getAllDrivers().size() == 2);
    }

    @Test
    public void mandatoryUpdateAsksToUpdateFromTheStore() throws Exception {
        // Version code 2 with mandatoryUpdateRequired true is written to the AppProperties row
        // before sign-in.
        masterWrite("PUT", "classes/AppProperties/appPropsTrns",
                "{\"appVersionCode\":2,\"mandatoryUpdateRequired\":true}");
        signedInAs("7", "staffHead001");

        Robolectric.buildActivity(NavDrawerActivity.class).setup();

        // The dialog depends on a server answer, so it is waited for rather than expected right
        // after setup.
        waitUntil("the update dialog shows", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog cannot be cancelled. Its positive button starts the store intent once the
        // main looper is idled, and that intent is read back by its data string.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.ixnenex.liltrips",
                shadowOf(app()).getNextStartedActivity().getDataString());
    }
}
