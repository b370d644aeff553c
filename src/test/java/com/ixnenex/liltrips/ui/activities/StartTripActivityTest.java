/*
 * Runs StartTripActivity through its stops for the pickup trip tripNorthPk1, as driver
 * staffDriver1 with location and network access granted. The tests cover stop order and the local
 * database copy, the reached button and its permission request, and failures to reach the server.
 * They also cover closing the screen while sharing goes on, marking kids and moving on, drop
 * labels, resuming at a saved stop, finishing, and a check mode that steps through the stops
 * without sending. Screens are opened through open() and idle(), which wait for the progress
 * dialog to close; kid tiles are found by the kid id tagged on their image.
 */
package com.ixnenex.liltrips.ui.activities;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.liltrips.AppTestCase;
import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.utils.DBUtil;
import com.parse.ParseTestReset;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Running a started trip through its stops, as TripsListFragment opens it. */
public class StartTripActivityTest extends AppTestCase {

    /**
     * Fine and coarse location always go together: setUp grants both, and one test denies both to
     * force the request.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    @Before
    public void setUp() throws Exception {
        reseed();
        signedInAs("5", "staffDriver1");
        shadowOf(app()).grantPermissions(LOCATION);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    }

    private StartTripActivity open(String lastStopId, String lastStopStatus, boolean check) throws Exception {
        // lastStopId and lastStopStatus say where to resume, and null for both means a fresh
        // start. check opens the trip in check mode.
        Intent intent = openTripIntent("tripNorthPk1", "North Route 1 Pickup", "Pickup", lastStopId, lastStopStatus, check);
        return idle(Robolectric.buildActivity(StartTripActivity.class, intent).setup().get());
    }

    private static StartTripActivity idle(final StartTripActivity activity) throws Exception {
        // The progress dialog closing is the sign that loading, or a request the screen sent, has
        // been answered.
        waitUntil("the screen is idle", () -> !activity.progressDialog.isShowing());
        return activity;
    }

    /** The view with this id in the kid's tile (found by the id the adapter tags it with). */
    static View kid(StartTripActivity activity, String kidId, int id) {
        // Only attached rows are searched, so the kid's tile has to be laid out in the recycler
        // view.
        for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
            View item = activity.recyclerView.getChildAt(i);
            // Tiles are reused by the recycler view, so the tag, not the row position, identifies
            // the kid.
            if (kidId.equals(item.findViewById(R.id.passanger_image).getTag())) {
                return item.findViewById(id);
            }
        }
        // An AssertionError makes a missing tile a test failure instead of a null view and a later
        // NullPointerException.
        throw new AssertionError("no tile for " + kidId);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void stopsAreSortedByTimeWithTheirKidsAndParentsStored() throws Exception {
        // Lake View Colony (created first) now comes last by pickup time.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The Calendar fields are set in the default time zone, and the formatter writes that
        // instant in UTC with a literal Z. The stored pickup time is therefore the instant the
        // local clock reads as 07:50.
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar at0750 = Calendar.getInstance();
        at0750.clear();
        at0750.set(2020, Calendar.JANUARY, 1, 7, 50);
        // Moving stopNP1a's pickup time later puts it last, which shows stops are ordered by
        // pickup time rather than by creation order.
        masterWrite("PUT", "classes/TransportStop/stopNP1a",
                "{\"pickupTime\":{\"__type\":\"Date\",\"iso\":\"" + iso.format(at0750.getTime()) + "\"}}");

        StartTripActivity activity = open(null, null, false);

        // Market Square is the first stop now, and the reached button is waiting for the driver.
        assertEquals("Market Square", text(activity.stopNoTextView));
        assertEquals("PICKUP", text(activity.tripTypeTextView));
        assertTrue(shown(activity.reachedButton));
        // Loading the trip also fills the local database: three stops, two kids at stopNP1a and
        // one at stopNP1b.
        assertEquals(3, DBUtil.getStopForGivenTripId("tripNorthPk1").size());
        assertEquals(2, DBUtil.getKidForGivenStopId("stopNP1a").size());
        assertEquals("kidIshaan01", DBUtil.getKidForGivenStopId("stopNP1b").get(0).getKidId());
        // Aarav and Diya share two parents: one row per kid and parent.
        assertEquals(6, DBUtil.getAllParents().size());
        assertEquals("9800000031", DBUtil.getParentForGivenKidId("kidMeera001").getNumber());
    }

