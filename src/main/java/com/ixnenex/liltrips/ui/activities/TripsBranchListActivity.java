/*
 * Shows the trips of one branch, whose id arrives as the "objectId" intent extra, and keeps a
 * local database copy of them in step with a Parse Cloud function. onCreate draws whatever is
 * already stored. getDataForCenterHead then asks the server for every branch's trips, upserts each
 * pickup and drop leg through DBUtil and redraws the list from the database. Pull-to-refresh,
 * resuming the screen and re-enabling a trip all lead back into that fetch. Tapping a row opens
 * the trip's details, and row buttons show the device dialog or a prompt to re-enable the trip.
 */
package com.ixnenex.liltrips.ui.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.adapters.TripsListAdapter;
import com.ixnenex.liltrips.models.School;
import com.ixnenex.liltrips.models.Trip;
import com.ixnenex.liltrips.preferences.LilTripPreferences;
import com.ixnenex.liltrips.utils.DBUtil;
import com.ixnenex.liltrips.utils.DateUtil;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TripsBranchListActivity extends AppCompatActivity implements TripsListAdapter.OnItemClickListener  {

    RecyclerView recyclerView;
    TextView errorTextView;
    /**
     * Branch id read from the intent; it filters which stored trips are listed and picks the
     * School whose name becomes the toolbar title.
     */
    private String schoolId;
    /**
     * Set true in onCreate and cleared by setDataToListView, which onCreate calls before it
     * returns, so by the first onResume the flag is already false.
     */
    boolean ActivityCreated;
    /**
     * This screen's pull-to-refresh layout, which the server callback stops.
     */
    private SwipeRefreshLayout RefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trips_branches_activity);
        // Prepares the database helper before initToolBar and setDataToListView read School and
        // Trip rows below.
        DBUtil.updateDatabaseHelper(getApplicationContext());

        // Must be read before initToolBar, which looks up the branch name with this id.
        schoolId = getIntent().getStringExtra("objectId");

        recyclerView = findViewById(R.id.recycler_view);
        errorTextView = findViewById(R.id.error_empty);
        initToolBar();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        ActivityCreated = true;
        RefreshLayout = findViewById(R.id.BranchRefreshLayout);
        RefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The fetch runs asynchronously, so the spinner is stopped on the next line right
                // away rather than when the server answers.
                getDataForCenterHead();
                RefreshLayout.setRefreshing(false);
            }
        });
        // Draws the cached trips at once, with no network wait; fresh data follows from the fetch
        // started in onResume.
        setDataToListView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because the flag is already cleared, this fetch runs on the first resume after creation
        // as well as on each later one.
        if (!ActivityCreated) {
            getDataForCenterHead();
        }
    }

    /**
     * Fetches trips for all branches from the cloud function, writes every pickup and drop leg
     * into the local database, then rebuilds the list from the database rather than from the
     * response. A server error or null result shows a retry toast and leaves the stored data
     * unchanged.
     */
    public void getDataForCenterHead() {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            final LilTripPreferences liltripsPreferences = new LilTripPreferences(this);
            // A stored role of "7" sends the transport staff id together with the institute id;
            // any other role sends the user id as teacherId.
            if (liltripsPreferences.getUserRole().equals("7")) {
                params.put("transportStaffId", liltripsPreferences.getUserObjectID());
                params.put("instituteId", liltripsPreferences.getUserInstId());
            } else {
                params.put("teacherId", liltripsPreferences.getUserObjectID());
            }

            ParseCloud.callFunctionInBackground("function_getTripsForCentreHeadForAllBranches", params, new FunctionCallback<List<Object>>() {

                @Override
                public void done(List<Object> list, ParseException e) {
                    // Both a missing error and a non-null list are required; an empty list still
                    // redraws from the database.
                    if (e == null && list != null) {
                        try {
                            if (RefreshLayout != null) {
                                RefreshLayout.setRefreshing(false);
                            }
                            // Expected response shape: each element is a map whose "Trips" entry
                            // is a list of maps, each holding a ParseObject under "Trip" and a
                            // status map under "TripStatus". Elements of any other type are
                            // skipped.
                            for (Object object : list) {
                                if (object instanceof HashMap) {
                                    List<HashMap> listOfTripsStatus = (List<HashMap>) ((HashMap) object).get("Trips");
                                    if (listOfTripsStatus != null && listOfTripsStatus.size() > 0) {
                                        for (HashMap hashMap : listOfTripsStatus) {
                                            Object tripObject = hashMap.get("Trip");
                                            if (tripObject != null && tripObject instanceof ParseObject) {
                                                ParseObject trip = (ParseObject) tripObject;
                                                Object tripStatusObj = hashMap.get("TripStatus");
                                                // A trip without a status map is not stored at all,
                                                // not even its name.
                                                if (tripStatusObj != null && tripStatusObj instanceof HashMap) {
                                                    parseTripAndStatusAndAddInDB(trip, (HashMap<String, String>) tripStatusObj);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (SQLException sqlException) {
                        }
                        // Runs even if a database write failed part way, so any rows already saved
                        // are shown.
                        setDataToListView();
                    } else {
                        // getApplicationContext is used because this callback may arrive after the
                        // activity has gone.
                        Toast.makeText(getApplicationContext(), R.string.please_try_after_sometime, Toast.LENGTH_LONG).show();
                    }
                    if (RefreshLayout != null) {
                        RefreshLayout.setRefreshing(false);
                    }
                }
            });
        } catch (Exception ex) {
            // Reached if building the request throws, for example when a preference value is null,
            // so the spinner does not keep spinning.
            if (RefreshLayout != null) {
                RefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * One server trip can produce two local rows: a "Pickup" row when pickupDriverId is non-empty
     * and a "Drop" row when dropDriverId is non-empty. Both rows get the same current stop and
     * stop status, but each gets its own leg status.
     */
    private void parseTripAndStatusAndAddInDB(ParseObject trip, HashMap<String, String> tripStatus) throws SQLException {
        String tripDropStatus = tripStatus.get("DropStatus");
        String tripPickupStatus = tripStatus.get("PickupStatus");
        String currentStop = tripStatus.get("CurrentStop");
        String currentStopStatus = tripStatus.get("CurrentStopStatus");
        if (trip.getString("pickupDriverId") != null && trip.getString("pickupDriverId").length() > 0) {
            updateTripInDB(trip, "Pickup", trip.getString("pickupDriverId"), tripPickupStatus, currentStop, currentStopStatus, "Pickup");
        }
        if (trip.getString("dropDriverId") != null && trip.getString("dropDriverId").length() > 0) {
            updateTripInDB(trip, "Drop", trip.getString("dropDriverId"), tripDropStatus, currentStop, currentStopStatus, "Drop");
        }
    }

    /**
     * Upserts one leg. The row is looked up by server object id plus leg type, so a trip with both
     * legs keeps two separate rows and a second run updates them rather than duplicating them.
     */
    private void updateTripInDB(ParseObject parseObject, String type, String driverId, String status, String lastStopId, String lastStopStatus, String typeToSearch) throws SQLException {
        Trip existingTrip = DBUtil.getTripForGivenObjectId(parseObject.getObjectId(), typeToSearch);
        if (existingTrip != null) {
            existingTrip.setName(parseObject.getString("name"));
            existingTrip.setFrequency(parseObject.getString("frequency"));
            existingTrip.setType(type);
            existingTrip.setStatus(status);
            existingTrip.setDriverId(driverId);
            existingTrip.setTripId(parseObject.getObjectId());
            // On an existing row, optional fields missing from the server object keep their stored
            // values; only isDisabled falls back to false below.
            if (parseObject.getString("deviceId") != null) {
                existingTrip.setDeviceId(parseObject.getString("deviceId"));
            }
            if (parseObject.get("isDeviceBased") != null) {
                existingTrip.setIsDeviceBased(parseObject.getBoolean("isDeviceBased"));
            }
            if (parseObject.get("tripType") != null) {
                existingTrip.setTripTypeNum(parseObject.getInt("tripType"));
            }
            if (parseObject.get("tripStatus") != null) {
                existingTrip.setTripStatus(parseObject.getInt("tripStatus"));
            }
            // A missing isDisabled counts as enabled, so a trip whose flag was cleared on the
            // server becomes visible again here.
            if (parseObject.get("isDisabled") != null) {
                existingTrip.setIsDisabled(parseObject.getBoolean("isDisabled"));
            } else {
                existingTrip.setIsDisabled(false);
            }

            existingTrip.setLastStopId(lastStopId);
            // The server's schoolId becomes the branch id that setDataToListView filters on, which
            // is how each row is linked to its branch screen.
            existingTrip.setBranchId(parseObject.getString("schoolId"));
            existingTrip.setLastStopStatus(lastStopStatus);
            DBUtil.updateTrip(existingTrip);
        } else {
            final Trip newTrip = new Trip();
            newTrip.setName(parseObject.getString("name"));
            newTrip.setFrequency(parseObject.getString("frequency"));
            newTrip.setType(type);
            newTrip.setStatus(status);
            newTrip.setDriverId(driverId);
            newTrip.setTripId(parseObject.getObjectId());
            // A new row whose server object lacks these optional fields keeps whatever defaults
            // Trip gives them.
            if (parseObject.getString("deviceId") != null) {
                newTrip.setDeviceId(parseObject.getString("deviceId"));
            }
            if (parseObject.get("isDeviceBased") != null) {
                newTrip.setIsDeviceBased(parseObject.getBoolean("isDeviceBased"));
            }
            if (parseObject.get("tripType") != null) {
                newTrip.setTripTypeNum(parseObject.getInt("tripType"));
            }
            if (parseObject.get("tripStatus") != null) {
                newTrip.setTripStatus(parseObject.getInt("tripStatus"));
            }
            if (parseObject.get("isDisabled") != null) {
                newTrip.setIsDisabled(parseObject.getBoolean("isDisabled"));
            } else {
                newTrip.setIsDisabled(false);
            }

            newTrip.setLastStopId(lastStopId);
            newTrip.setBranchId(parseObject.getString("schoolId"));
            newTrip.setLastStopStatus(lastStopStatus);
            DBUtil.createTrip(newTrip);
        }
    }

    public void onClickDevice(View view) {
        // The clicked view's tag must hold the row's Trip; any other tag type throws
        // ClassCastException.
        Trip trip = (Trip) view.getTag();
        showDeviceInfoDialog(trip);
    }

    public void onClickChangeTrip(View view) {
        Trip trip = (Trip) view.getTag();
        confirmEnableTrip(getString(R.string.enable_trip), trip.getTripId());
    }

    /**
     * Asks for confirmation first; only the positive button sends the change, and cancelling or
     * the negative button just closes the dialog.
     */
    public void confirmEnableTrip(String message, final String tripObjectId) {
        new AlertDialog.Builder(TripsBranchListActivity.this)
                .setTitle(R.string.alert)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeTripState(tripObjectId);
                    }
                })
                .show();
    }

    public void changeTripState(String tripObjectId) {
        try {
            // Points at the existing Trip by object id without fetching it and sets isDisabled to
            // false, so saving updates that server row instead of creating a new one.
            final ParseObject parseObject = new ParseObject("Trip");
            parseObject.put("isDisabled", false);
            parseObject.setObjectId(tripObjectId);
            parseObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // On success the trips are fetched again, so the re-enabled flag reaches the
                    // local rows and the list; a failed save is silent.
                    if (e == null) {
                        getDataForCenterHead();
                    }
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Sets up the toolbar only if the layout has one: it adds a tinted back arrow, uses the branch
     * name in upper case as the title (or "TRIPS" when it is unknown) and sets a subtitle with
     * today's date.
     */
    private void initToolBar() {
        Toolbar mToolBar = findViewById(R.id.toolbar);
        if (mToolBar != null) {
            setSupportActionBar(mToolBar);
            try {
                // Tints the shared back arrow drawable; if that throws, the home indicator is
                // cleared instead of being left untinted.
                getResources().getDrawable(R.drawable.abc_ic_ab_back_material)
                        .setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_ATOP);
            } catch (Exception e) {
                getSupportActionBar().setHomeAsUpIndicator(null);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            try {
                School school = DBUtil.getSchoolForGivenSchoolId(schoolId);
                if (school != null && school.getName() != null) {
                    getSupportActionBar().setTitle(school.getName().toUpperCase());
                } else {
                    getSupportActionBar().setTitle("TRIPS");
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // The subtitle reads "Today, " followed by the day, the short month name and the
            // four-digit year.
            String subTitle = "Today, " + DateUtil.getTimeInGivenFormat(new Date(), new SimpleDateFormat("dd MMM yyyy"));
            getSupportActionBar().setSubtitle(subTitle);
            getSupportActionBar().setCustomView(R.layout.pick_driver_item);
        }
    }

    private void onClickOnCalender() {

    }

    /**
     * Rebuilds the adapter from the database: the branch's trips are sorted by name ignoring case,
     * then every Pickup leg is listed before every Drop leg. Legs of any other type are left out.
     * For example Zeta (Pickup), alpha (Drop) and Beta (Pickup) are sorted to alpha, Beta, Zeta
     * and then listed as Beta, Zeta, alpha.
     */
    private void setDataToListView() {
        ActivityCreated = false;
        List<Trip> list = new ArrayList<>();
        try {
            List<Trip> branchTrips = DBUtil.getTripForGivenBranchId(schoolId);
            if (branchTrips != null) {
                //Sort the list of trips by name
                int n = branchTrips.size();
                Trip temp = null;
                // Bubble sort: n - 1 passes, each swapping adjacent rows that are out of order, so
                // each pass moves the largest remaining name to the end.
                for (int i = 0; i < n - 1; i++) {
                    for (int j = 0; j < n - 1; j++) {
                        if (branchTrips.get(j + 1) != null) {
                            if (branchTrips.get(j).getName().compareToIgnoreCase(branchTrips.get(j + 1).getName()) > 0) {
                                temp = branchTrips.get(j);
                                branchTrips.set(j, branchTrips.get(j + 1));
                                branchTrips.set(j + 1, temp);
                            }
                        }
                    }
                }
                //First Add Pickup then add Drop
                for (Trip pickUpTrip : branchTrips) {
                    if (pickUpTrip.getType().equalsIgnoreCase("Pickup")) {
                        list.add(pickUpTrip);
                    }
                }
                for (Trip dropTrip : branchTrips) {
                    if (dropTrip.getType().equalsIgnoreCase("Drop")) {
                        list.add(dropTrip);
                    }
                }
            }
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        }
        // If nothing matches, the previous adapter stays in place, so an empty result does not
        // clear rows already on screen.
        if (list.size() > 0) {
            TripsListAdapter adapter = new TripsListAdapter(list, getApplicationContext());
            adapter.setOnItemClickListener(this);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.trip_branch_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow acts like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_calender:
                onClickOnCalender();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds a title-less custom dialog showing the trip name and device id; its button only
     * closes it.
     */
    private void showDeviceInfoDialog(Trip trip) {
        final Dialog dialog = new Dialog(TripsBranchListActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.device_info_dialog);
        try {
            // A transparent window background lets the dialog layout's own shape show instead of
            // the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new
                    ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Button button = dialog.findViewById(R.id.button);
        TextView name = dialog.findViewById(R.id.name);
        TextView subtitle = dialog.findViewById(R.id.subtitle);
        name.setText(getResources().getString(R.string.trip_name) + " " + trip.getName());
        subtitle.setText("Device Id: " + trip.getDeviceId());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onItemClick(View v, Trip trip) {
        LilTripPreferences liltripsPreferences = new LilTripPreferences(TripsBranchListActivity.this);
        Intent intent = new Intent(TripsBranchListActivity.this, TripBranchesDetailsActivity.class);
        // The intent passes the local row id, while the server trip id goes into preferences
        // before the next screen starts.
        intent.putExtra("objectId", trip.getId());
        liltripsPreferences.setTripIdForList(trip.getTripId());
        startActivity(intent);
    }
}
