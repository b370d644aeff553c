/*
 * Runs one trip screen stop by stop. A background task first copies the trip's stops, kids and
 * parents from Parse into the local database; the screen then shows the stop to resume at and that
 * stop's kids. Each action (reached, boarded, finish) goes to a Parse cloud function, and the
 * screen moves on only once that call succeeds. The field stopIndex ties the flow together: after
 * a stop is shown it points one past that stop, and prepareFinishTripScreen pushes it past the
 * list so the next Reached tap finishes the trip. Outside trip-check mode the screen also starts
 * and binds LocationBroadcastService, and local broadcasts and GPS events drive the coloured
 * status bar through locationLogUpdate. In trip-check mode (isTripCheck) the Reached step stays
 * local, kid taps are ignored, and neither the service nor the options menu is set up.
 */
package com.ixnenex.liltrips.ui.activities;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.adapters.TripStopChildrenAdapter;
import com.ixnenex.liltrips.listeners.KidStopListener;
import com.ixnenex.liltrips.models.Kid;
import com.ixnenex.liltrips.models.Parent;
import com.ixnenex.liltrips.models.Stop;
import com.ixnenex.liltrips.models.Trip;
import com.ixnenex.liltrips.preferences.LilTripPreferences;
import com.ixnenex.liltrips.utils.DBUtil;
import com.ixnenex.liltrips.utils.DateUtil;
import com.ixnenex.liltrips.utils.LilTripsApplicationClass;
import com.ixnenex.liltrips.utils.ParseUtil;
import com.ixnenex.liltrips.utils.uiutils.LilPageLoader;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the KidStopListener of the kid grid's adapter, which routes taps to onCall and onAdd,
 * and as a GpsStatus.Listener whose events update the status bar and the trip's technical log.
 */
public class StartTripActivity extends AppCompatActivity implements KidStopListener, GpsStatus.Listener {