    @Test
    public void reachedStopAsksForLocationThenUnlocksTheKids() throws Exception {
        // Location is denied before opening, so pressing reached has to ask for it.
        shadowOf(app()).denyPermissions(LOCATION);
        StartTripActivity activity = open(null, null, false);
        // Kid tiles cannot be tapped before the stop is reached.
        assertFalse(kid(activity, "kidAarav01", R.id.passanger_image).isClickable());

        activity.reachedButton.performClick();
        // Nothing reaches TripStatus while the permission request is pending.
        assertEquals(0, query("TripStatus", "{\"CurrentStop\":\"stopNP1a\"}").length());
        // The system's answer reaches the permission request through the activity.
        shadowOf(app()).grantPermissions(LOCATION);
        // The result is delivered by hand with request code 1, which the activity has to recognise
        // for the stop to go ahead.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle(activity);

        assertFalse(shown(activity.reachedButton));
        assertTrue(shown(activity.nextStopButton));
        assertTrue(kid(activity, "kidAarav01", R.id.passanger_image).isClickable());
        // Status 0 means the stop is reached but its kids are not yet marked. The stop log arrives
        // separately, so the test waits for it.
        assertEquals("0", query("TripStatus", "{\"tripId\":\"tripNorthPk1\"}").getJSONObject(0).getString("CurrentStopStatus"));
        waitUntil("where the stop was reached is logged", () -> query("TransportStopLog", "{\"stopId\":\"stopNP1a\"}").length() == 1);
    }

