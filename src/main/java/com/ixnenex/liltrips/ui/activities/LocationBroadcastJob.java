/*
 * Runs a scheduled job that shares the device's location for one trip. onStartJob reads the trip
 * ID, name and type from the job extras, shows a foreground notification and connects a Google API
 * client. Once connected, fused updates arrive about every two seconds, and each fix is saved to
 * Parse as GPSTrackerData with a speed derived from the previous fix. Upload results, connectivity
 * and GPS state go out as local broadcasts, and changes are logged to Parse as TripTechnicalLog
 * entries. On stop it disconnects and, if the stored trip has status 1, broadcasts ResumeJob.
 */
package com.ixnenex.liltrips.ui.activities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.models.Trip;
import com.ixnenex.liltrips.preferences.LilTripPreferences;
import com.ixnenex.liltrips.utils.DBUtil;
import com.ixnenex.liltrips.utils.LilTripsApplicationClass;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.sql.SQLException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationBroadcastJob extends JobService implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, LocationListener, GpsStatus.Listener {

    /**
     * Last known connectivity, used by initParseLiveQuery so that a network log is written only
     * when availability changes. Because it starts at true, the first offline fix logs a loss.
     */
    private boolean network = true;
    private String tripName, tripId, tripType;
    private LocationManager mLocationManager;
    private GpsStatus mStatus;
    private GoogleApiClient mGoogleApiClient;
    /**
     * The previous fix, kept for the speed calculation; null until the first update arrives.
     */
    private Location tempLocation;
    Notification status;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        if (jobParameters != null) {
            buildGoogleApiClient();
            // These fields are set before showNotification and location sharing start, since both
            // read them.
            tripId = jobParameters.getExtras().getString("TripId");
            tripName = jobParameters.getExtras().getString("TripName");
            tripType = jobParameters.getExtras().getString("TripType");
            showNotification(true);
            // Assigned before connecting because onConnected registers the GPS status listener on
            // it.
            mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            startSharingLocation();
        }
        // Returning true tells the system the job keeps working after this method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        stopSharingLocation();
        try {
            // The local trip record decides what happens after updates stop; an SQL failure takes
            // the same path as a trip whose status is not 1.
            final Trip trip = DBUtil.getTripForGivenObjectId(tripId, tripType);

            if (trip != null && trip.getTripStatus() == 1) {
                resumeJob();
            } else {
                showNotification(false);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            showNotification(false);
        }
        // Returning false asks the system not to reschedule the job; continuing a running trip is
        // left to whatever handles the ResumeJob broadcast.
        return false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

    }

    // Build Googleapi client object
    private synchronized void buildGoogleApiClient() {
        // Only connection callbacks are registered; connection failures have no listener here.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
    }

    // Start to get location updates
    private void startSharingLocation() {
        mGoogleApiClient.connect();
    }

    // Create location request object to specify accuracy
    private LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(2000);
        // With the fastest interval equal to the interval, fixes arrive at most every 2000 ms,
        // which is the spacing getSpeed assumes.
        mLocationRequest.setFastestInterval(2000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return mLocationRequest;
    }

    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest mLocationRequest = createLocationRequest();

        // Without either location permission, no updates are requested and the GPS listener is not
        // added, so the job runs with no fixes.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        mLocationManager.addGpsStatusListener(this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended client is reported to listeners the same way as a failed upload.
        updateNetwork(false);
    }

    @Override
    public void onLocationChanged(Location location) {
        JSONObject locationjson = new JSONObject();

        // Inside this block the fix is also handed to the application object as the latest
        // location.
        try {
            locationjson.put("lat", location.getLatitude());
            locationjson.put("lng", location.getLongitude());
            locationjson.put("alt", location.getAltitude());
            ((LilTripsApplicationClass) getApplicationContext()).setLocation(location);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Speed is computed against the previous fix before tempLocation is replaced, so the first
        // fix reports 0.
        initParseLiveQuery(location, getSpeed(location, tempLocation));
        tempLocation = location;
    }

    @Override
    public void onGpsStatusChanged(int event) {

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Passing the old status object lets the manager refill it instead of allocating a new
        // one.
        mStatus = mLocationManager.getGpsStatus(mStatus);
        // GPS start and stop are broadcast as GpsStatus, and a stop also logs code 4. The first
        // fix logs code 3 before reporting GPS as on, and satellite status events are ignored.
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                updateGpsStatus(true);
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                updateGpsStatus(false);
                updateTechnicalLog(4);
                break;

            case GpsStatus.GPS_EVENT_FIRST_FIX:
                updateTechnicalLog(3);
                updateGpsStatus(true);

                break;

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:

                break;
        }
    }

    // Calculate speed
    private int getSpeed(Location location, Location temp) {
        // Converts the straight-line distance between two fixes into km/h, assuming they are 2
        // seconds apart: 20 m gives 20 / 2 × 3.6 = 36 km/h. The result is truncated to int, and 0
        // is returned when either fix is missing.
        if (location != null && temp != null) {
            double distance = 0;
            double speed = 0;
            int s = 2; // second
            distance = location.distanceTo(temp);
            speed = distance / s * 3.6;
            return (int) speed;
        } else {
            return 0;
        }
    }

    private double distance(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        return dist * 1000;
    }

    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }

    public void stopSharingLocation() {
        stopLocationUpdates();
        mGoogleApiClient.disconnect();
    }

    // Stop updating location
    protected void stopLocationUpdates() {
        // Removal failures are only logged, so the disconnect after this call still runs.
        try{
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }catch (Exception e){
            Log.d("PUBNUB LocationUpdates", e + "");
        }
    }

    // Create foreground service notification
    private void showNotification(boolean isSharing) {
        // Each call also records this trip's ID and type as the current trip in preferences,
        // whether sharing is starting or stopping.
        try {
            LilTripPreferences pref = new LilTripPreferences(getApplicationContext());
            pref.setCurrentTripId(tripId);
            pref.setCurrentTripType(tripType);

            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.status_bar);
            remoteViews.setTextViewText(R.id.status_bar_trip_name, getString(R.string.trip_name) + " " + tripName);

            String NOTIFICATION_CHANNEL_ID = "lil_triangle_location";
            String channelName = getApplicationContext().getString(R.string.app_name);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Tapping the notification opens ServiceNotificationActivity in a fresh task, with the
            // trip ID as an extra.
            Intent notificationIntent = new Intent(this, ServiceNotificationActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            notificationIntent.putExtra("TripId", tripId);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            if (!isSharing) {
                Intent previousIntent = new Intent(this, LocationBroadcastJob.class);
                previousIntent.setAction("com.ixnenex.liltrips.ui.activities.action.stopforeground");
                PendingIntent.getService(this, 0, previousIntent, 0);
            }


            // This notification is built from the status bar layout and used as is below Android
            // O; from O it is replaced by a channel-based one with a title and text.
            status = new Notification.Builder(this).build();
            status.contentView = remoteViews;
            status.flags = Notification.FLAG_ONGOING_EVENT;
            status.icon = R.mipmap.ic_launcher;
            status.contentIntent = pendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                int importance = NotificationManager.IMPORTANCE_HIGH;

                // Calling this again with the same channel ID keeps the existing channel's
                // importance.
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
                notificationChannel.setDescription("Channel description");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setVibrationPattern(new long[]{0, 100});
                notificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(notificationChannel);

                status = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setChannelId(NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(false)
                        .setContentTitle(getString(R.string.trip_name) + " " + tripName)
                        .setContentText(getString(R.string.trip_in_progress))
                        .build();
                // Both branches use ID 101, so a later call replaces the shown notification rather
                // than adding another, and this also happens when stopping.
                startForeground(101, status);

            } else {
                startForeground(101, status);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Live location update
    private void initParseLiveQuery(Location location, int speed) {

        // The network flag makes logging fire only on changes: the first offline fix after being
        // online logs code 6, and the next online fix logs code 5. For example, fixes taken
        // online, offline, offline, online write 6 once and then 5 once.
        if (DBUtil.isNetworkAvailable(this)) {
            try {
                if (!network) {
                    updateTechnicalLog(5);
                    network = true;
                }

                ParseGeoPoint currentLocation = new ParseGeoPoint();
                currentLocation.setLongitude(location.getLongitude());
                currentLocation.setLatitude(location.getLatitude());

                // Coordinates are stored both as a geo point and as text, and the speed is stored
                // as text.
                final ParseObject gpstrackingData = new ParseObject("GPSTrackerData");
                gpstrackingData.put("currentLocation", currentLocation);
                gpstrackingData.put("lat", "" + location.getLatitude());
                gpstrackingData.put("long", "" + location.getLongitude());
                gpstrackingData.put("tripId", tripId);
                gpstrackingData.put("currentSpeed", "" + speed);
                // The save result, not the connectivity check, decides which status the listeners
                // are told.
                gpstrackingData.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            updateNetwork(true);
                        } else {
                            updateNetwork(false);
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            updateNetwork(false);
            if (network) {
                updateTechnicalLog(6);
                network = false;
            }
        }
    }

    // Update network status
    public void updateNetwork(boolean isUpdating) {
        // LocalBroadcastManager delivers only to receivers inside this app process.
        Intent intent = new Intent("LocationUpdate");
        intent.putExtra("isUpdating", isUpdating);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Update gps status
    public void updateGpsStatus(boolean isGpsEnabled) {
        Intent intent = new Intent("GpsStatus");
        intent.putExtra("gpsStatus", isGpsEnabled);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Resume job
    public void resumeJob() {
        // Carries the same three extras that onStartJob reads, so a receiver can start an
        // identical job.
        Intent intent = new Intent("ResumeJob");
        intent.putExtra("TripId", tripId);
        intent.putExtra("TripName", tripName);
        intent.putExtra("TripType", tripType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Update trip logs to server
    public void updateTechnicalLog(int code) {
        // saveEventually queues the entry while offline and sends it once the network is back.
        // Codes outside 1 to 6 save an entry with no log text.
        try {
            Date date = new Date();
            ParseObject tripLog = new ParseObject("TripTechnicalLog");
            tripLog.put("tripId", tripId);
            tripLog.put("time", date);
            if (code == 1) {
                tripLog.put("log", "Trip Started");
            } else if (code == 2) {
                tripLog.put("log", "Trip Finished");
            } else if (code == 3) {
                tripLog.put("log", "Location Enabled");
            } else if (code == 4) {
                tripLog.put("log", "Location Disabled");
            } else if (code == 5) {
                tripLog.put("log", "Network Enabled");
            } else if (code == 6) {
                tripLog.put("log", "Network Disabled");
            }
            tripLog.saveEventually();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
