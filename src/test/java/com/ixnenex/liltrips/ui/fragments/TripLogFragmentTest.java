/*
 * Checks the log of a trip on TripBranchesDetailsActivity: one row per day from TripLog with start
 * and end times, newest first. Clicking a day starts TripAndMapDetailesActivity with that day's
 * start and end and the trip id. Each test signs in, opens a branch trip with openBranchTrip and
 * switches to the log through log. Further tests cover a load that finishes after going back to
 * the stops, the Drop leg of a two-leg trip and a device trip's leg.
 */
package com.ixnenex.liltrips.ui.fragments;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.liltrips.AppTestCase;
import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.ui.activities.TripAndMapDetailesActivity;
import com.ixnenex.liltrips.ui.activities.TripBranchesDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A trip's log, one row a day from TripLog, newest first; a day opens its recorded route. */
public class TripLogFragmentTest extends AppTestCase {

    @Before
    public void seed() throws Exception {
        reseed();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Clicks logLayout and waits until the list view exists and has an adapter, because the rows
     * arrive from a background load. The one-element array lets the lambda hand back the view it
     * found.
     */
    private static RecyclerView log(TripBranchesDetailsActivity details) throws Exception {
        details.findViewById(R.id.logLayout).performClick();
        final RecyclerView[] days = new RecyclerView[1];
        waitUntil("the log shows", () -> (days[0] = details.findViewById(R.id.list)) != null
                && days[0].getAdapter() != null);
        return days[0];
    }

    @Test
    public void daysOfTheLegsLogOpenThatDaysRoute() throws Exception {
        signedInAs("2", "teacherRole2");
        RecyclerView days = log(openBranchTrip("NORTH BRANCH", "NORTH ROUTE 1 PICKUP"));

        // The row is found by its start text. Then its end text and place are checked: three days
        // in all, this one at child 0 and the 07:00 AM day at child 2, so newer days come first.
        View yesterday = row(days, R.id.content, "Trip Started at: 07:02 AM");
        assertEquals("Trip Ended at: 07:48 AM", text(yesterday, R.id.content_two));
        assertEquals(3, days.getAdapter().getItemCount());
        assertEquals(yesterday, days.getChildAt(0));
        assertEquals("Trip Started at: 07:00 AM", text(days.getChildAt(2), R.id.content));

        yesterday.performClick();
        Intent map = nextStarted(TripAndMapDetailesActivity.class);
        // the route between the times the row shows
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -1);
        day.set(Calendar.HOUR_OF_DAY, 7);
        day.set(Calendar.MINUTE, 2);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        assertEquals(day.getTime(), map.getSerializableExtra("startDate"));
        day.set(Calendar.MINUTE, 48);
        assertEquals(day.getTime(), map.getSerializableExtra("endDate"));
        assertEquals("tripNorthPk1", map.getStringExtra("tripId"));
    }

    @Test
    public void aLogThatArrivesAfterGoingBackToTheStopsIsLeftUnshown() throws Exception {
        signedInAs("2", "teacherRole2");
        TripBranchesDetailsActivity details = openBranchTrip("NORTH BRANCH", "NORTH ROUTE 1 PICKUP");
        // Holds each AsyncTask's work in a list instead of running it, so the test decides when
        // the log load finishes.
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        // The click queues the load, and idling the main looper lets it reach the held executor.
        // reset then restores the normal executor for later tasks.
        details.findViewById(R.id.logLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowPausedAsyncTask.reset();
        // Runs the held load to its end on another thread, so its finishing step is left waiting
        // on the main looper.
        Thread load = new Thread(loads.get(0));
        load.start();
        load.join();

        // Goes back to the stops before that step runs. After idling, the log's list must be
        // absent, so the late result did not bring the log back, and the stops list is waited for.
        details.findViewById(R.id.map_layout).performClick();
        details.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(details.findViewById(R.id.list));
        waitUntil("the stops list shows again", () -> details.findViewById(R.id.recycler_view) != null);
    }

    @Test
    public void dropRowOfATwoLegTripShowsTheDropLegsLog() throws Exception {
        signedInAs("7", "staffHead001");
        // the list shows the trip's Pickup row, then its Drop row, which is the one opened
        RecyclerView days = log(openBranchTrip("NORTH BRANCH", "NORTH ROUTE 2"));

        // Only the Drop leg's 03:30 PM to 04:20 PM day is listed, as a single row.
        View day = row(days, R.id.content, "Trip Started at: 03:30 PM");
        assertEquals("Trip Ended at: 04:20 PM", text(day, R.id.content_two));
        assertEquals(1, days.getAdapter().getItemCount());
    }

    @Test
    public void deviceTripLogIsReadByItsLegNumber() throws Exception {
        signedInAs("7", "staffHead001");
        // its Drop row, leg number 2
        RecyclerView days = log(openBranchTrip("SOUTH BRANCH", "SOUTH DEVICE ROUTE"));

        // The device trip's Drop leg gives a single 02:55 PM to 03:10 PM day.
        View day = row(days, R.id.content, "Trip Started at: 02:55 PM");
        assertEquals("Trip Ended at: 03:10 PM", text(day, R.id.content_two));
        assertEquals(1, days.getAdapter().getItemCount());
    }
}