    @Test
    public void reachedThatDidNotReachTheServerCanBePressedAgain() throws Exception {
        StartTripActivity activity = open(null, null, false);
        // The server goes unreachable after the screen has loaded, so only the reached call fails.
        ParseTestReset.unreachable(app());

        activity.reachedButton.performClick();
        idle(activity);

        // After the failure the screen is back before the stop: reached is shown again, next stop
        // stays hidden, the kids stay locked, and a retry toast appears.
        assertTrue(shown(activity.reachedButton));
        assertFalse(shown(activity.nextStopButton));
        assertFalse(kid(activity, "kidAarav01", R.id.passanger_image).isClickable());
        assertEquals(app().getString(R.string.please_try_after_sometime), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTripThatCouldNotBeLoadedClosesWithoutSharingTheLocation() throws Exception {
        Intent intent = openTripIntent("tripNorthPk1", "North Route 1 Pickup", "Pickup", null, null, false);
        // Here the server is unreachable before the activity is built, so loading the trip itself
        // fails.
        ParseTestReset.unreachable(app());

        StartTripActivity activity = Robolectric.buildActivity(StartTripActivity.class, intent).setup().get();
        waitUntil("the screen closes", activity::isFinishing);

        assertEquals(app().getString(R.string.please_try_after_sometime), ShadowToast.getTextOfLatestToast());
        // No location service is started for a trip that could not be loaded.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void closingTheScreenReleasesItWhileTheTripGoesOnSharingTheLocation() throws Exception {
        ActivityController<StartTripActivity> controller = Robolectric.buildActivity(StartTripActivity.class,
                openTripIntent("tripNorthPk1", "North Route 1 Pickup", "Pickup", null, null, false)).setup();
        StartTripActivity activity = idle(controller.get());
        // While open, the screen holds exactly one bound service connection.
        assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());

        // Pause, stop and destroy must release that binding.
        controller.pause().stop().destroy();

        assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app());
        broadcasts.sendBroadcastSync(new Intent("LocationUpdate").putExtra("isUpdating", false));
        // A LocationUpdate broadcast sent after destroy leaves isUpdating true, so the destroyed
        // screen does not act on it.
        assertTrue(activity.isUpdating);
        broadcasts.sendBroadcastSync(new Intent("ResumeJob").putExtra("TripId", "tripNorthPk1")
                .putExtra("TripName", "North Route 1 Pickup").putExtra("TripType", "Pickup"));
        // A ResumeJob broadcast carrying the trip's id, name and type still schedules job 1 with
        // no screen open.
        assertNotNull(((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1));
    }

    @Test
    public void selectedKidsThenAllKidsAreMarkedAndTheNextStopOpens() throws Exception {
        StartTripActivity activity = open(null, null, false);
        activity.reachedButton.performClick();
        idle(activity);

        // Tapping Aarav selects him and offers his parent's number.
        kid(activity, "kidAarav01", R.id.passanger_image).performClick();
        // One tap selects the kid and the counter reads 1 selected.
        assertEquals("1 selected", text(activity.selecte_count));
        kid(activity, "kidAarav01", R.id.callButton).performClick();
        Intent dial = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The kid has two parents and the test does not fix which number is offered, so the
        // pattern accepts either number, ending in 11 or 12.
        assertTrue(dial.getDataString().matches("tel:980000001[12]"));

        activity.markBoardedButton.performClick();
        // Marking the selection and then pressing next stop sends only the selected kid and moves
        // on to Market Square.
        activity.markBoardedButtonNextStop.performClick();
        idle(activity);
        assertEquals("Market Square", text(activity.stopNoTextView));
        assertTrue(shown(activity.reachedButton));
        JSONArray logs = query("PickupKidsLog", "{\"stopId\":\"stopNP1a\"}");
        // The stopNP1a log lists only the selected kid; in the local database that kid is boarded
        // and the other is not.
        assertEquals("[\"kidAarav01\"]", logs.getJSONObject(0).getJSONArray("kidIds").toString());
        assertTrue(DBUtil.getKidForGivenKidId("kidAarav01").isBoarded());
        assertFalse(DBUtil.getKidForGivenKidId("kidDiya0001").isBoarded());

        activity.reachedButton.performClick();
        idle(activity);
        // Mark all marks every kid at the stop and moves on to the next stop with no separate
        // next-stop press.
        activity.markAllBoardedButton.performClick();
        idle(activity);
        assertEquals("Temple Street", text(activity.stopNoTextView));
        logs = query("PickupKidsLog", "{\"stopId\":\"stopNP1b\"}");
        assertEquals("[\"kidIshaan01\"]", logs.getJSONObject(0).getJSONArray("kidIds").toString());
        // Status 1 means the current stop's kids are marked.
        assertEquals("1", query("TripStatus", "{\"tripId\":\"tripNorthPk1\"}").getJSONObject(0).getString("CurrentStopStatus"));
    }

    @Test
    public void aSelectedKidsTileReusedForAnotherKidShowsNoCallButton() throws Exception {
        // Resuming at stopNP1a with status 0 opens the stop already reached, so the tiles can be
        // tapped at once.
        StartTripActivity activity = open("stopNP1a", "0", false);
        kid(activity, "kidAarav01", R.id.passanger_image).performClick();
        RecyclerView.ViewHolder tile = activity.recyclerView.findContainingViewHolder(
                kid(activity, "kidAarav01", R.id.callButton));
        assertTrue(shown(tile.itemView.findViewById(R.id.callButton)));

        // scrolled off and bound again, for Diya
        activity.recyclerView.getAdapter().bindViewHolder(tile, 1 - tile.getAdapterPosition());

        // With two kids at the stop, 1 minus the position picks the other row: 0 becomes 1 and 1
        // becomes 0. The selected kid's holder, rebound to the other kid, has to drop the call
        // button.
        assertEquals("kidDiya0001", tile.itemView.findViewById(R.id.passanger_image).getTag());
        // The call button follows the selection, not the reused view.
        assertFalse(shown(tile.itemView.findViewById(R.id.callButton)));
    }

    @Test
    public void dropTripsUseTheDeboardLabels() throws Exception {
        // The drop trip opens at Temple Street and labels its buttons for deboarding instead of
        // boarding.
        Intent intent = openTripIntent("tripNorthDr1", "North Route 1 Drop", "Drop", null, null, false);
        StartTripActivity activity = idle(Robolectric.buildActivity(StartTripActivity.class, intent).setup().get());

        assertEquals("DROP", text(activity.tripTypeTextView));
        assertEquals("Temple Street", text(activity.stopNoTextView));
        assertEquals(app().getString(R.string.mark_deboarded), text(activity.markBoardedButton));
        assertEquals(app().getString(R.string.mark_all_deboarded), text(activity.markAllBoardedButton));
    }

    @Test
    public void resumingOpensTheSavedStopOrTheOneAfterIt() throws Exception {
        // Reached but not marked: the same stop opens, already reached.
        StartTripActivity reached = open("stopNP1b", "0", false);
        // Reached but not yet marked reopens the same stop with the reached button hidden.
        assertEquals("Market Square", text(reached.stopNoTextView));
        assertFalse(shown(reached.reachedButton));
        // The stop's kid can be tapped straight away.
        assertTrue(kid(reached, "kidIshaan01", R.id.passanger_image).isClickable());

        // Kids marked: the next stop opens, still to be reached.
        StartTripActivity marked = open("stopNP1b", "1", false);
        // With status 1 the stop after the saved one opens instead.
        assertEquals("Temple Street", text(marked.stopNoTextView));
        assertTrue(shown(marked.reachedButton));
    }

    @Test
    public void finishingSetsTheTripDoneOnTheServerAndLocally() throws Exception {
        // At stopNP1c with status 1 the trip is at its last stop with the kids marked, so the
        // reached button reads finish trip.
        StartTripActivity activity = open("stopNP1c", "1", false);
        assertEquals(app().getString(R.string.finish_trip), text(activity.reachedButton));

        activity.reachedButton.performClick();
        waitUntil("the screen closes", activity::isFinishing);

        // Finishing writes status 2 in three places: PickupStatus in TripStatus, tripStatus in
        // Trip, and the local copy of the Pickup leg.
        assertEquals("2", query("TripStatus", "{\"tripId\":\"tripNorthPk1\"}").getJSONObject(0).getString("PickupStatus"));
        assertEquals(2, query("Trip", "{\"objectId\":\"tripNorthPk1\"}").getJSONObject(0).getInt("tripStatus"));
        assertEquals(2, DBUtil.getTripForGivenObjectId("tripNorthPk1", "Pickup").getTripStatus());
    }

    @Test
    public void checkModeStepsThroughTheStopsWithoutSending() throws Exception {
        StartTripActivity activity = open(null, null, true);
        // Check mode shows no report item in the toolbar menu.
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_report));

