/*
 * Checks the trips list that a driver (role 5) or helper (role 6) sees in TripsListFragment on
 * NavDrawerActivity. It covers row order, the running trip pinned above the list, the offline
 * error with retry, the mandatory update dialog, and starting a trip through the location
 * permission and confirmation dialogs. It also covers device trips that only open in check mode.
 * Each test goes through open, which signs in, builds the activity and waits for the load. Rows
 * are read or tapped through helpers that lay out the list and run the main looper. Server state
 * is arranged with masterWrite or startOnServer and checked with query.
 */
package com.ixnenex.liltrips.ui.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.liltrips.AppTestCase;
import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.ui.activities.NavDrawerActivity;
import com.ixnenex.liltrips.ui.activities.StartTripActivity;
import com.ixnenex.liltrips.ui.activities.TripsHelpActivity;
import com.ixnenex.liltrips.utils.DBUtil;
import com.parse.ParseTestReset;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trips list of a signed-in driver or helper, on NavDrawerActivity. */
public class TripsListFragmentTest extends AppTestCase {

    /**
     * Set by each open and kept so a test can drive the same activity through later lifecycle
     * steps.
     */
    private ActivityController<NavDrawerActivity> controller;

    @Before
    public void seed() throws Exception {
        reseed();
        // Granted at install on a device; Parse's saveEventually needs it.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // Must follow the grant above, so the queue Parse makes next is made with the permission
        // in place.
        ParseTestReset.remakeEventuallyQueue();
        // GPS is reported enabled in every test.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void driverSeesTripsPendingPickupsFirstAndOpensHelp() throws Exception {
        TripsListFragment fragment = open("5", "staffDriver1");

        // Rows read NAME/TYPE: the driver's two pickups are listed before the drop.
        assertEquals(Arrays.asList("NORTH ROUTE 1 PICKUP/PICKUP", "NORTH ROUTE 2/PICKUP",
                "NORTH ROUTE 1 DROP/DROP"), rows(fragment));
        assertEquals(View.GONE, fragment.progressTripLayout.getVisibility());
        assertEquals(5, query("TransportIncident", "{}").length());

        // The help button's intent is the next started activity, checked by class name.
        fragment.helpButton.performClick();
        assertEquals(TripsHelpActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helperSeesRunningTripPinnedAndFinishedTripsLast() throws Exception {
        // tripNorthTw2 is started and left running, and tripNorthPk1 is started and then finished.
        // The running one is pinned and left out of the rows, and the finished pickup comes last.
        startOnServer("tripNorthTw2", "Pickup", "staffDriver1");
        startOnServer("tripNorthPk1", "Pickup", "staffDriver1");
        masterWrite("POST", "functions/function_FinishTrip",
                "{\"tripId\":\"tripNorthPk1\",\"tripType\":\"Pickup\",\"staffId\":\"staffDriver1\"}");

        TripsListFragment fragment = open("6", "staffHelper1");

        assertEquals(View.VISIBLE, fragment.progressTripLayout.getVisibility());
        assertEquals("NORTH ROUTE 2", fragment.progressTripName.getText().toString());
        assertEquals(app().getString(R.string.in_progress), fragment.progressTripStatusDetails.getText().toString());
        assertEquals(Arrays.asList("NORTH ROUTE 1 DROP/DROP", "SOUTH ROUTE 1 DROP/DROP",
                "NORTH ROUTE 1 PICKUP/PICKUP"), rows(fragment));
    }

    @Test
    public void aRunningTripThatIsTheOnlyOneStaysPinnedAndOpens() throws Exception {
        // Moves both NORTH ROUTE 1 legs to staffDriver2, leaving staffDriver1 only tripNorthTw2,
        // which is then started. The pinned trip shows, the loading view hides, and a click opens
        // it by objectId.
        masterWrite("PUT", "classes/Trip/tripNorthPk1", "{\"pickupDriverId\":\"staffDriver2\"}");
        masterWrite("PUT", "classes/Trip/tripNorthDr1", "{\"dropDriverId\":\"staffDriver2\"}");
        startOnServer("tripNorthTw2", "Pickup", "staffDriver1");

        TripsListFragment fragment = open("5", "staffDriver1");

        assertEquals(View.VISIBLE, fragment.progressTripLayout.getVisibility());
        assertEquals("NORTH ROUTE 2", fragment.progressTripName.getText().toString());
        assertEquals(View.GONE, fragment.loadingLayout.getVisibility());
        fragment.progressTripLayout.performClick();
        assertEquals("tripNorthTw2", nextStarted().getStringExtra("objectId"));
    }

    @Test
    public void offlineShowsNetworkErrorUntilRetryFindsNetwork() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both mobile and Wi-Fi report disconnected before the activity is built, so the first
        // load ends at errorLayout with no adapter set.
        setNetwork(connectivity, NetworkInfo.State.DISCONNECTED);

        TripsListFragment fragment = open("5", "staffDriver1");

        assertEquals(View.VISIBLE, fragment.errorLayout.getVisibility());
        assertEquals(View.GONE, fragment.recyclerView.getVisibility());
        assertEquals(null, fragment.recyclerView.getAdapter());

        // Once connected, retry loads in the background, hence the wait. The three rows match the
        // driver's list when online.
        setNetwork(connectivity, NetworkInfo.State.CONNECTED);
        fragment.retryButton.performClick();
        waitUntil("the list loads", () -> fragment.recyclerView.getAdapter() != null);
        assertEquals(View.GONE, fragment.errorLayout.getVisibility());
        assertEquals(3, rows(fragment).size());
    }

    @Test
    public void mandatoryUpdateFromAppPropertiesShowsUpdateDialog() throws Exception {
        masterWrite("PUT", "classes/AppProperties/appPropsTrns",
                "{\"appVersionCode\":2,\"mandatoryUpdateRequired\":true}");

        open("5", "staffDriver1");
        waitUntil("the update dialog shows", () -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is the download_withexpire string, and the dialog cannot be cancelled.
        assertEquals(app().getString(R.string.download_withexpire), message(dialog));
        assertFalse(shadowOf(dialog).isCancelable());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.ixnenex.liltrips",
                shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void startingTripCallsServerLogsAndOpensItThenRefusesSecondTrip() throws Exception {
        TripsListFragment fragment = open("5", "staffDriver1");
        NavDrawerActivity activity = controller.get();
        // Counts matching start logs before the tap, so the later check expects exactly one more
        // whatever the seed holds.
        String startLog = "{\"tripId\":\"tripNorthPk1\",\"tripStartStop\":\"Start\",\"tripTypeNum\":1}";
        int startLogs = query("TripLog", startLog).length();

        tap(fragment, 0);
        // The first tap asks for fine location. The system screen it starts is drained from the
        // started-activity queue, so nextStarted later returns StartTripActivity. The grant is
        // then passed to the activity with request code 1, as a device would.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).getNextStartedActivity(); // the system's permission screen
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // With the permission granted, the confirmation dialog names the trip.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(confirm).contains("North Route 1 Pickup"));
        press(confirm, DialogInterface.BUTTON_POSITIVE);

        Intent started = nextStarted();
        assertEquals(StartTripActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("tripNorthPk1", started.getStringExtra("objectId"));
        assertEquals("Pickup", started.getStringExtra("Trip"));
        assertFalse(started.getBooleanExtra("isTripCheck", true));
        // running here too, so that location sharing is rescheduled
        assertEquals(1, DBUtil.getTripForGivenObjectId("tripNorthPk1", "Pickup").getTripStatus());
        // The server marks the trip and its PickupStatus as running (1) and holds one more start
        // log. The technical log arrives separately, so it is waited for.
        assertEquals(1, query("Trip", "{\"objectId\":\"tripNorthPk1\",\"tripStatus\":1}").length());
        assertEquals(1, query("TripStatus", "{\"tripId\":\"tripNorthPk1\",\"PickupStatus\":\"1\"}").length());
        assertEquals(startLogs + 1, query("TripLog", startLog).length());
        waitUntil("the technical log arrives",
                () -> query("TripTechnicalLog", "{\"tripId\":\"tripNorthPk1\",\"log\":\"Trip Started\"}").length() == 1);

        // Back from the trip page: the list reloads with the trip pinned; another trip can only be checked.
        RecyclerView.Adapter<?> before = fragment.recyclerView.getAdapter();
        // Returning from the trip page is simulated by this lifecycle round. The list counts as
        // reloaded once a new adapter replaces the one captured before.
        controller.pause().stop().restart().start().resume();
        waitUntil("the list reloads", () -> fragment.recyclerView.getAdapter() != before);
        assertEquals("NORTH ROUTE 1 PICKUP", fragment.progressTripName.getText().toString());
        // Row 0 is now tripNorthTw2. Tapping it shows a new dialog saying a trip is running, with
        // no visible neutral button. Its negative button opens that trip in check mode and records
        // PickupStatus 0 for it.
        tap(fragment, 0);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotEquals(confirm, refused);
        assertEquals(app().getString(R.string.trip_is_in_progress), message(refused));
        assertFalse(refused.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE);
        press(refused, DialogInterface.BUTTON_NEGATIVE);
        Intent check = nextStarted();
        assertEquals("tripNorthTw2", check.getStringExtra("objectId"));
        assertTrue(check.getBooleanExtra("isTripCheck", false));
        assertEquals(1, query("TripStatus", "{\"tripId\":\"tripNorthTw2\",\"PickupStatus\":\"0\"}").length());
    }

    @Test
    public void deviceTripShowsDeviceInfoAndOffersOnlyCheckMode() throws Exception {
        // Granted up front so the tap goes straight to the dialog, without a permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TripsListFragment fragment = open("5", "staffDriver2");
        List<String> rows = rows(fragment);
        // The device trip's place is looked up rather than fixed, since it follows the row order.
        int device = rows.indexOf("SOUTH DEVICE ROUTE/PICKUP");

        // The info image shows the device id, and the dialog's own button closes it.
        fragment.recyclerView.getChildAt(device).findViewById(R.id.trip_info_image).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Device Id: DEVICE-0001", ((TextView) info.findViewById(R.id.subtitle)).getText().toString());
        info.findViewById(R.id.button).performClick();
        assertFalse(info.isShowing());

        // The tap offers only the device_trip message. Its negative button opens check mode and
        // records PickupStatus 0.
        tap(fragment, device);
        AlertDialog offered = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.device_trip), message(offered));
        press(offered, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(nextStarted().getBooleanExtra("isTripCheck", false));
        assertEquals(1, query("TripStatus", "{\"tripId\":\"tripSouthDev\",\"PickupStatus\":\"0\"}").length());
    }

    // ------------------------------------------------------------------------------------------

    /** Opens the main screen as SplashScreenActivity does and waits for the trips to load. */
    private TripsListFragment open(String role, String staffId) throws Exception {
        signedInAs(role, staffId);
        preferences().setInstructionShown(true);
        controller = Robolectric.buildActivity(NavDrawerActivity.class).setup();
        TripsListFragment fragment = (TripsListFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        // When the error view already shows, as when offline, the wait is skipped. Otherwise the
        // wait ends once the adapter is set or the pinned trip shows, whichever happens first.
        if (fragment.errorLayout.getVisibility() != View.VISIBLE) {
            waitUntil("the trips load", () -> fragment.recyclerView.getAdapter() != null
                    || fragment.progressTripLayout.getVisibility() == View.VISIBLE);
        }
        return fragment;
    }

    /** The listed rows as "NAME/TYPE". */
    private static List<String> rows(TripsListFragment fragment) {
        RecyclerView list = fragment.recyclerView;
        // Measures and lays out the list at 1080 by 10000 pixels so the rows become child views;
        // without layout getChildCount can be zero. Child i matches position i because nothing is
        // scrolled.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tripName)).getText() + "/"
                    + ((TextView) row.findViewById(R.id.tripDec)).getText());
        }
        return rows;
    }

    /** Taps a row; the list hands the tap on after 200 ms. */
    private static void tap(TripsListFragment fragment, int position) {
        // Lays the list out first so a child exists at the position.
        rows(fragment);
        fragment.recyclerView.getChildAt(position).performClick();
        // Advances the main looper clock by 200 ms so the delayed handling of the tap runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private Intent nextStarted() throws Exception {
        final Intent[] next = new Intent[1];
        // Waits because the start can follow a server answer. getNextStartedActivity removes the
        // intent it returns, so each intent is seen once.
        waitUntil("an activity starts", () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles the main looper so work posted by the button runs before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void startOnServer(String tripId, String tripType, String staffId) throws Exception {
        // The JSON body is built by concatenation, so the ids and type must not contain quotes.
        masterWrite("POST", "functions/function_startTrip", "{\"tripId\":\"" + tripId
                + "\",\"tripType\":\"" + tripType + "\",\"staffId\":\"" + staffId + "\"}");
    }

    private static void setNetwork(ConnectivityManager connectivity, NetworkInfo.State state) {
        // CONNECTED maps to the detailed state CONNECTED and any other state to DISCONNECTED. The
        // same info is set for mobile and Wi-Fi, so either type the app checks agrees.
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
        }
    }
}
