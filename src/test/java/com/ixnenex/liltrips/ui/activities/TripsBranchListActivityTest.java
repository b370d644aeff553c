/*
 * Opens a branch's trip list by clicking its row on the main drawer screen and building the
 * activity from the intent that click started. One test renames a trip on the server between
 * create and start. It checks that the list shows old names at create and the server's after
 * start, with Pickups before Drops and names in order within each. The other test walks a disabled
 * device trip through its info dialog and enable confirmation. It then waits for both the server
 * and the local database before checking the row.
 */
package com.ixnenex.liltrips.ui.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.liltrips.AppTestCase;
import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.models.Trip;
import com.ixnenex.liltrips.utils.DBUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The trips of one branch. */
public class TripsBranchListActivityTest extends AppTestCase {

    @Before
    public void seed() throws Exception {
        reseed();
    }

    private ActivityController<TripsBranchListActivity> branch(String name) throws Exception {
        NavDrawerActivity main = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        row((RecyclerView) main.findViewById(R.id.recycler_view), R.id.branchName, name).performClick();
        // Returned unbuilt, so a test can act between create and start, or call setup to run the
        // whole lifecycle.
        return Robolectric.buildActivity(TripsBranchListActivity.class, nextStarted(TripsBranchListActivity.class));
    }

    /** "NAME TYPE" of each row, top to bottom, once the list shows the given trip. */
    private static List<String> shown(RecyclerView list, String trip) throws Exception {
        // The found row is not used; the lookup runs before the visible children are read.
        row(list, R.id.tripName, trip);
        List<String> shown = new ArrayList<>();
        // Reads only the children attached to the RecyclerView, so rows outside the laid-out area
        // are not included.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            shown.add(((TextView) row.findViewById(R.id.tripName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tripDec)).getText());
        }
        return shown;
    }

    @Test
    public void cachedTripsShowFirstThenTheServersPickupsBeforeDropsByName() throws Exception {
        signedInAs("2", "teacherRole2");
        ActivityController<TripsBranchListActivity> controller = branch("NORTH BRANCH");
        // The rename is made only on the server, so the list at create still shows NORTH ROUTE 2.
        // After start it shows the new name in upper case, sorted before ROUTE 1.
        masterWrite("PUT", "classes/Trip/tripNorthTw2", "{\"name\":\"North Route 0\"}");

        RecyclerView list = controller.create().get().findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("NORTH ROUTE 1 PICKUP PICKUP", "NORTH ROUTE 2 PICKUP",
                "NORTH ROUTE 1 DROP DROP", "NORTH ROUTE 2 DROP"), shown(list, "NORTH ROUTE 2"));

        controller.start().resume().visible();
        assertEquals(Arrays.asList("NORTH ROUTE 0 PICKUP", "NORTH ROUTE 1 PICKUP PICKUP",
                "NORTH ROUTE 0 DROP", "NORTH ROUTE 1 DROP DROP"), shown(list, "NORTH ROUTE 0"));
    }

    @Test
    public void disabledDeviceTripShowsItsDeviceAndIsEnabledOnConfirm() throws Exception {
        signedInAs("7", "staffHead001");
        TripsBranchListActivity trips = branch("SOUTH BRANCH").setup().get();
        RecyclerView list = trips.findViewById(R.id.recycler_view);
        View device = row(list, R.id.tripName, "SOUTH DEVICE ROUTE");

        device.findViewById(R.id.trip_info_image).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Device Id: DEVICE-0001", ((TextView) info.findViewById(R.id.subtitle)).getText().toString());
        info.findViewById(R.id.button).performClick();

        // The enable control is visible while the trip is disabled; after confirming, it is GONE
        // and the row is fully opaque.
        assertEquals(View.VISIBLE, device.findViewById(R.id.trip_sate).getVisibility());
        device.findViewById(R.id.trip_sate).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("the trip is enabled on the server",
                () -> !query("Trip", "{\"objectId\":\"tripSouthDev\"}").getJSONObject(0).getBoolean("isDisabled"));
        // Checks every trip of the branch in the local database, so both legs of the device trip
        // must be enabled before the row is read again.
        waitUntil("both legs are enabled here", () -> {
            for (Trip trip : DBUtil.getTripForGivenBranchId("schoolSouth1")) {
                if (trip.getIsDisabled()) {
                    return false;
                }
            }
            return true;
        });
        // Looked up again so the checks read the row as it is now bound, not the view found before
        // enabling.
        device = row(list, R.id.tripName, "SOUTH DEVICE ROUTE");
        assertEquals(View.GONE, device.findViewById(R.id.trip_sate).getVisibility());
        assertFalse(device.findViewById(R.id.mainLayout).getAlpha() < 1f);
    }
}