        // Check mode visits the stops in order. Each reached press shows the kid list and hides
        // the bottom info layout, and next stop moves to the following stop.
        for (String stop : new String[]{"Lake View Colony", "Market Square", "Temple Street"}) {
            assertEquals(stop, text(activity.stopNoTextView));
            activity.reachedButton.performClick();
            assertTrue(shown(activity.recyclerView));
            assertFalse(shown(activity.bottomInfoLayout_one));
            activity.nextStopButton.performClick();
        }
        // After the last stop the button reads end of stop, and pressing it closes the screen.
        assertEquals(app().getString(R.string.end_of_stop), text(activity.reachedButton));
        activity.reachedButton.performClick();

        assertTrue(activity.isFinishing());
        // Nothing is written in check mode: no location service is started, CurrentStop stays
        // empty, and no stop or kid logs are stored.
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals("", query("TripStatus", "{\"tripId\":\"tripNorthPk1\"}").getJSONObject(0).getString("CurrentStop"));
        assertEquals(0, query("TransportStopLog", "{}").length());
        assertEquals(0, query("PickupKidsLog", "{}").length());
    }

    @Test
    public void checkModeOfASingleStopTripClosesWithoutFinishingIt() throws Exception {
        // Deleting two of the three stops leaves stopNP1b on its own, a one-stop trip.
        masterWrite("DELETE", "classes/TransportStop/stopNP1a", "{}");
        masterWrite("DELETE", "classes/TransportStop/stopNP1c", "{}");
        StartTripActivity activity = open(null, null, true);
        // For this one-stop trip the stop time view holds the trip name.
        assertEquals("North Route 1 Pickup", text(activity.stopTimeTextView));

        // Next stop is pressed without reached; with one stop this ends check mode.
        activity.nextStopButton.performClick();

        assertTrue(activity.isFinishing());
        // The screen closes with no progress dialog left showing.
        assertFalse(activity.progressDialog.isShowing());
    }
}
