/*
 * Checks what ServiceNotificationActivity does when it is opened from the trip notification. It
 * reads the trip id and type saved in preferences and refreshes the trips. It starts
 * StartTripActivity for that trip only while the server still has the trip running. Each test sets
 * the trip's server state first by calling server functions through masterWrite.
 */
package com.ixnenex.liltrips.ui.activities;

import android.content.Intent;

import com.ixnenex.liltrips.AppTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The trip notification reopens the trip that is still running. */
public class ServiceNotificationActivityTest extends AppTestCase {

    @Before
    public void setUp() throws Exception {
        reseed();
        signedInAs("5", "staffDriver1");
    }

    private ServiceNotificationActivity openFromNotification(String tripId, String tripType) throws Exception {
        // LocationBroadcastJob saves the trip it shares before showing the notification.
        preferences().setCurrentTripId(tripId);
        preferences().setCurrentTripType(tripType);
        final ServiceNotificationActivity activity = Robolectric.buildActivity(ServiceNotificationActivity.class).setup().get();
        // Once the progress dialog is gone the refresh has been answered, so any activity it
        // starts is recorded by then.
        waitUntil("the trips are refreshed", () -> !activity.progressDialog.isShowing());
        return activity;
    }

    @Test
    public void theRunningTripReopensAtItsCurrentStop() throws Exception {
        masterWrite("POST", "functions/function_startTrip",
                "{\"tripId\":\"tripNorthPk1\",\"tripType\":\"Pickup\",\"staffId\":\"staffDriver1\"}");
        // The trip is started and then stopNP1b is reached, so the server's current stop is
        // stopNP1b with status 0, not yet marked.
        masterWrite("POST", "functions/function_ReachedStop",
                "{\"tripId\":\"tripNorthPk1\",\"stopId\":\"stopNP1b\",\"tripType\":\"Pickup\",\"staffId\":\"staffDriver1\"}");

        openFromNotification("tripNorthPk1", "Pickup");

        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(StartTripActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("tripNorthPk1", next.getStringExtra("objectId"));
        assertEquals("Pickup", next.getStringExtra("Trip"));
        assertEquals("North Route 1 Pickup", next.getStringExtra("name"));
        // LastStopID and CurrentStopStatus tell StartTripActivity where to resume: status 0
        // reopens stopNP1b as reached but not yet marked.
        assertEquals("stopNP1b", next.getStringExtra("LastStopID"));
        assertEquals("0", next.getStringExtra("CurrentStopStatus"));
    }

    @Test
    public void aTripThatIsNoLongerRunningIsNotReopened() throws Exception {
        masterWrite("POST", "functions/function_startTrip",
                "{\"tripId\":\"tripNorthPk1\",\"tripType\":\"Pickup\",\"staffId\":\"staffDriver1\"}");
        masterWrite("POST", "functions/function_FinishTrip",
                "{\"tripId\":\"tripNorthPk1\",\"tripType\":\"Pickup\",\"staffId\":\"staffDriver1\"}");

        openFromNotification("tripNorthPk1", "Pickup");

        // A finished trip starts nothing.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
