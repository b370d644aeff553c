package com.ixnenex.liltrips.ui.activities;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.util.Log;

/**
 * Started and bound by StartTripActivity for a running trip. Each start schedules
 * LocationBroadcastJob, which shares the location, with the trip id, name and type from the
 * intent; stopping the service cancels that job.
 */
public class LocationBroadcastService extends Service {

    /**
     * The job id StartTripActivity also schedules with, so either one replaces the pending job.
     */
    static final int JOB_ID = 1;

    private final IBinder mBinder = new PubnubServiceBinder();

    /**
     * Binder handed to the activity's ServiceConnection.
     */
    public class PubnubServiceBinder extends Binder {
        public LocationBroadcastService getService() {
            return LocationBroadcastService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String tripId = intent.getStringExtra("TripId");
        String tripName = intent.getStringExtra("TripName");
        String tripType = intent.getStringExtra("TripType");
        scheduleJob(tripId, tripName, tripType);
        // Not restarted after the process is killed: the activity starts it again for the trip.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(JOB_ID);
        Log.d("JOB RESPONSE", "Job cancelled");
        super.onDestroy();
    }

    /**
     * The extras keys are the ones LocationBroadcastJob reads.
     */
    private void scheduleJob(String tripId, String tripName, String tripType) {
        ComponentName serviceName = new ComponentName(this, LocationBroadcastJob.class);
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("TripId", tripId);
        bundle.putString("TripName", tripName);
        bundle.putString("TripType", tripType);

        JobInfo jobInfo = new JobInfo.Builder(JOB_ID, serviceName)
                .setExtras(bundle)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(0)
                .setOverrideDeadline(0)
                .build();

        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler.schedule(jobInfo) == JobScheduler.RESULT_SUCCESS) {
            Log.d("JOB RESPONSE", "Job scheduled successfully");
        } else {
            Log.d("JOB RESPONSE", "Job scheduling failed");
        }
    }
}
