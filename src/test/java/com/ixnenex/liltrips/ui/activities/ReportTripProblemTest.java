/*
 * Walks the incident report from a running pickup trip. The report menu item of StartTripActivity
 * starts ReportTripProblem, whose radio group lists the incidents. Sending with no choice shows a
 * toast and keeps the screen open. Sending a choice stores a TripIncidentReport with the trip, the
 * incident, and the staff id and role, then closes the screen with a success toast.
 */
package com.ixnenex.liltrips.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixnenex.liltrips.AppTestCase;
import com.ixnenex.liltrips.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Reporting a problem from the menu of a running trip. */
public class ReportTripProblemTest extends AppTestCase {

    @Before
    public void setUp() throws Exception {
        reseed();
        signedInAs("5", "staffDriver1");
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @Test
    public void aPickedIncidentIsStoredOnTheServer() throws Exception {
        Intent trip = openTripIntent("tripNorthPk1", "North Route 1 Pickup", "Pickup", null, null, false);
        final StartTripActivity running = Robolectric.buildActivity(StartTripActivity.class, trip).setup().get();
        // The menu is used only after the stops have loaded and the progress dialog is gone.
        waitUntil("the stops are loaded", () -> !running.progressDialog.isShowing());
        // clickMenuItem calls the activity's menu handler for action_report directly; no toolbar
        // interaction is needed.
        shadowOf(running).clickMenuItem(R.id.action_report);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(ReportTripProblem.class.getName(), next.getComponent().getClassName());
        final ReportTripProblem report = Robolectric.buildActivity(ReportTripProblem.class, next).setup().get();

        // The stored incidents, in their order.
        RadioGroup group = report.radioGroup;
        // Five incidents are expected, and their labels are compared with two leading spaces, so
        // both the count and the padding are fixed here.
        assertEquals(5, group.getChildCount());
        assertEquals("  Vehicle breakdown", ((RadioButton) group.getChildAt(0)).getText().toString());
        RadioButton traffic = (RadioButton) group.getChildAt(1);
        assertEquals("  Heavy traffic", traffic.getText().toString());

        report.sendButton.performClick();
        // With nothing checked, send only shows this toast and the screen stays open.
        assertEquals("Please chose above options", ShadowToast.getTextOfLatestToast());
        assertFalse(report.isFinishing());

        traffic.performClick();
        report.sendButton.performClick();
        waitUntil("the screen closes", report::isFinishing);
        assertEquals(app().getString(R.string.successfully_reported), ShadowToast.getTextOfLatestToast());
        JSONObject stored = query("TripIncidentReport", "{\"tripId\":\"tripNorthPk1\"}").getJSONObject(0);
        // The second button maps to incident02, which ties the buttons to the stored incident
        // order.
        assertEquals("incident02", stored.getString("incidentId"));
        assertEquals("staffDriver1", stored.getString("staffId"));
        assertEquals("5", stored.getString("staffRole"));
    }
}
