/*
 * Follows location sharing end to end. A StartTripActivity is opened for the pickup trip
 * tripNorthPk1, and the LocationBroadcastService intent it records is run by hand. The job that
 * service schedules as job 1 is then created and started with parameters rebuilt from the
 * scheduler's pending entry. The tests feed in locations, drop connectivity or stop the job, and
 * check the stored GPS rows, the application's last location, the screen's banner text, and
 * whether job 1 is scheduled again. The activity field keeps the opened screen so its banner and
 * buttons can be reached later.
 */
package com.ixnenex.liltrips.ui.activities;

import android.Manifest;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ixnenex.liltrips.AppTestCase;
import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.utils.LilTripsApplicationClass;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Sharing the location of a running trip, from StartTripActivity through the service to the job. */
public class LocationBroadcastJobTest extends AppTestCase {

    private StartTripActivity activity;
    private JobScheduler scheduler;

    @Before
    public void setUp() throws Exception {
        reseed();
        signedInAs("5", "staffDriver1");
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE);
        // The scheduler is kept so tests can read, cancel and rebuild job 1 directly.
        scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** Opens the trip at the given saved stop and runs the job the started service schedules. */
    private LocationBroadcastJob shareLocation(String lastStopId, String lastStopStatus) throws Exception {
        Intent trip = openTripIntent("tripNorthPk1", "North Route 1 Pickup", "Pickup", lastStopId, lastStopStatus, false);
        final StartTripActivity opened = Robolectric.buildActivity(StartTripActivity.class, trip).setup().get();
        activity = opened;
        waitUntil("the stops are loaded", () -> !opened.progressDialog.isShowing());
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(LocationBroadcastService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so the recorded intent is replayed
        // through create and startCommand, with flags 0 and startId 1.
        Robolectric.buildService(LocationBroadcastService.class, service).create().startCommand(0, 1);
        // The job is built without an intent; it gets its trip from the JobParameters extras the
        // service put into pending job 1.
        LocationBroadcastJob job = Robolectric.buildService(LocationBroadcastJob.class).create().get();
        job.onStartJob(parameters());
        return job;
    }

    /** What the system hands the job when it runs the pending job 1. */
    private JobParameters parameters() {
        // pending is null if job 1 was never scheduled, and the next line then throws.
        JobInfo pending = scheduler.getPendingJob(1);
        // Only the job id and the pending job's extras carry values; every other argument is null,
        // zero or false. This argument list has to match the JobParameters constructor in the
        // android.jar the tests build against.
        return new JobParameters(null, null, 1, pending.getExtras(), null, null, 0, false, false, false, null, null, null);
    }

    @Test
    public void eachLocationIsSavedForTheTripAndShownLive() throws Exception {
        LocationBroadcastJob job = shareLocation(null, null);
        // The job runs in the foreground, and tapping its notification opens
        // ServiceNotificationActivity. The trip id saved in preferences is what that screen reads
        // back.
        Notification ongoing = shadowOf(job).getLastForegroundNotification();
        assertEquals(ServiceNotificationActivity.class.getName(),
                shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("tripNorthPk1", preferences().getCurrentTripId());

        Location location = new Location("fused");
        location.setLatitude(12.9812);
        location.setLongitude(77.6021);
        job.onLocationChanged(location);

        // The coordinates are stored as strings, so lat is matched as text. Waiting for exactly
        // one row also catches a duplicate save.
        waitUntil("the location is stored", () -> query("GPSTrackerData", "{\"lat\":\"12.9812\"}").length() == 1);
        JSONObject stored = query("GPSTrackerData", "{\"lat\":\"12.9812\"}").getJSONObject(0);
        assertEquals("tripNorthPk1", stored.getString("tripId"));
        assertEquals("77.6021", stored.getString("long"));
        // assertSame, not assertEquals: the application keeps the very Location object the job
        // received.
        assertSame(location, ((LilTripsApplicationClass) app()).getLocation());
        waitUntil("the banner shows live tracking", () ->
                app().getString(R.string.live_tracking_in_progress).equals(activity.remarkTv.getText().toString()));
    }

    @Test
    public void aLostConnectionIsShownInTheBanner() throws Exception {
        LocationBroadcastJob job = shareLocation(null, null);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the network info for both mobile and wifi makes the device look offline before
        // the next location arrives.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        Location location = new Location("fused");
        // An empty location is enough here, since the banner reacts to the lost connection and not
        // to coordinates.
        job.onLocationChanged(location);
        waitUntil("the banner shows the lost connection", () ->
                app().getString(R.string.internet_connection_lost).equals(activity.remarkTv.getText().toString()));
    }

    @Test
    public void theJobIsRescheduledOnlyWhileTheTripRuns() throws Exception {
        // Resuming at stopNP1c with status 1 puts the trip at its last stop with the kids already
        // marked, so the next reached click finishes it.
        LocationBroadcastJob job = shareLocation("stopNP1c", "1");
        JobParameters parameters = parameters();
        scheduler.cancel(1);

        // Job 1 was cancelled just above, so any pending entry after onStopJob can only be its
        // reschedule.
        job.onStopJob(parameters);
        waitUntil("the job is scheduled again", () -> scheduler.getPendingJob(1) != null);
        // The rescheduled job carries the trip id under the extra key TripId.
        assertEquals("tripNorthPk1", scheduler.getPendingJob(1).getExtras().getString("TripId"));

        // Finishing the trip ends the loop.
        scheduler.cancel(1);
        // Reached at the last stop with the kids marked finishes the trip and closes the screen.
        activity.reachedButton.performClick();
        waitUntil("the trip is finished", activity::isFinishing);
        job.onStopJob(parameters);
        // Idling the main looper lets anything onStopJob queued run before checking that nothing
        // was scheduled.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(scheduler.getPendingJob(1));
    }
}
