/*
 * Opens one branch trip as a signed-in staff user and checks its header and per-stop state labels
 * while the driver's server-side calls move the trip along. The changes are made through
 * masterWrite to cloud functions. The screen only picks them up when pullToRefresh calls the swipe
 * layout's listener, and each check then waits for the new label. The second test rebinds view
 * holders to other positions to check that a rebound row keeps neither the state nor the text size
 * of the stop it showed before.
 */
package com.ixnenex.liltrips.ui.activities;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixnenex.liltrips.AppTestCase;
import com.ixnenex.liltrips.R;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

/** The details of one trip of a branch, its stops following the trip as it runs. */
public class TripBranchesDetailsActivityTest extends AppTestCase {

    @Before
    public void seed() throws Exception {
        reseed();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** What the stops list shows for a stop: its state, or "" while the state is hidden. */
    private static String state(RecyclerView stops, String stop) throws Exception {
        // Finds the row by stop name and reads its status view. A hidden status counts as empty,
        // so a test can tell "no state" apart from any label.
        View status = row(stops, R.id.stopName, stop).findViewById(R.id.stopStatus);
        return status.getVisibility() == View.VISIBLE ? ((TextView) status).getText().toString() : "";
    }

    /** Pulls the stops list down, as the user does to refresh it. */
    private static void pullToRefresh(TripBranchesDetailsActivity details) throws Exception {
        // SwipeRefreshLayout keeps its listener in the non-public field mListener. Reading it by
        // reflection and calling onRefresh runs the same refresh a pull would, without performing
        // the gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(details.findViewById(R.id.RefreshLayout))).onRefresh();
    }

    private static void driverCalls(String function, String stop) throws Exception {
        // Builds the body for trip tripNorthPk1's Pickup leg by staffDriver1. stopId is added only
        // when a stop is given, so the start and finish calls pass null and omit it.
        masterWrite("POST", "functions/" + function, "{\"tripId\":\"tripNorthPk1\",\"tripType\":\"Pickup\","
                + "\"staffId\":\"staffDriver1\"" + (stop == null ? "" : ",\"stopId\":\"" + stop + "\"") + "}");
    }

    @Test
    public void headerAndStopStatesFollowTheRunningTripOnRefresh() throws Exception {
        signedInAs("7", "staffHead001");
        TripBranchesDetailsActivity details = openBranchTrip("NORTH BRANCH", "NORTH ROUTE 1 PICKUP");

        assertEquals("NORTH ROUTE 1 PICKUP", text(details.getWindow().getDecorView(), R.id.tripName));
        assertEquals("PICKUP", text(details.getWindow().getDecorView(), R.id.tripDec));
        assertEquals("Weekdays", text(details.getWindow().getDecorView(), R.id.tripTime));
        assertEquals("Not started", text(details.getWindow().getDecorView(), R.id.status_tv));
        assertEquals("RAVI KUMAR", text(details.getWindow().getDecorView(), R.id.driverDetails));
        RecyclerView stops = details.findViewById(R.id.recycler_view);
        // Before the trip starts, the first stop's state is hidden and Market Square shows its
        // scheduled time.
        assertEquals("", state(stops, "Lake View Colony"));
        assertEquals("07:25 AM", text(row(stops, R.id.stopName, "Market Square"), R.id.stopTimeAndPass));

        driverCalls("function_startTrip", null);
        driverCalls("function_ReachedStop", "stopNP1b");
        pullToRefresh(details);
        // Reaching a stop marks the stop before it Completed and the stop after it NEXT.
        waitUntil("the reached stop shows", () -> state(stops, "Market Square").equals("Reached"));
        assertEquals("Completed", state(stops, "Lake View Colony"));
        assertEquals("NEXT", state(stops, "Temple Street"));

        driverCalls("function_FinishTrip", null);
        pullToRefresh(details);
        // Finishing the trip turns the shown stops Completed, including the one that was only
        // Reached.
        waitUntil("the finished trip shows", () -> state(stops, "Temple Street").equals("Completed"));
        assertEquals("Completed", state(stops, "Market Square"));
    }

    @Test
    public void aStopRowReusedForAnotherStopShowsThatStopsStateAndSize() throws Exception {
        driverCalls("function_startTrip", null);
        driverCalls("function_ReachedStop", "stopNP1a");
        signedInAs("7", "staffHead001");
        RecyclerView stops = openBranchTrip("NORTH BRANCH", "NORTH ROUTE 1 PICKUP").findViewById(R.id.recycler_view);
        // With stopNP1a reached before the screen opens, Market Square is NEXT and Temple Street's
        // state is hidden. This gives one holder with a visible state and one without.
        assertEquals("NEXT", state(stops, "Market Square"));
        RecyclerView.ViewHolder next = stops.findContainingViewHolder(row(stops, R.id.stopName, "Market Square"));
        RecyclerView.ViewHolder hidden = stops.findContainingViewHolder(row(stops, R.id.stopName, "Temple Street"));
        float size = ((TextView) hidden.itemView.findViewById(R.id.stopName)).getTextSize();

        // scrolling binds the hidden row's holder to the reached stop, the next stop's to the last
        stops.getAdapter().bindViewHolder(hidden, 0);
        stops.getAdapter().bindViewHolder(next, 2);

        // The holder whose state was hidden must now show position 0's Reached label, and the
        // holder that showed NEXT, rebound to position 2, must have the text size of the
        // hidden-state row.
        assertEquals(View.VISIBLE, hidden.itemView.findViewById(R.id.stopStatus).getVisibility());
        assertEquals("Reached", text(hidden.itemView, R.id.stopStatus));
        assertEquals(size, ((TextView) next.itemView.findViewById(R.id.stopName)).getTextSize(), 0);
    }
}
