/*
 * Exercises reassigning the driver of one trip leg. A signed-in transport head or teacher opens a
 * branch trip's details, picks a driver in the picker and presses reassign. The tests then check
 * what the details screen, the confirmation screen and the server's Trip record do. Trip state is
 * set up through masterWrite and read back with query() on the Trip class.
 */
package com.ixnenex.liltrips.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.liltrips.AppTestCase;
import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.utils.DBUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Another driver for a trip's leg, picked in the trip details and confirmed. */
public class DriverReassignConfirmationActivityTest extends AppTestCase {

    @Before
    public void seed() throws Exception {
        reseed();
    }

    private static String text(DriverReassignConfirmationActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static JSONObject serverTrip(String id) throws Exception {
        // getJSONObject(0) throws JSONException when no Trip has this objectId, which fails the
        // test instead of returning null.
        return query("Trip", "{\"objectId\":\"" + id + "\"}").getJSONObject(0);
    }

    /** Picks the driver in the details' driver picker and asks to reassign the trip. */
    private static void pickAndReassign(TripBranchesDetailsActivity details, String driver) throws Exception {
        details.findViewById(R.id.transportAdminLayout).performClick();
        // Idling the main looper runs whatever the picker click queued, so the recycler rows exist
        // before row() searches them by driver name.
        shadowOf(Looper.getMainLooper()).idle();
        row((RecyclerView) details.findViewById(R.id.recycler_view), R.id.driverName, driver).performClick();
        details.findViewById(R.id.reassignTrip).performClick();
    }

    @Test
    public void runningTripKeepsItsDriver() throws Exception {
        // The pickup leg is started on the server with staffDriver1 before anyone signs in, so the
        // details screen opens on a running trip.
        masterWrite("POST", "functions/function_startTrip",
                "{\"tripId\":\"tripNorthPk1\",\"tripType\":\"Pickup\",\"staffId\":\"staffDriver1\"}");
        signedInAs("7", "staffHead001");
        TripBranchesDetailsActivity details = openBranchTrip("NORTH BRANCH", "NORTH ROUTE 1 PICKUP");

        pickAndReassign(details, "ARJUN SINGH");

        // A running trip is refused with a dialog. The details screen stays open, no confirmation
        // screen is started, and the server still names staffDriver1 as the pickup driver.
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertFalse(details.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("staffDriver1", serverTrip("tripNorthPk1").getString("pickupDriverId"));
    }

    @Test
    public void cancelKeepsTheDriverAndConfirmSavesTheNewOneForTheLeg() throws Exception {
        signedInAs("2", "teacherRole2");
        // the drop leg of a trip whose pickup leg has another driver
        TripBranchesDetailsActivity details = openBranchTrip("NORTH BRANCH", "NORTH ROUTE 2");
        // This is the name of the drop leg's current driver; on the server that leg's dropDriverId
        // is staffDriver2, as the check after cancel shows.
        assertEquals("ARJUN SINGH", ((TextView) details.findViewById(R.id.driverDetails)).getText().toString());

        pickAndReassign(details, "RAVI KUMAR");
        assertTrue(details.isFinishing());
        // The details screen finishes and hands over to the confirmation screen. Its intent is
        // kept so the screen can be built twice: once to cancel and once to confirm.
        Intent confirmation = nextStarted(DriverReassignConfirmationActivity.class);

        DriverReassignConfirmationActivity screen = Robolectric.buildActivity(
                DriverReassignConfirmationActivity.class, confirmation).setup().get();
        assertEquals("NORTH ROUTE 2 - DROP", text(screen, R.id.tripName));
        assertEquals("ARJUN SINGH", text(screen, R.id.previousDriverName));
        // The phone number shown belongs to the newly picked driver, the staffDriver1 record that
        // confirming saves below.
        assertEquals("9000000001", text(screen, R.id.latestDriverPhoneNumber));
        screen.findViewById(R.id.cancelButton).performClick();
        assertTrue(screen.isFinishing());
        // Cancel closes the screen without writing anything, so the drop leg still has
        // staffDriver2.
        assertEquals("staffDriver2", serverTrip("tripNorthTw2").getString("dropDriverId"));

        screen = Robolectric.buildActivity(DriverReassignConfirmationActivity.class, confirmation).setup().get();
        screen.findViewById(R.id.confirmButton).performClick();
        // The save is not finished when the click returns. The test waits until the local database
        // copy of the Drop leg shows the new driver before reading the server.
        waitUntil("the change is saved", () -> "staffDriver1".equals(
                DBUtil.getTripForGivenObjectId("tripNorthTw2", "Drop").getDriverId()));
        assertEquals("staffDriver1", serverTrip("tripNorthTw2").getString("dropDriverId"));
        // After confirming, both legs on the server name staffDriver1.
        assertEquals("staffDriver1", serverTrip("tripNorthTw2").getString("pickupDriverId"));
        assertTrue(screen.isFinishing());
    }
}