    /**
     * The texts written to the "log" field of a TripTechnicalLog entry by updateTechnicalLog,
     * which maps codes 1 to 6 onto these six constants in the order they are declared.
     */
    private static final String LOG_STRING_TRIP_START = "Trip Started";
    private static final String LOG_STRING_TRIP_END = "Trip Finished";
    private static final String LOG_STRING_GPS_UP = "Location Enabled";
    private static final String LOG_STRING_GPS_DOWN = "Location Disabled";
    private static final String LOG_STRING_NETWORK_UP = "Network Enabled";
    private static final String LOG_STRING_NETWORK_DOWN = "Network Disabled";
    /**
     * These views are bound by ButterKnife.bind in onCreate and stay null until that call has run.
     */
    @BindView(R.id.stopName)
    TextView stopNameTextView;
    @BindView(R.id.stopNo)
    TextView stopNoTextView;
    @BindView(R.id.stopTime)
    TextView stopTimeTextView;
    @BindView(R.id.tripType)
    TextView tripTypeTextView;
    @BindView(R.id.nextStopButton)
    Button nextStopButton;
    @BindView(R.id.markBoardedButton)
    Button markBoardedButton;
    @BindView(R.id.markBoardedButtonNextStop)
    Button markBoardedButtonNextStop;
    @BindView(R.id.progress_image)
    ImageView progressImage;
    /**
     * Shows how many kids are selected, as "N" followed by the selected string, while kids are
     * being picked.
     */
    @BindView(R.id.selecte_count)
    TextView selecte_count;
    @BindView(R.id.lastStopMsg)
    TextView lastStopMsg;
    @BindView(R.id.markAllBoardedButton)
    Button markAllBoardedButton;
    @BindView(R.id.bottomLayout)
    RelativeLayout bottomLayout;
    @BindView(R.id.status_layout)
    RelativeLayout statusLayout;
    @BindView(R.id.remarkTv)
    TextView remarkTv;
    @BindView(R.id.bottomInfoLayout_one)
    LinearLayout bottomInfoLayout_one;
    @BindView(R.id.bottomInfoLayout_two)
    RelativeLayout bottomInfoLayout_two;
    /**
     * The same button reports arrival at a stop and, once prepareFinishTripScreen relabels it,
     * finishes the trip; reachedStop tells the two uses apart by stopIndex.
     */
    @BindView(R.id.reachedButton)
    Button reachedButton;
    /**
     * Found with findViewById in initUI rather than bound, and laid out as a grid of three
     * columns.
     */
    RecyclerView recyclerView;
    /**
     * Loaded from the local database and sorted by pickup or drop time in setDataToListView; the
     * list positions are what stopIndex and the currentStopId lookups refer to.
     */
    private List<Stop> stops;
    /**
     * Filled by onClickMarkAllBoarded and read again in its server callback;
     * updateKidsInListWithClickable uses a local variable of the same name, not this field.
     */
    private List<Kid> KidListForGivenStopId;
    /**
     * Kid ids picked by tapping, created on the first tap in addOrRemoveKid and emptied after
     * markOnBoarded's server call succeeds.
     */
    private List<String> selectedKids;
    private String tripId;
    private String tripName;
    private TripStopChildrenAdapter adapter;
    /**
     * The "Trip" extra; "Pickup" or "Drop" choose the sort key, and any value other than "Pickup"
     * is shown with drop labels and the drop time. It is also sent as tripType with every cloud
     * call.
     */
    private String type;
    /**
     * Position in stops of the next stop to show. Each call to showStopDetailAndKidDetail raises
     * it by one, so with stops A, B, C, showing B leaves it at 2. prepareFinishTripScreen raises
     * it once more, for example to 4 for three stops.
     */
    private int stopIndex;
    /**
     * Id of the stop on screen. The reached, boarding and stop-log calls send it, and the boarding
     * callbacks find the following stop from it.
     */
    private String currentStopId;
    /**
     * Resume point from the intent. A status of "0" reopens that stop with its kids already
     * selectable; any other status resumes at the stop after it. A status must come with any id,
     * since it is compared without a null check.
     */
    private String lastStopId;
    private String lastStopStatus;
    /**
     * Built in callService and reused by finishTrip to stop the same service.
     */
    Intent serviceIntent;
    /**
     * Read from the "isTripCheck" extra, false when absent; when true the screen only walks
     * through stops and does not report arrivals or run location sharing.
     */
    private boolean isTripCheck = false;
    /**
     * True from onServiceConnected until a disconnect or unbind, so onDestroy unbinds only a live
     * binding.
     */
    boolean mBound = false;
    /**
     * Starts true and turns false only after function_FinishTrip succeeds. It gates job
     * rescheduling and decides whether onDestroy keeps the reschedule receiver.
     */
    boolean isTripInProgress = true;
    LocationBroadcastService mLocationService;
    LocationBroadcastJob locationBroadcastJob;
    /**
     * Both flags start true and are changed by broadcasts and GPS events; locationLogUpdate picks
     * the status colour and text from the pair.
     */
    boolean isUpdating = true;
    boolean gpsStatus = true;
    JobScheduler jobScheduler;
    /**
     * Created in onCreate before the first showProgress call, and dismissed directly once the data
     * load finishes.
     */
    LilPageLoader progressDialog;
    private LocationManager mLocationManager;
    private GpsStatus mStatus;
    /**
     * Alternates between 0 and 1 so that each green status update flips the dish image between its
     * on and off pictures.
     */
    int progressCount = 0;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to LocationBroadcastService, keep a reference to it
            LocationBroadcastService.PubnubServiceBinder binder = (LocationBroadcastService.PubnubServiceBinder) service;
            mLocationService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the flag makes onDestroy skip unbindService for a connection that is
            // already gone.
            mBound = false;
        }
    };
    /**
     * Handles "LocationUpdate" broadcasts by copying their "isUpdating" extra, which reads as
     * false when the key is absent, and redrawing the status bar.
     */
    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("", "");
            isUpdating = intent.getExtras().getBoolean("isUpdating");
            locationLogUpdate();
        }
    };

    /**
     * Handles "GpsStatus" broadcasts the same way, copying the "gpsStatus" extra before redrawing.
     */
    private BroadcastReceiver mGpsStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("", "");
            gpsStatus = intent.getExtras().getBoolean("gpsStatus");
            locationLogUpdate();
        }
    };
    /**
     * Handles "ResumeJob" broadcasts, using the trip ids carried in the broadcast rather than this
     * screen's fields. A new job is scheduled only while this screen's trip is in progress and the
     * stored trip still has status 1; finishTrip stores status 2, so a finished trip is not
     * rescheduled.
     */
    private BroadcastReceiver mJobRescheduleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tripId = intent.getExtras().getString("TripId");
            String tripName = intent.getExtras().getString("TripName");
            String tripType = intent.getExtras().getString("TripType");

            if (isTripInProgress) {
                try {
                    Trip trip = DBUtil.getTripForGivenObjectId(tripId, tripType);
                    if (trip != null && trip.getTripStatus() == 1) {
                        scheduleJob(tripId, tripName, tripType);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ButterKnife.bind must follow setContentView, because it looks the annotated views up in
        // the inflated layout.
        setContentView(R.layout.start_trip_activity);
        DBUtil.updateDatabaseHelper(getApplicationContext());
        ButterKnife.bind(this);
        initToolBar();
        initUI();
        statusLayout.setVisibility(View.GONE);
        // Trip identity, trip type and resume point come from the intent; type must be present,
        // since it is compared with equalsIgnoreCase straight away.
        tripName = getIntent().getStringExtra("name");
        tripId = getIntent().getStringExtra("objectId");
        type = getIntent().getStringExtra("Trip");
        lastStopId = getIntent().getStringExtra("LastStopID");
        lastStopStatus = getIntent().getStringExtra("CurrentStopStatus");
        isTripCheck = getIntent().getExtras().getBoolean("isTripCheck", false);
        reachedButton.setVisibility(View.GONE);
        bottomInfoLayout_one.setVisibility(View.GONE);
        bottomInfoLayout_two.setVisibility(View.GONE);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The StartTrip event is counted only for real trips, not for trip-check walkthroughs.
        if (!isTripCheck) {
            Answers.getInstance().logCustom(new CustomEvent("StartTrip"));
        }

        // For a drop trip the boarding buttons are relabelled to deboarding; a pickup trip keeps
        // the layout's texts.
        if (type.equalsIgnoreCase("Drop")) {
            markBoardedButton.setText(R.string.mark_deboarded);
            markAllBoardedButton.setText(R.string.mark_all_deboarded);
        }

        // Keeps the display awake during the trip; onBackPressed clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressDialog = new LilPageLoader(this, getString(R.string.please_wait));
        // The loader stays up until onPostExecute of the load task dismisses it, so the stop
        // controls cannot be used before stops exist.
        showProgress(true);
        // Loads the data off the main thread; stops stays null until onPostExecute calls
        // setDataToListView, which is why onNextStop checks stops for null.
        new getStopsKidsAndParents().execute();
        tripCheckSetUp();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Screens 720 pixels wide or narrower get a smaller status remark so the text fits.
        if (displayMetrics.widthPixels <= 720) {
            remarkTv.setTextSize(12);
        }

        // All three receivers are registered here; onDestroy always drops the first two, but keeps
        // the reschedule receiver while this screen's trip is still in progress.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mNetworkReceiver, new IntentFilter("LocationUpdate"));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mGpsStatusReceiver, new IntentFilter("GpsStatus"));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mJobRescheduleReceiver, new IntentFilter("ResumeJob"));
    }

    /**
     * Does nothing before the loader exists, so it can be called at any point in the lifecycle.
     */
    private void showProgress(boolean status) {
        if (progressDialog != null) {
            if (status) {
                progressDialog.show();
            } else {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * In trip-check mode hides both bottom bars and the mark-all button; later stop updates set
     * the visibility of these views again.
     */
    public void tripCheckSetUp() {
        if (isTripCheck) {
            bottomInfoLayout_two.setVisibility(View.GONE);
            bottomInfoLayout_one.setVisibility(View.GONE);
            markAllBoardedButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called from the reschedule receiver. It shows the connecting status and stores the trip ids
     * in the job extras under the same keys the receiver reads.
     */
    public void scheduleJob(String tripId, String tripName, String tripType) {
        statusLayout.setVisibility(View.VISIBLE);
        remarkTv.setText(R.string.connecting);

        ComponentName serviceName = new ComponentName(this, LocationBroadcastJob.class);
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("TripId", tripId);
        bundle.putString("TripName", tripName);
        bundle.putString("TripType", tripType);

        // The job id is fixed, so scheduling again replaces any pending job with that id. An
        // override deadline of 0 lets the job run at once, even before the network constraint is
        // met.
        JobInfo jobInfo = new JobInfo.Builder(LocationBroadcastService.JOB_ID, serviceName)
                .setExtras(bundle)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(0)
                .setOverrideDeadline(0)
                .build();

        jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        // The result is only logged; a failed schedule changes nothing on screen beyond the
        // connecting status already shown.
        if (jobScheduler.schedule(jobInfo) == JobScheduler.RESULT_SUCCESS) {
            Log.d("JOB RESPONSE", "Job scheduled successfully");
        } else {
            Log.d("JOB RESPONSE", "Job scheduling failed");
        }
    }

    /**
     * Binding with BIND_AUTO_CREATE gives the activity a reference to the service, while
     * startService keeps it running after onDestroy unbinds. It runs until finishTrip calls
     * stopService with this same intent. The extra keys match those the job and the reschedule
     * receiver use.
     */
    public void callService() {
        statusLayout.setVisibility(View.VISIBLE);
        remarkTv.setText(R.string.connecting);
        serviceIntent = new Intent(StartTripActivity.this, LocationBroadcastService.class);
        serviceIntent.putExtra("TripId", tripId);
        serviceIntent.putExtra("TripName", tripName);
        serviceIntent.putExtra("TripType", type);
        bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);
        startService(serviceIntent);
    }

    @Override
    public void onBackPressed() {
        // The base call finishes the activity; the keep-screen-on flag is then cleared so the
        // display can sleep again.
        super.onBackPressed();
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGpsStatusReceiver);
        // While the trip this screen runs goes on, its location job is still rescheduled after
        // the screen closes.
        if (isTripCheck || !isTripInProgress) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mJobRescheduleReceiver);
        }
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        super.onDestroy();
    }

    /**
     * Runs the location check on every return to the screen, so coming back from the settings
     * screen with location still off brings the dialog back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkLocationSettings();
    }

    /**
     * checkLocationPermission asks through PermissionsManager with this activity, so the answer is
     * handed back to it here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }


    /*
     *  asks the user to turn on location when it is off, or warns when there is no network
     */
    public void checkLocationSettings() {

        // If the setting cannot be read, locationMode stays 0, the value of LOCATION_MODE_OFF, so
        // the dialog then depends on the GPS provider alone.
        int locationMode = 0;
        try {
            try {
                locationMode = Settings.Secure.getInt(getApplication().getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            LocationManager service = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            // Only when GPS is disabled and the location mode is off does a non-cancelable dialog
            // appear, whose OK button opens the location settings. The network warning is checked
            // only when that dialog is not shown, so each call shows at most one dialog.
            if (service != null && !service.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(R.string.turn_on_location);
                alert.setCancelable(false);
                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent callGPSSettingIntent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(callGPSSettingIntent);
                    }
                });

                alert.show();
            } else if (!DBUtil.isNetworkAvailable(getApplicationContext())) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(R.string.internet_connection);
                alert.setCancelable(true);
                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one local Kid row for a stop from a Parse kid object; the kid starts not boarded
     * until a pickup call succeeds.
     */
    private void insertKidInDatabase(ParseObject object, String stopId) throws SQLException {
        Kid kid = new Kid();
        // A missing name is stored as an empty string so the grid never shows null.
        if (object.getString("Name") == null) {
            kid.setName("");
        } else {
            kid.setName(object.getString("Name"));
        }

        kid.setKidId(object.getObjectId());

        // Any failure while reading the photo URL, such as the object having no Photo file, stores
        // an empty URL instead.
        try {
            kid.setImageURL(object.getParseFile("Photo").getUrl());
        } catch (Exception e) {
            kid.setImageURL("");
        }
        // Gender is copied only when present and otherwise left at the Kid default.
        if (object.get("Gender") != null) {
            kid.setGender(object.getString("Gender"));
        }

        kid.setStopId(stopId);
        kid.setBoarded(false);
        DBUtil.addKid(kid);
    }

    /**
     * Pairs every kid with every parent that has the same FamilyID and stores one Parent row per
     * pair, each tagged with that kid's id. For example, two kids and one parent sharing a
     * FamilyID give two rows with the same parent id. callParent later looks parents up by kid id.
     */
    private void insertParentInDatabase(List<ParseObject> parentlist, List<ParseObject> kidlist) throws SQLException {
        for (ParseObject childObject : kidlist) {
            for (ParseObject parentObject : parentlist) {
                if (childObject.getString("FamilyID").equals(parentObject.getString("FamilyID"))) {
                    Parent parent = new Parent();
                    parent.setName(parentObject.getString("Name"));
                    parent.setNumber(parentObject.getString("PhoneNumber"));
                    parent.setParentId(parentObject.getObjectId());
                    parent.setKidId(childObject.getObjectId());
                    DBUtil.addParent(parent);

                }
            }
        }

    }

    /**
     * A null stop is skipped; otherwise the stop is stored under this screen's tripId.
     */
    private void insertStopInDatabase(ParseObject stop) throws SQLException {
        if (stop != null) {
            DBUtil.addStop(tripId, stop);
        }

    }

    private void initUI() {
        recyclerView = findViewById(R.id.recycler_view);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Tints the back arrow with the dark primary colour; if loading or tinting it fails, the
     * custom indicator is dropped. The title is blanked because the stop views show the trip
     * details.
     */
    private void initToolBar() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            try {
                Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
                upArrow.setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
            } catch (Exception e) {
                getSupportActionBar().setHomeAsUpIndicator(null);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

    }

    /**
     * Reads this trip's stops, orders them by the time that matches the trip type, and picks where
     * to resume. With no stops, nothing on screen changes.
     */
    private void setDataToListView() throws SQLException {
        stops = DBUtil.getStopForGivenTripId(tripId);
        if (stops != null && stops.size() > 0) {
            if (type.equalsIgnoreCase("Pickup")) {
                Collections.sort(stops, new Comparator<Stop>() {
                    @Override
                    public int compare(Stop lhs, Stop rhs) {
                        return lhs.getPickupTime().compareTo(rhs.getPickupTime());
                    }
                });
            } else if (type.equalsIgnoreCase("Drop")) {
                Collections.sort(stops, new Comparator<Stop>() {
                    @Override
                    public int compare(Stop lhs, Stop rhs) {
                        return lhs.getDropUpTime().compareTo(rhs.getDropUpTime());
                    }
                });
            }

            // A single-stop trip hides the selection bar and mark-all button, and its next-stop
            // button finishes the trip.
            if (stops.size() == 1) {
                bottomInfoLayout_two.setVisibility(View.GONE);
                markAllBoardedButton.setVisibility(View.GONE);
                nextStopButton.setText(R.string.finish_trip);
            }

            // With stops A, B, C and lastStopId B, status "0" gives stopIndex 1 and reopens B with
            // its kids selectable. Any other status gives 2 and shows C with its Reached button.
            // With lastStopId C and a status other than "0", stopIndex is 3 and the finish screen
            // is shown.
            if (lastStopId != null) {
                if (lastStopStatus.equalsIgnoreCase("0")) {
                    stopIndex = stops.indexOf(new Stop(lastStopId));
                } else {
                    stopIndex = stops.indexOf(new Stop(lastStopId)) + 1;
                }
            } else {
                stopIndex = 0;
                lastStopStatus = "";
            }

            if (stopIndex < stops.size()) {
                // The single stop is always opened as already reached, so its kids can be picked
                // without a Reached tap.
                if(stops.size() == 1) {
                    lastStopStatus = "0";
                }
                showStopDetailAndKidDetail(stops.get(stopIndex), lastStopStatus);
            } else {
                prepareFinishTripScreen();
            }
        }
    }

    /**
     * Fills the stop header and kid grid for one stop. A null status is treated as an empty
     * string, that is, not yet reached. Status "0" shows the kid selection bar and next-stop
     * button; anything else shows only the Reached button with the landmark, and the kids cannot
     * be tapped.
     */
    private void showStopDetailAndKidDetail(Stop stop, String stopStatus) throws SQLException {
        if (stop != null) {
            if (stopStatus == null) {
                stopStatus = "";
            }
            if (stopStatus.equalsIgnoreCase("0")) {
                reachedButton.setVisibility(View.GONE);
                stopNameTextView.setVisibility(View.GONE);
                stopTimeTextView.setTextSize(14);
                bottomInfoLayout_one.setVisibility(View.VISIBLE);
                nextStopButton.setVisibility(View.VISIBLE);
            } else {
                reachedButton.setVisibility(View.VISIBLE);
                stopNameTextView.setVisibility(View.VISIBLE);
                bottomInfoLayout_one.setVisibility(View.GONE);
                bottomInfoLayout_two.setVisibility(View.GONE);
                nextStopButton.setVisibility(View.GONE);
            }

            // In trip-check mode the selection bar stays hidden even at a reached stop.
            if (isTripCheck) {
                bottomInfoLayout_one.setVisibility(View.GONE);
            }

            currentStopId = stop.getStopId();
            // Raising stopIndex here keeps it one past the shown stop, which is what onNextStop
            // and reachedStop rely on.
            stopIndex++;
            stopNoTextView.setText(stop.getName());
            stopNameTextView.setText(stop.getLandMark());

            try {
                // Times are shown as, for example, "07:45 AM". A formatting error is only logged
                // and leaves the previous time text in place.
                if (type.equalsIgnoreCase("Pickup")) {
                    stopTimeTextView.setText(DateUtil.getTimeInGivenFormat(stop.getPickupTime(), new SimpleDateFormat("hh:mm a")));
                    tripTypeTextView.setText("PICKUP");
                    stopTimeTextView.setTextSize(30);
                } else {
                    stopTimeTextView.setText(DateUtil.getTimeInGivenFormat(stop.getDropUpTime(), new SimpleDateFormat("hh:mm a")));
                    tripTypeTextView.setText("DROP");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A single-stop trip shows the trip name in the time slot and hides the stop name.
            if (stops.size() == 1) {
                stopTimeTextView.setText(tripName);
                stopTimeTextView.setTextSize(30);
                stopNoTextView.setVisibility(View.GONE);
            }

            if (stopStatus.equalsIgnoreCase("0")) {
                updateKidsInListWithClickable(currentStopId, true);
            } else {
                updateKidsInListWithClickable(currentStopId, false);
            }
        }
    }

    /**
     * Loads the stop's kids from the database and shows them in the grid. isClickable decides
     * whether the kids can be tapped and is passed to a newly built adapter along with this
     * activity as its listener. With no kids, the grid and the mark-all button are hidden.
     */
    private void updateKidsInListWithClickable(String stopId, boolean isClickable) throws SQLException {
        boolean isSingleStop = (stops.size() == 1);
        List<Kid> KidListForGivenStopId = DBUtil.getKidForGivenStopId(stopId);
        if (KidListForGivenStopId != null && KidListForGivenStopId.size() > 0) {
            markAllBoardedButton.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the button's space in the layout for a single-stop
            // trip.
            if (stops.size() == 1) {
                markAllBoardedButton.setVisibility(View.INVISIBLE);
            }
            if (adapter != null) {
                adapter.setItems(KidListForGivenStopId);
                adapter.notifyDataSetChanged();
            } else {
                TripStopChildrenAdapter newAdapter = new TripStopChildrenAdapter(KidListForGivenStopId, getApplicationContext(), isClickable, isSingleStop);
                newAdapter.setOnItemClickListener(this);
                recyclerView.setAdapter(newAdapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.INVISIBLE);
            markAllBoardedButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the next stop as not yet reached when one is left. A single-stop trip finishes here:
     * trip-check just closes, a real trip calls finishTrip. Past the last stop of a longer trip,
     * the finish screen appears. With three stops and C shown, stopIndex is 3, so the finish
     * screen is chosen.
     */
    public void onNextStop(View view) {
        try {
            if (stops != null && stops.size() > stopIndex) {
                showStopDetailAndKidDetail(stops.get(stopIndex), null);
            } else if (stops != null && stops.size() == 1) {
                if (isTripCheck) {
                    finish();
                } else {
                    finishTrip();
                }
            } else {
                prepareFinishTripScreen();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the stop view with the closing view: the Reached button becomes End of Stop in
     * trip-check mode, or Finish Trip with a last-stop message otherwise.
     */
    private void prepareFinishTripScreen() {
        if (isTripCheck) {
            reachedButton.setText(R.string.end_of_stop);
            stopNoTextView.setVisibility(View.GONE);
            lastStopMsg.setVisibility(View.GONE);
        } else {
            reachedButton.setText(R.string.finish_trip);
            stopNoTextView.setText(R.string.last_stop);
            lastStopMsg.setText(R.string.finsh_trip_msg);
        }
        reachedButton.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        stopTimeTextView.setVisibility(View.GONE);
        tripTypeTextView.setVisibility(View.GONE);
        stopNameTextView.setVisibility(View.GONE);
        lastStopMsg.setVisibility(View.VISIBLE);
        // Pushes stopIndex past stops.size(), for example from 3 to 4 with three stops, so the
        // next Reached tap takes the finishing branch of reachedStop.
        stopIndex++;
    }

    /**
     * stopIndex is above stops.size() only after prepareFinishTripScreen, so in that case the
     * button acts as Finish. Otherwise it reports arrival, directly in trip-check mode and after
     * the permission and location checks for a real trip.
     */
    public void reachedStop(View view) throws ParseException {
        if (stopIndex > stops.size()) {
            if (isTripCheck) {
                finish();
            } else {
                finishTrip();
            }
        } else {
            if (isTripCheck) {
                reachedStopToServer();
            } else {
                checkLocationPermission();
            }
        }
    }

    /**
     * Asks for fine location through PermissionsManager. Once it is granted, the same location-off
     * test as checkLocationSettings runs, this time with a cancelable yes/no dialog, and the stop
     * is reported only when location is on. A denial leads to the settings popup.
     */
    public void checkLocationPermission() {
        try {
            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            int locationMode = 0;
                            try {
                                try {
                                    locationMode = Settings.Secure.getInt(getContentResolver(),
                                            Settings.Secure.LOCATION_MODE);
                                } catch (Settings.SettingNotFoundException e) {
                                    e.printStackTrace();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            LocationManager service = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

                            if (service != null && !service.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(StartTripActivity.this);
                                alert.setMessage(R.string.turn_on_location);
                                alert.setCancelable(true);
                                alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent callGPSSettingIntent = new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(callGPSSettingIntent);
                                    }
                                });
                                alert.show();
                            } else {
                                try {
                                    reachedStopToServer();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onDenied(String permission) {
                            showPermissionDeniedPopUp(permission);
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In trip-check mode the stop is opened locally with its kids selectable and nothing is sent.
     * For a real trip, the arrival is sent to function_ReachedStop, and the reached layout appears
     * only after that call succeeds.
     */
    private void reachedStopToServer() throws ParseException {
        if (!isTripCheck)
            showProgress(true);
        // Hiding the button at once keeps it from being pressed again while the request is
        // pending; the failure branch shows it again.
        reachedButton.setVisibility(View.GONE);
        stopTimeTextView.setTextSize(30);
        if (isTripCheck) {
            try {
                updateKidsInListWithClickable(currentStopId, true);
                bottomInfoLayout_one.setVisibility(View.GONE);
                markAllBoardedButton.setVisibility(View.INVISIBLE);
                nextStopButton.setVisibility(View.VISIBLE);
                if (stopIndex > stops.size()) {
                    prepareFinishTripScreen();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            LilTripPreferences preferences = new LilTripPreferences(getApplicationContext());
            HashMap<String, Object> params = new HashMap();
            params.put("tripId", tripId);
            params.put("stopId", currentStopId);
            params.put("tripType", type);
            params.put("staffId", preferences.getUserObjectID());
            ParseCloud.callFunctionInBackground("function_ReachedStop", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    try {
                        // On success the stop switches to the reached layout, as setDataToListView
                        // does for status "0", and the kids become selectable.
                        if (e == null && reachedButton != null) {
                            reachedButton.setVisibility(View.GONE);
                            stopTimeTextView.setTextSize(14);
                            stopNameTextView.setVisibility(View.GONE);
                            bottomInfoLayout_one.setVisibility(View.VISIBLE);
                            nextStopButton.setVisibility(View.VISIBLE);
                            updateKidsInListWithClickable(currentStopId, true);
                        } else if (e != null) {
                            // The stop was not reported, so Reached can be pressed again.
                            reachedButton.setVisibility(View.VISIBLE);
                            Toast.makeText(getApplicationContext(), R.string.please_try_after_sometime, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    showProgress(false);
                }
            });

            // The stop log is saved independently of the cloud call and does not wait for it.
            // Without a last known location from the application object, it records latitude 0 and
            // longitude 0.
            try{
                LilTripsApplicationClass application = (LilTripsApplicationClass) getApplicationContext();
                if(application != null){
                    Location location = application.getLocation();
                    double lng = 0,lat = 0;
                    if(location != null) {
                         lng = location.getLongitude();
                         lat = location.getLatitude();
                    }
                    ParseGeoPoint geoPoint = new ParseGeoPoint(lat, lng);
                    ParseObject object = new ParseObject("TransportStopLog");
                    object.put("stopId",currentStopId);
                    object.put("location",geoPoint);
                    object.saveInBackground();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks function_FinishTrip to close the trip. Only on success does it log the finish, store
     * trip status 2 locally, clear isTripInProgress so onDestroy drops the reschedule receiver,
     * stop the location service and close the screen. On failure the loader is simply hidden.
     */
    private void finishTrip() {
        showProgress(true);
        HashMap<String, Object> params = new HashMap();
        params.put("tripId", tripId);
        params.put("tripType", type);
        LilTripPreferences preferences = new LilTripPreferences(getApplicationContext());
        params.put("staffId", preferences.getUserObjectID());
        ParseCloud.callFunctionInBackground("function_FinishTrip", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e == null) {
                    try {
                        showProgress(false);
                        updateTechnicalLog(2);
                        Trip trip = DBUtil.getTripForGivenObjectId(tripId, type);
                        if (trip != null) {
                            trip.setTripStatus(2);
                            DBUtil.updateTrip(trip);
                        }
                        isTripInProgress = false;
                        stopService(serviceIntent);
                        finish();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                showProgress(false);
            }
        });

        // The FinishTrip event is logged when the request is sent, not when it succeeds.
        if (!isTripCheck) {
            Answers.getInstance().logCustom(new CustomEvent("FinishTrip"));
        }
    }

    /**
     * Sends every kid stored for the current stop, boarded or not, to function_PickupKids. After
     * success each kid is marked boarded locally and the screen moves on. With no kids stored for
     * the stop, nothing happens.
     */
    public void onClickMarkAllBoarded(View view) throws SQLException {
        KidListForGivenStopId = DBUtil.getKidForGivenStopId(currentStopId);
        if (KidListForGivenStopId != null && KidListForGivenStopId.size() > 0) {
            showProgress(true);
            HashMap<String, Object> params = new HashMap();
            LilTripPreferences preferences = new LilTripPreferences(getApplicationContext());
            params.put("tripId", tripId);
            params.put("stopId", currentStopId);
            params.put("tripType", type);
            // Builds the ids as JSON array text: kids a and b give ["a","b"]. The list is known to
            // be non-empty, so there is always a trailing comma for deleteCharAt to remove.
            StringBuilder builder = new StringBuilder("[");
            for (Kid kid : KidListForGivenStopId) {
                builder.append('"');
                builder.append(kid.getKidId());
                builder.append('"');
                builder.append(',');
            }
            builder.deleteCharAt(builder.length() - 1);
            builder.append(']');
            params.put("kidIds", builder.toString());
            ParseCloud.callFunctionInBackground("function_PickupKids", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    if (e == null) {
                        try {
                            for (Kid kid : KidListForGivenStopId) {
                                Kid updateKid = DBUtil.getKidForGivenKidId(kid.getKidId());
                                updateKid.setBoarded(true);
                                DBUtil.updateKid(updateKid);
                            }
                            KidListForGivenStopId.clear();
                            // The following stop is found from the current stop's position: with
                            // three stops and the current at 1, stop 2 is shown as not yet
                            // reached, while at position 2 the finish screen appears.
                            int currentstopIndex = stops.indexOf(new Stop(currentStopId));
                            currentstopIndex = currentstopIndex + 1;
                            if (stops.indexOf(new Stop(currentStopId)) >= stops.size() - 1) {
                                prepareFinishTripScreen();
                            } else {
                                showStopDetailAndKidDetail(stops.get(currentstopIndex), null);
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    showProgress(false);
                }
            });
        }
    }

    /**
     * Swaps the count label and mark button for the next-stop variant of the boarding button.
     */
    public void onClickMarkOnBoarded(View view) {
        selecte_count.setVisibility(View.GONE);
        markBoardedButton.setVisibility(View.GONE);
        markBoardedButtonNextStop.setVisibility(View.VISIBLE);

    }

    /**
     * Same flow as onClickMarkAllBoarded, but only the ids picked in selectedKids are sent, and
     * the list is emptied after success; with none picked it does nothing.
     */
    public void markOnBoarded(View view) throws SQLException {
        if (selectedKids != null && selectedKids.size() > 0) {
            showProgress(true);
            HashMap<String, Object> params = new HashMap();
            LilTripPreferences preferences = new LilTripPreferences(getApplicationContext());
            params.put("tripId", tripId);
            params.put("stopId", currentStopId);
            params.put("tripType", type);
            StringBuilder builder = new StringBuilder("[");
            for (String kidId : selectedKids) {
                builder.append('"');
                builder.append(kidId);
                builder.append('"');
                builder.append(',');
            }
            builder.deleteCharAt(builder.length() - 1);
            builder.append(']');
            params.put("kidIds", builder.toString());
            ParseCloud.callFunctionInBackground("function_PickupKids", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    if (e == null) {
                        try {
                            for (String kidId : selectedKids) {
                                Kid kid = DBUtil.getKidForGivenKidId(kidId);
                                kid.setBoarded(true);
                                DBUtil.updateKid(kid);
                            }
                            selectedKids.clear();
                            int currentstopIndex = stops.indexOf(new Stop(currentStopId));
                            currentstopIndex = currentstopIndex + 1;
                            if (stops.indexOf(new Stop(currentStopId)) >= stops.size() - 1) {
                                prepareFinishTripScreen();
                            } else {
                                showStopDetailAndKidDetail(stops.get(currentstopIndex), null);
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    showProgress(false);
                }
            });
        }
    }

    /**
     * In trip-check mode no menu is inflated, so the call and report actions are not offered.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (!isTripCheck) {
            getMenuInflater().inflate(R.menu.start_trip_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_call:
                break;
            case R.id.action_report:
                // Opens the problem report for this trip, passing along whether this is a
                // trip-check run.
                Intent intent = new Intent(this,ReportTripProblem.class);
                intent.putExtra("objectId",tripId);
                intent.putExtra("isTripCheck",isTripCheck);
                startActivity(intent);
            break;
            case android.R.id.home:
                // Goes through onBackPressed so the keep-screen-on flag is cleared here too.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Opens the dialer with the parent's trimmed number filled in; ACTION_DIAL places no call by
     * itself. When no parent or number is stored, nothing happens.
     */
    private void callParent(String kidId) throws SQLException {
        Parent parent = DBUtil.getParentForGivenKidId(kidId);
        if (parent != null && parent.getNumber() != null) {
            String uri = "tel:" + parent.getNumber().trim();
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(uri));
            startActivity(intent);
        }
    }

    /**
     * Explains that the permission is needed; OK opens this app's details screen in system
     * settings, where the permission can be granted.
     */
    public void showPermissionDeniedPopUp(String permission) {
        String rationale = getRationale(permission);
        StringBuilder message = new StringBuilder();
        message.append(rationale);
        message.append("\n");
        if (message.length() != 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(StartTripActivity.this);
            alert.setTitle(R.string.grant_permission);
            alert.setMessage(message.toString());
            alert.setCancelable(true);

            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    myAppSettings.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivityForResult(myAppSettings, 1);
                    dialog.dismiss();
                }

            });

            alert.show();
        }
    }

    /**
     * Returns the same request text for every permission.
     */
    private String getRationale(String permission) {
        return getString(R.string.please_provide_permission);
    }

    /**
     * Any failure while finding or dialling the parent ends in a "try later" toast.
     */
    @Override
    public void onCall(String kidId) {
        try {
            callParent(kidId);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.please_try_after_sometime, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAdd(String kidId) {
        // Kid taps only change the selection on real trips; in trip-check mode they are ignored.
        if (!isTripCheck) {
            addOrRemoveKid(kidId);
        }
    }

    /**
     * Toggles one kid id in selectedKids and updates the bottom bar. Tapping A, then B, then A
     * gives ["A"] with "1 selected", then ["A","B"] with "2 selected", then ["B"] with "1
     * selected". Once the list is empty the plain bar returns.
     */
    private void addOrRemoveKid(String kidId) {
        if (selectedKids != null) {
            if (selectedKids.contains(kidId)) {
                selectedKids.remove(kidId);
                if (selectedKids.size() > 0) {
                    bottomInfoLayout_one.setVisibility(View.GONE);
                    bottomInfoLayout_two.setVisibility(View.VISIBLE);
                    selecte_count.setVisibility(View.VISIBLE);
                    markBoardedButton.setVisibility(View.VISIBLE);
                    markBoardedButtonNextStop.setVisibility(View.GONE);
                    selecte_count.setText(selectedKids.size() + " " + getString(R.string.selected));
                } else {
                    bottomInfoLayout_one.setVisibility(View.VISIBLE);
                    bottomInfoLayout_two.setVisibility(View.GONE);
                }
            } else {
                bottomInfoLayout_one.setVisibility(View.GONE);
                bottomInfoLayout_two.setVisibility(View.VISIBLE);
                selecte_count.setVisibility(View.VISIBLE);
                markBoardedButton.setVisibility(View.VISIBLE);
                markBoardedButtonNextStop.setVisibility(View.GONE);
                selectedKids.add(kidId);
                selecte_count.setText(selectedKids.size() + " " + getString(R.string.selected));
            }

        } else {
            selectedKids = new ArrayList<>();
            bottomInfoLayout_one.setVisibility(View.GONE);
            bottomInfoLayout_two.setVisibility(View.VISIBLE);
            selecte_count.setVisibility(View.VISIBLE);
            markBoardedButton.setVisibility(View.VISIBLE);
            markBoardedButtonNextStop.setVisibility(View.GONE);
            selectedKids.add(kidId);
            selecte_count.setText(selectedKids.size() + " " + getString(R.string.selected));
        }

        // A single-stop trip always keeps the plain bar with the next-stop button, whatever the
        // selection.
        if (stops.size() == 1) {
            bottomInfoLayout_one.setVisibility(View.VISIBLE);
            bottomInfoLayout_two.setVisibility(View.GONE);
            selecte_count.setVisibility(View.GONE);
            markBoardedButton.setVisibility(View.GONE);
            markBoardedButtonNextStop.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Without fine or coarse location permission the event is ignored and the status stays as
        // it was.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mStatus = mLocationManager.getGpsStatus(mStatus);
        // Start and first fix mark GPS as up, stop marks it down; only stop and first fix also
        // write a technical log entry, with codes 4 and 3. Other event types change nothing.
        switch (event) {

            case GpsStatus.GPS_EVENT_STARTED:
                gpsStatus = true;
                locationLogUpdate();
                break;

            case GpsStatus.GPS_EVENT_STOPPED:
                updateTechnicalLog(4);
                gpsStatus = false;
                locationLogUpdate();
                break;


            case GpsStatus.GPS_EVENT_FIRST_FIX:
                updateTechnicalLog(3);
                gpsStatus = true;
                locationLogUpdate();
                break;

        }
    }


    /**
     * Green with the live-tracking text only while both flags are true. Updates off with GPS on
     * shows the connection-lost text; GPS off shows the location-lost text, whatever isUpdating
     * is. Successive green updates flip the dish image: on, off, on.
     */
    public void locationLogUpdate() {
        if (isUpdating && gpsStatus) {
            tripTypeTextView.setTextColor(getResources().getColor(R.color.colorGreen));
            statusLayout.setBackgroundColor(getResources().getColor(R.color.colorGreen));
            remarkTv.setBackgroundColor(getResources().getColor(R.color.colorGreen));
            progressImage.setVisibility(View.VISIBLE);
            remarkTv.setText(R.string.live_tracking_in_progress);
            if (progressCount == 0) {
                progressImage.setImageResource(R.drawable.satellite_dish_on);
                progressCount++;
            } else if (progressCount == 1) {
                progressImage.setImageResource(R.drawable.satellite_dish_off);
                progressCount = 0;
            }
        } else if (gpsStatus) {
            tripTypeTextView.setTextColor(getResources().getColor(R.color.colorRed));
            statusLayout.setBackgroundColor(getResources().getColor(R.color.colorRed));
            remarkTv.setBackgroundColor(getResources().getColor(R.color.colorRed));
            progressImage.setVisibility(View.GONE);
            remarkTv.setText(R.string.internet_connection_lost);
        } else {
            tripTypeTextView.setTextColor(getResources().getColor(R.color.colorRed));
            statusLayout.setBackgroundColor(getResources().getColor(R.color.colorRed));
            remarkTv.setBackgroundColor(getResources().getColor(R.color.colorRed));
            progressImage.setVisibility(View.GONE);
            remarkTv.setText(R.string.gps_loction_lost);
        }
    }

    /**
     * Writes a TripTechnicalLog row with this trip's id and the current time. Codes 1 to 6 pick
     * the log text; any other code saves the row without one. saveEventually stores the row even
     * when offline and sends it later.
     */
    public void updateTechnicalLog(int code) {
        try {
            Date currentTime = new Date();
            ParseObject tripLog = new ParseObject("TripTechnicalLog");
            tripLog.put("tripId", tripId);
            tripLog.put("time", currentTime);
            if (code == 1) {
                tripLog.put("log", LOG_STRING_TRIP_START);
            } else if (code == 2) {
                tripLog.put("log", LOG_STRING_TRIP_END);
            } else if (code == 3) {
                tripLog.put("log", LOG_STRING_GPS_UP);
            } else if (code == 4) {
                tripLog.put("log", LOG_STRING_GPS_DOWN);
            } else if (code == 5) {
                tripLog.put("log", LOG_STRING_NETWORK_UP);
            } else if (code == 6) {
                tripLog.put("log", LOG_STRING_NETWORK_DOWN);
            }
            tripLog.saveEventually();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the local copy of this trip in the background before the screen can show it.
     */
    public class getStopsKidsAndParents extends AsyncTask<ParseObject, ParseObject, Boolean> {
        @Override
        protected Boolean doInBackground(ParseObject... params) {
            try {
                // All stops, kids and parents are cleared first, so the local tables hold only the
                // trip being loaded.
                DBUtil.deleteAllStops();
                DBUtil.deleteAllKids();
                DBUtil.deleteAllParents();
                List<ParseObject> stoplist = ParseUtil.getParseObjects("TransportStop", "tripId", tripId);
                Map<String, Object> functionParams = new HashMap();
                functionParams.put("tripId", tripId);
                // The cloud function returns the trip's kids and parents in one map under the keys
                // "Kids" and "Parents".
                HashMap<String, List<ParseObject>> data = (HashMap<String, List<ParseObject>>) ParseCloud.callFunction("function_getAllTripChildrenAlongwithParents", functionParams);
                List<ParseObject> kidList = data.get("Kids");
                List<ParseObject> parentlist = data.get("Parents");

                if (stoplist != null && stoplist.size() > 0) {
                    for (ParseObject object : stoplist) {
                        // For each stop, the TripStopChildMap rows give the kid ids of that stop,
                        // and only kids from the cloud result with those ids are stored under the
                        // stop. A kid listed at two stops is stored once for each.
                        List<ParseObject> tripStopChildList = ParseUtil.getParseObjects("TripStopChildMap", "stopId", object.getObjectId());
                        List<String> kidIdForGivenStopId = new ArrayList<>();
                        insertStopInDatabase(object);

                        if (tripStopChildList != null) {
                            for (ParseObject kidObject : tripStopChildList) {
                                kidIdForGivenStopId.add(kidObject.getString("kidId"));
                            }

                            if (kidList != null) {
                                for (ParseObject kid : kidList) {
                                    if (kidIdForGivenStopId.contains(kid.getObjectId())) {
                                        insertKidInDatabase(kid, object.getObjectId());
                                    }
                                }
                            }
                        }
                    }
                }


                // Parents are stored only when both lists are non-empty.
                if (parentlist != null && parentlist.size() > 0 && kidList != null && kidList.size() > 0) {
                    insertParentInDatabase(parentlist, kidList);

                }
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressDialog.dismiss();
            // After a database or Parse error the screen closes with a message, before it shows
            // the partly stored trip or starts sharing the location.
            if (!aBoolean) {
                Toast.makeText(getApplicationContext(), R.string.please_try_after_sometime, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            try {
                // Shows the resume stop from the freshly stored data; a database error here is
                // only logged.
                setDataToListView();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Location sharing starts only after the data has loaded, and never in trip-check
            // mode.
            if (!isTripCheck) {
                callService();
            }

        }
    }

}
