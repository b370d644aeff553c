/*
 * Refreshes the staff member's trips and transport incidents from the Parse backend, then reopens
 * the trip that was in progress. onCreate reads the current trip id and type from preferences and
 * calls checkToGetDataFromServer. Its callback replaces the local trip table with rows built by
 * parseTripAndStatusAndAddInDB and addTripInDB, replaces the incident table, and calls
 * startTripService. startTripService sets isBackPressed, so returning to this screen sends the
 * user to NavDrawerActivity in a fresh task. StartTripActivity opens only when the stored trip has
 * status "1".
 */
package com.ixnenex.liltrips.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.models.TransportIncident;
import com.ixnenex.liltrips.models.Trip;
import com.ixnenex.liltrips.preferences.LilTripPreferences;
import com.ixnenex.liltrips.utils.DBUtil;
import com.ixnenex.liltrips.utils.ParseUtil;
import com.ixnenex.liltrips.utils.uiutils.LilPageLoader;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class ServiceNotificationActivity extends AppCompatActivity {
    LilPageLoader progressDialog;
    private View content;
    String tripIdFromService,tripTypeFromService ;
    /**
     * Set by startTripService once the data has loaded; onResume reads it to leave this screen.
     */
    boolean isBackPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = findViewById(R.id.content);
        DBUtil.updateDatabaseHelper(getApplicationContext());
        progressDialog = new LilPageLoader(this, getString(R.string.please_wait));
        LilTripPreferences lilTripPreferences=new LilTripPreferences(this);
         // Read once here; startTripService matches the downloaded trips against these two values.
         tripIdFromService=lilTripPreferences.getCurrentTripId();
        tripTypeFromService=lilTripPreferences.getCurrentTripType();
        checkToGetDataFromServer();

    }
    @Override
    protected void onResume() {
        super.onResume();
        if (isBackPressed) {
            Intent intent = new Intent(ServiceNotificationActivity.this, NavDrawerActivity.class);
            // Clearing the task removes this activity and everything under it, so going back from
            // NavDrawerActivity does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }


    /**
     * Runs the cloud call in the background and shows the loader until its callback ends, whether
     * it succeeds or fails.
     */
    public void checkToGetDataFromServer() {
        HashMap<String, String> params = new HashMap<>();
        LilTripPreferences lilTripPreferences = new LilTripPreferences(this);
        params.put("staffId", lilTripPreferences.getUserObjectID());
        params.put("role", lilTripPreferences.getUserRole());
        showProgress(true);
        ParseCloud.callFunctionInBackground("function_getTripsForTransportStaff", params, new FunctionCallback<List<Object>>() {
            @Override
            public void done(List<Object> result, ParseException e) {
                try {
                    if (e == null && result != null) {
                        // All trips are deleted before any are added, so each successful load
                        // replaces the table; if a later step throws, the table keeps only the
                        // rows added so far.
                        DBUtil.deleteAllTrips();

                        // Items that are not HashMaps are ignored.
                        for (Object o : result) {
                            if (o instanceof HashMap) {
                                HashMap<String, Object> tripHashMap = (((HashMap<String, Object>) o));
                                ParseObject parseObject = null;
                                HashMap<String, String> tripMap = null;
                                // An entry missing "Trip" or "TripStatus" is skipped without a row.
                                if (tripHashMap.get("Trip") != null && tripHashMap.get("Trip") instanceof ParseObject) {
                                    parseObject = (ParseObject) tripHashMap.get("Trip");
                                }
                                if (tripHashMap.get("TripStatus") != null && tripHashMap.get("TripStatus") instanceof HashMap) {
                                    tripMap = (HashMap<String, String>) tripHashMap.get("TripStatus");
                                }
                                if (parseObject != null && tripMap != null) {
                                    parseTripAndStatusAndAddInDB(parseObject, tripMap);
                                }
                            }
                        }
                        // Incidents are fetched after the trips and stored for ReportTripProblem's
                        // list of options.
                        List<ParseObject> tripIncidents = ParseUtil.getAllParseObjectsForGivenTable("TransportIncident");
                        addTripIncidentInDB(tripIncidents);
                        startTripService();
                    }
                    showProgress(false);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    showProgress(false);
                    Toast.makeText(getApplicationContext(), R.string.please_try_after_sometime, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    public  void startTripService() throws SQLException {
        // Set before the lookup so that, even when no trip opens, the next onResume moves on to
        // NavDrawerActivity.
        isBackPressed = true;
        Trip tripCheckForService = null;
        List<Trip> trips = DBUtil.getAllTrips();
        for(Trip trip:trips){
            // If several rows match, the last one wins; tripId and type together pick one row,
            // because one trip can be stored once as Pickup and once as Drop.
            if(trip.getTripId().equals(tripIdFromService) && trip.getType().equalsIgnoreCase(tripTypeFromService)){
                tripCheckForService  = trip;
            }
        }

        // Only a matched trip whose stored status is "1" reopens StartTripActivity; otherwise
        // nothing starts here.
        if (tripCheckForService != null && tripCheckForService.getStatus().equalsIgnoreCase("1")) {
            openTripPage(tripCheckForService);
        }
    }
    private void openTripPage(Trip trip) {
        // Passes the trip id, its Pickup or Drop type, its name, and the last stop id and status
        // as extras.
        Intent intent = new Intent(this, StartTripActivity.class);
        intent.putExtra("objectId", trip.getTripId());
        intent.putExtra("Trip", trip.getType());
        intent.putExtra("name", trip.getName());
        intent.putExtra("LastStopID", trip.getLastStopId());
        intent.putExtra("CurrentStopStatus", trip.getLastStopStatus());
        startActivity(intent);
    }
    private void showProgress(boolean show) {
        if (progressDialog != null) {
            if (show) {
                progressDialog.show();
            } else {
                progressDialog.dismiss();
            }
        }
    }
    /**
     * Adds zero, one or two rows for one trip. For role "5" it compares the user id with
     * pickupDriverId and dropDriverId, and for role "6" with pickupHelperId and dropHelperId; each
     * match adds a Pickup or Drop row with that side's status.
     */
    private void parseTripAndStatusAndAddInDB(ParseObject trip, HashMap<String, String> tripStatus) throws SQLException {
        LilTripPreferences lilTripPreferences = new LilTripPreferences(this);
        String currentUser = lilTripPreferences.getUserObjectID();
        String role = lilTripPreferences.getUserRole();
        String pickupStatus = tripStatus.get("PickupStatus");
        String dropStatus = tripStatus.get("DropStatus");
        // The Pickup row and the Drop row share the same current stop id and status.
        String currentStopId = tripStatus.get("CurrentStop");
        String currentStopStatus = tripStatus.get("CurrentStopStatus");
        if (role != null && role.equalsIgnoreCase("5")) {
            // Because equalsIgnoreCase is called on the user id, a null id field on the trip never
            // matches.
            if (currentUser != null && currentUser.equalsIgnoreCase(trip.getString("pickupDriverId"))) {
                addTripInDB(trip, "Pickup", pickupStatus, currentStopId, currentStopStatus);
            }
            if (currentUser != null && currentUser.equalsIgnoreCase(trip.getString("dropDriverId"))) {
                addTripInDB(trip, "Drop", dropStatus, currentStopId, currentStopStatus);
            }
        }
        if (role != null && role.equalsIgnoreCase("6")) {
            if (currentUser != null && currentUser.equalsIgnoreCase(trip.getString("pickupHelperId"))) {
                addTripInDB(trip, "Pickup", pickupStatus, currentStopId, currentStopStatus);

            }
            if (currentUser != null && currentUser.equalsIgnoreCase(trip.getString("dropHelperId"))) {
                addTripInDB(trip, "Drop", dropStatus, currentStopId, currentStopStatus);

            }
        }
    }

    /**
     * Optional fields are copied only when present on the ParseObject, and a missing isDisabled is
     * stored as false.
     */
    private void addTripInDB(ParseObject trip, String type, String status, String lastStopID, String lastStopStatus) throws SQLException {
        Trip tripObj = new Trip();
        tripObj.setName(trip.getString("name"));
        tripObj.setFrequency(trip.getString("frequency"));
        tripObj.setType(type);
        tripObj.setStatus(status);
        tripObj.setTripId(trip.getObjectId());
        if (trip.getString("deviceId") != null) {
            tripObj.setDeviceId(trip.getString("deviceId"));
        }
        if (trip.get("isDeviceBased") != null) {
            tripObj.setIsDeviceBased(trip.getBoolean("isDeviceBased"));
        }
        if (trip.get("tripType") != null) {
            tripObj.setTripTypeNum(trip.getInt("tripType"));
        }
        if (trip.get("tripStatus") != null) {
            tripObj.setTripStatus(trip.getInt("tripStatus"));
        }
        if (trip.get("isDisabled") != null) {
            tripObj.setIsDisabled(trip.getBoolean("isDisabled"));
        } else {
            tripObj.setIsDisabled(false);
        }
        tripObj.setLastStopId(lastStopID);
        tripObj.setLastStopStatus(lastStopStatus);
        DBUtil.addTrip(tripObj);
    }
    private void addTripIncidentInDB(List<ParseObject> tripIncidents) throws SQLException {
        // A null list leaves the stored incidents untouched, while an empty list clears them.
        if (tripIncidents != null) {
            DBUtil.deleteAllTransportIncidents();
            for (ParseObject parseObject : tripIncidents) {

                TransportIncident transportIncident = new TransportIncident();
                transportIncident.setIncidentId(parseObject.getObjectId());
                transportIncident.setIncident(parseObject.getString("incident"));
                // A missing order gives 0 from getInt.
                transportIncident.setOrder(parseObject.getInt("order"));
                DBUtil.addTransportIncident(transportIncident);
            }
        }
    }


}
