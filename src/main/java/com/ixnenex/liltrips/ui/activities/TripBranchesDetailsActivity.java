package com.ixnenex.liltrips.ui.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.models.Driver;
import com.ixnenex.liltrips.models.Trip;
import com.ixnenex.liltrips.models.TripLogObject;
import com.ixnenex.liltrips.preferences.LilTripPreferences;
import com.ixnenex.liltrips.ui.fragments.PickAnotherDriverFragment;
import com.ixnenex.liltrips.ui.fragments.TripBranchesStopsListFragment;
import com.ixnenex.liltrips.ui.fragments.TripLogFragment;
import com.ixnenex.liltrips.utils.DBUtil;
import com.ixnenex.liltrips.utils.ParseUtil;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Details of one trip of a branch: a header with the trip and its driver, and below it the stops
 * list, the trip log or the driver picker. The local trip row id comes as the "objectId" extra;
 * the fragments read it through getTripId().
 */
public class TripBranchesDetailsActivity extends AppCompatActivity implements
        TripLogFragment.OnListFragmentInteractionListener, View.OnClickListener {

    @BindView(R.id.tripDeatilsContent)
    View content;
    @BindView(R.id.tripName)
    TextView tripName;
    @BindView(R.id.tripDec)
    TextView tripDec;
    @BindView(R.id.tripTime)
    TextView tripTime;
    @BindView(R.id.transportAdminLayout)
    RelativeLayout transportAdminLayout;
    @BindView(R.id.driverDetails)
    TextView driverDetails;
    @BindView(R.id.strat_trip_button)
    Button startTripButton;
    @BindView(R.id.reset_trip_button)
    Button resetTripButton;
    @BindView(R.id.status_tv)
    TextView statusTv;
    @BindView(R.id.speedTv)
    TextView speedTv;
    @BindView(R.id.engineTv)
    TextView engineTv;
    @BindView(R.id.logLayout)
    RelativeLayout logLayout;
    @BindView(R.id.map_layout)
    RelativeLayout mapLayout;
    @BindView(R.id.errorMsg_layout)
    RelativeLayout errorMsgLayout;
    @BindView(R.id.notification_layout)
    RelativeLayout notificationLayout;
    @BindView(R.id.notification_switch)
    Switch notificationSwitch;
    @BindView(R.id.check_box)
    CheckBox statusCheckBox;
    @BindView(R.id.trip_disable)
    TextView statusDisableTv;

    /**
     * The "id" column of the local Trip row, as TripsBranchListActivity passes it.
     */
    private int tripId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_branches_details_activity);
        // Must run before the header and the fragments read through DBUtil.
        DBUtil.updateDatabaseHelper(getApplicationContext());
        ButterKnife.bind(this);

        tripId = getIntent().getIntExtra("objectId", 0);

        initToolBar();
        setTripDetails();

        // The stops area shows the stops list, the log area the trip log, and the driver area
        // the picker for another driver.
        mapLayout.setOnClickListener(this);
        logLayout.setOnClickListener(this);
        transportAdminLayout.setOnClickListener(this);

        // After a recreation the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            new getStopsForTrip().execute();
        }
    }

    /**
     * Stores the stops of the trip the stops list reads (the server trip id in preferences) in
     * place of the stored ones, which BranchesFragment clears, then shows the stops list first.
     */
    public class getStopsForTrip extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String tripIdForList = new LilTripPreferences(getApplicationContext()).getTripIdForList();
                List<ParseObject> stopList = ParseUtil.getParseObjects("TransportStop", "tripId", tripIdForList);
                DBUtil.deleteAllStops();
                if (stopList != null) {
                    for (ParseObject object : stopList) {
                        DBUtil.addStop(tripIdForList, object);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Unless the log or the driver picker was opened meanwhile.
            if (getSupportFragmentManager().findFragmentById(R.id.tripDeatilsContent) == null) {
                showFragment(new TripBranchesStopsListFragment());
            }
        }
    }

    public int getTripId() {
        return tripId;
    }

    private void initToolBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
    }

    /**
     * Fills the header from the local trip row and the local row of its driver. A missing trip or
     * driver leaves the layout's text.
     */
    private void setTripDetails() {
        try {
            Trip trip = DBUtil.getTripForGivenId(tripId);
            if (trip != null) {
                tripName.setText(trip.getName().toUpperCase());
                tripDec.setText(trip.getType().toUpperCase());
                setFrequencyText(trip.getFrequency());
                setStatusText(trip.getStatus());

                Driver driver = DBUtil.getDriverForGivenDriverId(trip.getDriverId());
                if (driver != null) {
                    driverDetails.setText(driver.getName().toUpperCase());
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Frequency codes "1" to "5" as in the trips list; any other code clears the text.
     */
    private void setFrequencyText(String frequency) {
        if ("1".equalsIgnoreCase(frequency))
            tripTime.setText(R.string.weekdays);
        else if ("2".equalsIgnoreCase(frequency))
            tripTime.setText(R.string.all_week);
        else if ("3".equalsIgnoreCase(frequency))
            tripTime.setText(R.string.weekends);
        else if ("4".equalsIgnoreCase(frequency))
            tripTime.setText(R.string.weekdays_sat);
        else if ("5".equalsIgnoreCase(frequency))
            tripTime.setText(R.string.weekays_sun);
        else
            tripTime.setText("");
    }

    /**
     * Status "0" not started, "1" in progress, "2" completed, coloured as in the trips list.
     */
    private void setStatusText(String status) {
        if ("0".equalsIgnoreCase(status)) {
            statusTv.setText(R.string.not_started);
            statusTv.setTextColor(getResources().getColor(R.color.colorRed));
        } else if ("1".equalsIgnoreCase(status)) {
            statusTv.setText(R.string.in_progress);
            statusTv.setTextColor(getResources().getColor(R.color.colorGreen));
        } else if ("2".equalsIgnoreCase(status)) {
            statusTv.setText(R.string.completed);
            statusTv.setTextColor(getResources().getColor(R.color.colorGray));
        }
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.tripDeatilsContent, fragment)
                .commit();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.map_layout:
                showFragment(new TripBranchesStopsListFragment());
                break;
            case R.id.logLayout:
                showFragment(new TripLogFragment());
                break;
            case R.id.transportAdminLayout:
                showFragment(new PickAnotherDriverFragment());
                break;
        }
    }

    /**
     * A day of the trip log opens the route recorded between the start and end times its row
     * shows (the last "Start" entry and the last other entry, as LogItemRecyclerViewAdapter reads
     * them). Where the day has no such entry, 00:00:00.000 or 23:59:59.999 of that day in the
     * device's time zone stands in.
     */
    @Override
    public void onListFragmentInteraction(TripLogObject tripLogObject) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(tripLogObject.logDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date startDate = calendar.getTime();

        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        Date endDate = calendar.getTime();
        if (tripLogObject.logObjects != null) {
            for (ParseObject item : tripLogObject.logObjects) {
                if (item.getString("tripStartStop").equalsIgnoreCase("Start"))
                    startDate = item.getCreatedAt();
                else
                    endDate = item.getCreatedAt();
            }
        }

        // The server trip id, the one the trip log was read for and GPSTrackerData rows carry.
        LilTripPreferences lilTripPreferences = new LilTripPreferences(getApplicationContext());
        Intent intent = new Intent(TripBranchesDetailsActivity.this, TripAndMapDetailesActivity.class);
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        intent.putExtra("tripId", lilTripPreferences.getTripIdForList());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
