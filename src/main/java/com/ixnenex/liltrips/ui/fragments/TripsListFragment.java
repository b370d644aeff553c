/*
 * Lists the trips assigned to the staff member stored in LilTripPreferences and lets that person
 * start or open one. onResume checks the network and calls checkToGetDataFromServer. Its
 * cloud-function callback clears the local trip table, refills it through
 * parseTripAndStatusAndAddInDB and addTripInDB, stores transport incidents, and then has
 * setDataToListView read the table back. That method pins the first in-progress trip in its own
 * layout and hands the rest to TripsListAdapter. Row taps come back to onItemClick, which asks for
 * fine-location permission and then, going by the trip's state and statusCount, starts the trip,
 * opens StartTripActivity or warns. After each successful load an UpdateCheck task may show a
 * forced-update dialog.
 */
package com.ixnenex.liltrips.ui.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.adapters.TripsListAdapter;
import com.ixnenex.liltrips.models.TransportIncident;
import com.ixnenex.liltrips.models.Trip;
import com.ixnenex.liltrips.preferences.LilTripPreferences;
import com.ixnenex.liltrips.ui.activities.StartTripActivity;
import com.ixnenex.liltrips.ui.activities.TripsHelpActivity;
import com.ixnenex.liltrips.utils.DBUtil;
import com.ixnenex.liltrips.utils.ParseUtil;
import com.ixnenex.liltrips.utils.uiutils.LilPageLoader;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The fragment is also the adapter's click listener: setDataToListView registers it on every new
 * adapter, so row taps arrive in onItemClick.
 */
public class TripsListFragment extends Fragment implements TripsListAdapter.OnItemClickListener{

    /**
     * Trip type labels. addTripInDB writes them into each stored Trip, setDataToListView matches
     * them case-insensitively when it groups rows, and startTrip sends them as tripType to
     * function_startTrip.
     */
    private static final String STRING_PICKUP = "Pickup";
    private static final String STRING_DROP = "Drop";

    RecyclerView recyclerView;
    RelativeLayout errorLayout;
    TextView errorTextView;
    TextView subTitle;
    RelativeLayout loadingLayout;
    /**
     * Counts the rows with status "1" that addTripInDB writes during one load. onItemClick refuses
     * to start a status-"0" trip while it is non-zero. onResume and each successful server answer
     * reset it to 0.
     */
    int statusCount = 0;
    Button retryButton,helpButton;
    LilPageLoader progressDialog;
    RelativeLayout progressTripLayout;
    TextView progressTripName, progressTripDec, progressTripStatusDetails,progressTripFrequency;
    ImageView progressTripInfo;
    LilTripPreferences pref;
    View divLine;
    /**
     * This fragment's pull-to-refresh layout, which the server callback stops.
     */
    private SwipeRefreshLayout RefreshLayout;
    ImageView infoImage;
    TextView errorTitle;
    /**
     * True until the first checkToGetDataFromServer call. While it is true, onResume shows the
     * hourglass loading placeholder rather than the list.
     */
    boolean isFirst = true;

    /**
     * Only finds views and wires listeners here. The layout manager is set in onActivityCreated,
     * and loading starts in onResume.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.trips_list_fragment, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        errorTextView = rootView.findViewById(R.id.error_empty);
        errorLayout = rootView.findViewById(R.id.network_error);
        loadingLayout = rootView.findViewById(R.id.loading_layout);
        retryButton = rootView.findViewById(R.id.retry_button);
        helpButton = rootView.findViewById(R.id.help_button);
        progressTripLayout = rootView.findViewById(R.id.progress_trip_layout);
        divLine = rootView.findViewById(R.id.div_line);
        infoImage = rootView.findViewById(R.id.info_image);
        errorTitle = rootView.findViewById(R.id.error_title);
        subTitle = rootView.findViewById(R.id.sub_title);
        progressTripName = rootView.findViewById(R.id.tripName);
        progressTripDec = rootView.findViewById(R.id.tripDec);
        progressTripStatusDetails = rootView.findViewById(R.id.tripCancelDetails);
        progressTripFrequency = rootView.findViewById(R.id.tripTimeDate);
        progressTripInfo = rootView.findViewById(R.id.trip_info_image);

        pref = new LilTripPreferences(getContext());
        RefreshLayout=rootView.findViewById(R.id.RefreshLayout);

        // Pull to refresh skips onResume's network test and goes straight to the server call. The
        // callback stops the refresh animation on every outcome.
        RefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                checkToGetDataFromServer();
            }
        });
        // Retry runs onResume again, which repeats the network test and, when online, the load.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onResume();
            }
        });
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHelpPage();
            }
        });
        // The tag is the Trip that setupProgressTrip pinned. Opening it with isTripCheck false
        // still requires location to be on.
        progressTripLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Trip trip=(Trip) view.getTag();
                openTripPage(trip,false);
            }
        });

        return rootView;
    }
    /**
     * The layout manager is set once here. setDataToListView installs a new adapter on each load.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL); // set Horizontal or Vertical orientation
        recyclerView.setLayoutManager(mLayoutManager);

    }
    /**
     * Runs on every resume, so coming back from StartTripActivity or a settings screen reloads the
     * trips. When offline, the list, the pinned trip and the placeholder are all hidden and only
     * the network error layout shows, even if trips are stored locally.
     */
    @Override
    public void onResume() {
        super.onResume();
        statusCount = 0;
        if (DBUtil.isNetworkAvailable(getContext())) {
            if (isFirst) {
                Picasso.with(getContext()).load(R.drawable.hourglass).into(infoImage);
                errorTitle.setText(R.string.loading);
                subTitle.setText(R.string.please_wait);
                loadingLayout.setVisibility(View.VISIBLE);
            } else {
                // On later resumes the previous list stays visible while the new request runs.
                recyclerView.setVisibility(View.VISIBLE);
            }
            errorLayout.setVisibility(View.GONE);
            checkToGetDataFromServer();

        } else {
            recyclerView.setVisibility(View.GONE);
            progressTripLayout.setVisibility(View.GONE);
            divLine.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Does nothing while progressDialog is null, so callers can call it without checking.
     */
    private void showProgress(boolean show) {

        if(progressDialog != null) {
            if (show)
                progressDialog.show();
            else
                progressDialog.dismiss();
        }
    }


    /*After sucess add data into the db*/

    public void checkToGetDataFromServer() {
        // Sends the stored staff id and role to function_getTripsForTransportStaff. isFirst is
        // cleared before the request, so later resumes skip the loading placeholder even if this
        // request fails.
        isFirst = false;
        HashMap<String, Object> params = new HashMap<>();
        params.put("staffId", pref.getUserObjectID());
        params.put("role", pref.getUserRole());

        showProgress(true);
            // Each answer entry should be a map holding a "Trip" ParseObject and a "TripStatus"
            // string map. On an error or a null list nothing is stored or redrawn and only the
            // spinners stop. On a first load, the loading placeholder therefore stays up.
            ParseCloud.callFunctionInBackground("function_getTripsForTransportStaff", params, new FunctionCallback<List<Object>>() {
                @Override
                public void done(List<Object> objects, ParseException e) {
                    try {
                        if (e == null && objects != null) {
                            // The whole local trip table is cleared before any new row is written.
                            // The table then mirrors only this answer, and trips left out of it
                            // disappear from the list.
                            DBUtil.deleteAllTrips();
                            // Counted again from this answer, also on a pull to refresh.
                            statusCount = 0;
                            for (Object ob : objects) {
                                if (!(ob instanceof HashMap))
                                    continue;
                                HashMap<String, Object> map = (HashMap<String, Object>) ob;

                                Object tripValue = map.get("Trip");
                                ParseObject tripObject = null;
                                if (tripValue != null && tripValue instanceof ParseObject) {
                                    tripObject = (ParseObject) tripValue;

                                }
                                Object tripStatusValue = map.get("TripStatus");
                                HashMap<String, String> tripStatusMap = null;
                                if (tripStatusValue != null && tripStatusValue instanceof HashMap) {
                                    tripStatusMap = (HashMap<String, String>) tripStatusValue;
                                }

                                // An entry that lacks either key, or holds another type there,
                                // is skipped without a row. Any exception in this block skips the
                                // remaining entries and the list rebuild; the catch below stops
                                // the spinners, shows the list view and says the load failed.
                                if (tripObject == null || tripStatusMap == null)
                                    continue;
                                parseTripAndStatusAndAddInDB(tripObject, tripStatusMap);

                            }
                            // Incidents are fetched and stored as a block after all trips. A null
                            // fetch result leaves the stored incidents untouched.
                            addTripIncidentInDB(ParseUtil.getAllParseObjectsForGivenTable("TransportIncident"));

                            recyclerView.setVisibility(View.VISIBLE);
                            loadingLayout.setVisibility(View.GONE);
                            // Must run after every row is written, because it reads the trips back
                            // from DBUtil rather than from this answer.
                            setDataToListView();
                            // The forced-update check runs only after a load that succeeded.
                            new UpdateCheck().execute();


                        }
                        // Reached both on success and on an error or null answer, so the spinners
                        // stop either way.
                        showProgress(false);
                        if (RefreshLayout != null)
                            RefreshLayout.setRefreshing(false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showProgress(false);
                        if (RefreshLayout != null)
                            RefreshLayout.setRefreshing(false);
                        recyclerView.setVisibility(View.VISIBLE);
                        loadingLayout.setVisibility(View.GONE);
                        Toast.makeText(recyclerView.getContext(), R.string.please_try_after_sometime, Toast.LENGTH_LONG).show();
                    }
                }
            });
    }

    /**
     * One trip can produce zero, one or two rows. Example: staff id "s1" with role "5", on a trip
     * whose pickupDriverId and dropDriverId are both "s1", gets a Pickup row carrying PickupStatus
     * and a Drop row carrying DropStatus. With role "6" only the two helper ids are compared, and
     * any other role adds nothing. Ids compare ignoring case.
     */
    private void parseTripAndStatusAndAddInDB(ParseObject trip , HashMap<String , String > tripStatus) throws SQLException {

        LilTripPreferences pref=new LilTripPreferences(getContext());
        String staffID= pref.getUserObjectID();
        String staffRole=pref.getUserRole();

        String pickupStatus=tripStatus.get("PickupStatus");
        String dropStatus= tripStatus.get("DropStatus");
        String currentStop=tripStatus.get("CurrentStop");
        String currentStatus=tripStatus.get("CurrentStopStatus");

        // set the role pickup && drop
        if (staffRole!=null && staffRole.equalsIgnoreCase("5")){ // "5"--driver role
            if(staffID!=null && staffID.equalsIgnoreCase(trip.getString("pickupDriverId")))
                addTripInDB(trip,STRING_PICKUP, pickupStatus,currentStop, currentStatus);
            if(staffID!=null && staffID.equalsIgnoreCase(trip.getString("dropDriverId")))
                addTripInDB(trip,STRING_DROP, dropStatus,currentStop, currentStatus);
        }
        if (staffRole!=null && staffRole.equalsIgnoreCase("6")){  // "6"--helper role
            if(staffID!=null && staffID.equalsIgnoreCase(trip.getString("pickupHelperId")))
                addTripInDB(trip,STRING_PICKUP, pickupStatus, currentStop, currentStatus);
            if(staffID!=null && staffID.equalsIgnoreCase(trip.getString("dropHelperId")))
                addTripInDB(trip,STRING_DROP, dropStatus, currentStop, currentStatus);
        }

    }
    /*after TripStatus with staffrole add in db*/

    private void addTripInDB(ParseObject tripObject, String tripType, String status, String currentStop, String currentStatus) throws SQLException {
        // statusCount counts the trips that are in progress
        Trip mTrip = new Trip();
        // A null status throws here. The exception travels up to the server callback's catch,
        // which drops the rest of the load and shows the failure toast.
        if(status.equalsIgnoreCase("1"))
            statusCount++;
        mTrip.setName(tripObject.getString("name")); // set name
        mTrip.setFrequency(tripObject.getString("frequency"));
        mTrip.setType(tripType); //set type Pickup or Drop
        mTrip.setStatus(status); //set status
        mTrip.setTripId(tripObject.getObjectId()); // set Id

        // Optional fields are copied only when present; absent ones keep the Trip defaults.
        // isDisabled alone is set to false explicitly when missing.
        if(tripObject.getString("deviceId")!=null)
            mTrip.setDeviceId(tripObject.getString("deviceId"));
        if(tripObject.get("isDeviceBased")!=null)
            mTrip.setIsDeviceBased(tripObject.getBoolean("isDeviceBased"));
        if(tripObject.get("tripType")!=null)
            mTrip.setTripTypeNum(tripObject.getInt("tripType"));
        if(tripObject.get("tripStatus")!=null)
            mTrip.setTripStatus(tripObject.getInt("tripStatus"));

        if(tripObject.get("isDisabled")!=null)
            mTrip.setIsDisabled(tripObject.getBoolean("isDisabled"));
        else
            mTrip.setIsDisabled(false);

        // The same CurrentStop and CurrentStopStatus go into both the pickup and the drop row of a
        // trip. openTripPage later passes them to StartTripActivity as LastStopID and
        // CurrentStopStatus.
        mTrip.setLastStopId(currentStop);
        mTrip.setLastStopStatus(currentStatus);
        DBUtil.addTrip(mTrip);
    }

    private void addTripIncidentInDB(List<ParseObject> objects) throws SQLException {
        if (objects != null) {
            // The delete runs only for a non-null list, so a failed fetch keeps the previous
            // incidents.
            DBUtil.deleteAllTransportIncidents();
            for (ParseObject object:objects){
                TransportIncident mTripIncident = new TransportIncident();
                mTripIncident.setIncidentId(object.getObjectId());
                mTripIncident.setIncident(object.getString("incident"));
                mTripIncident.setOrder(object.getInt("order"));
                DBUtil.addTransportIncident(mTripIncident);
            }
        }

    }
    /**
     * Rebuilds the screen from the stored table alone. It sorts by name, pins one running trip,
     * groups the rest into display order and then picks one of three layouts.
     */
    private void setDataToListView() throws SQLException {

        List<Trip> pendingTrip = new ArrayList<>();
        List<Trip> MyTrips = DBUtil.getAllTrips();
        Trip runningTrip = null;


        // Bubble sort by name, ignoring case: size-1 passes, each comparing all adjacent pairs.
        // Example: "b", "A", "c" becomes "A", "b", "c". An empty list gives -1 as the bound, so no
        // pass runs.
        if (MyTrips!=null) {
            // sort trips by name
            for(int i = 0 ;i<MyTrips.size()-1;i++)
                for(int j=0 ; j<MyTrips.size()-1 ; j++)
                    if( MyTrips.get(j+1)!=null && MyTrips.get(j).getName().compareToIgnoreCase(MyTrips.get(j+1).getName()) > 0){
                        Trip mytrip = MyTrips.get(j);
                        MyTrips.set(j , MyTrips.get(j+1));
                        MyTrips.set(j+1 , mytrip );
                    }

            // Only the first status-"1" trip in name order is pinned and removed from the list.
            // The loop breaks right after the remove, so iteration does not continue over the
            // changed list. Each trip checked before it hides the pinned layout, and when no trip
            // is running, every iteration hides it.
            for (Trip trip : MyTrips) {
                if (trip.getStatus().equalsIgnoreCase("1") ) {
                    setupProgressTrip(trip);
                    runningTrip = trip;
                    MyTrips.remove(trip);
                    break;
                }
                else {
                    progressTripLayout.setVisibility(View.GONE);
                    divLine.setVisibility(View.GONE);
                }
            }


            if (MyTrips.size() > 0){
                /*reorder the recyclerview*/
                for (Trip trip : MyTrips) {
                    // Four passes build the display order: pending pickups ("0"), pending drops,
                    // then pickups and drops with status "2". Name order holds within each group.
                    // Example: Alpha Drop "0", Beta Pickup "2", Gamma Pickup "0" gives Gamma,
                    // Alpha, Beta. Rows with any other status, including further "1" rows, fall in
                    // no group and are not listed.
                    if (trip.getType().equalsIgnoreCase(STRING_PICKUP) && trip.getStatus().equalsIgnoreCase("0")) {
                        pendingTrip.add(trip); //in 1st place
                    }
                }

                for(Trip trip : MyTrips){
                    if (trip.getType().equalsIgnoreCase(STRING_DROP) && trip.getStatus().equalsIgnoreCase("0")) {
                        pendingTrip.add(trip); //in 2nd place
                    }
                }

                for (Trip trip : MyTrips) {
                    if (trip.getType().equalsIgnoreCase(STRING_PICKUP) && trip.getStatus().equalsIgnoreCase("2")) {
                        pendingTrip.add(trip); //in 3rd place end
                    }
                }

                for(Trip trip : MyTrips){
                    if (trip.getType().equalsIgnoreCase(STRING_DROP) && trip.getStatus().equalsIgnoreCase("2")) {
                        pendingTrip.add(trip); //in 4th place end
                    }
                }
            }
        }

        // The no-trips placeholder reuses the loading layout. When the pinned trip is the only
        // trip, it stays pinned with neither the list nor the placeholder below it.
        if (pendingTrip.size() > 0){
            // A new adapter over pendingTrip is built on each load, replacing the old one.
            recyclerView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            TripsListAdapter adapter = new TripsListAdapter(pendingTrip, getActivity().getApplicationContext());
            adapter.setOnItemClickListener(this);
            recyclerView.setAdapter(adapter);

        }else if (runningTrip != null) {
            // Only the pinned trip is shown.
            recyclerView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
        }else {
            // Reached when no row fell into a group and none is pinned, which includes an empty
            // table.
            recyclerView.setVisibility(View.GONE);
            progressTripLayout.setVisibility(View.GONE);
            divLine.setVisibility(View.GONE);
            Picasso.with(getContext()).load(R.drawable.steering_wheel).into(infoImage);
            errorTitle.setText(R.string.no_trips);
            subTitle.setText(R.string.no_trips_message);
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Fills the pinned-trip layout. It tags both the layout and the info icon with the Trip, which
     * the layout's click listener and onClickDevice read back.
     */
    public void setupProgressTrip(Trip trip){

        progressTripLayout.setVisibility(View.VISIBLE);
        divLine.setVisibility(View.VISIBLE);
        progressTripLayout.setTag(trip);
        progressTripName.setText(trip.getName().toUpperCase());
        progressTripDec.setText(trip.getType().toUpperCase());
        progressTripStatusDetails.setText(R.string.in_progress);
        progressTripStatusDetails.setTextColor(progressTripStatusDetails.getContext().getResources().getColor(R.color.colorGreen));

        // Frequency codes "1" to "5" each pick a day-set string resource, and any other value
        // shows blank. A null frequency throws here.
        if(trip.getFrequency().equalsIgnoreCase("1"))
            progressTripFrequency.setText(R.string.weekdays);
        else if (trip.getFrequency().equalsIgnoreCase("2"))
            progressTripFrequency.setText(R.string.all_week);
        else if (trip.getFrequency().equalsIgnoreCase("3"))
            progressTripFrequency.setText(R.string.weekends);
        else if (trip.getFrequency().equalsIgnoreCase("4"))
            progressTripFrequency.setText(R.string.weekdays_sat);
        else if (trip.getFrequency().equalsIgnoreCase("5"))
            progressTripFrequency.setText(R.string.weekays_sun);

        else
            progressTripFrequency.setText("");

        // Trip type number 3 hides the name and type labels. Every other value shows them again,
        // because the same views are reused from load to load.
        if(trip.getTripTypeNum() == 3) {
            progressTripDec.setVisibility(View.GONE);
            progressTripName.setVisibility(View.GONE);
        }
        else
        {
            progressTripDec.setVisibility(View.VISIBLE);
            progressTripName.setVisibility(View.VISIBLE);
        }

        progressTripInfo.setTag(trip);

        // The device info icon shows only for device-based trips. Its tag is what onClickDevice
        // reads.
        if (trip.getIsDeviceBased()){
            progressTripInfo.setVisibility(View.VISIBLE);
        }else {
            progressTripInfo.setVisibility(View.GONE);

        }
    }

    /**
     * Expects a view whose tag is a Trip, as setupProgressTrip sets on progressTripInfo, and shows
     * that trip's name and device id.
     */
    public void onClickDevice(View v){

        Trip trip = (Trip) v.getTag();
        showDeviceInfoDialog(trip);

    }

    private void showDeviceInfoDialog(final Trip trip) {

        // Uses a custom layout with no title bar.
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.device_info_dialog);

        try {
            // Fully transparent, so only the layout's own background shows. A failure is
            // logged and the dialog still shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Button okButton = dialog.findViewById(R.id.button);
        TextView name = dialog.findViewById(R.id.name);
        TextView decs = dialog.findViewById(R.id.subtitle);

        // Shows the trip-name label with the name, and the device id after fixed English text.
        name.setText(getResources().getString(R.string.trip_name)+ " "+trip.getName());
        decs.setText("Device Id: " + trip.getDeviceId());

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }


    public void onClickChangeTrip( View v){
    }


    //alert for not started trips

    @Override
    public void onItemClick(View v, final Trip trip) {

        // The permission result decides the path. onGranted does all the trip handling, and
        // onDenied only shows the rationale dialog. An exception thrown by the request is logged
        // and the tap has no effect.
        try {
            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(), new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, new PermissionsResultAction() {

                @Override
                public void onGranted() {

                    // Checks run in order: network, then device-based, then status. A device-based
                    // trip never reaches the start flow from here and can only be opened in check
                    // mode.
                    if (!DBUtil.isNetworkAvailable(getContext())) {
                        new AlertDialog.Builder(getContext())
                                .setMessage(R.string.internet_connection)
                                .setCancelable(true)
                                .setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        }).show();


                    } else if(trip.getIsDeviceBased()){
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.ho_dear)
                                .setMessage(R.string.device_trip)
                                .setCancelable(true)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        })
                                .setNegativeButton(R.string.verify_details,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int id) {
                                                openTripPage(trip, true);
                                            }
                                        })
                                .show();
                    }
                    else if (trip.getStatus().equalsIgnoreCase("0")) {
                        // Blocks starting while any trip counted in statusCount during the last
                        // load is in progress. The user can only dismiss or open this trip in
                        // check mode.
                        if (statusCount != 0) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.ho_dear)
                                    .setMessage(R.string.trip_is_in_progress)
                                    .setCancelable(true)
                                    .setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            })
                                    .setNegativeButton(R.string.verify_details,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog, int id) {
                                                    openTripPage(trip, true);
                                                }
                                            })
                                    .show();
                            return;
                        }

                        // The message joins three parts: the question in black, the start alert
                        // text in the default color, and the trip-name label with the name in
                        // green.
                        SpannableStringBuilder ss = new SpannableStringBuilder();
                        SpannableString spanquestion = new SpannableString(getString(R.string.are_you_sure_tostart_trip)); // make a span
                        spanquestion.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanquestion.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set color
                        SpannableString spanTripName = new SpannableString(getString(R.string.trip_name)); // make a span
                        spanTripName.setSpan(new ForegroundColorSpan(Color.GREEN), 0, spanTripName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set color
                        SpannableString spanTripNameValue = new SpannableString(trip.getName()); // make a span
                        spanTripNameValue.setSpan(new ForegroundColorSpan(Color.GREEN), 0, spanTripNameValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set color
                        ss.append(spanquestion).append("\n").append(getString(R.string.trip_strat_alert_msg)).append("\n").append(spanTripName).append(spanTripNameValue);
                        // Yes starts the trip on the server, No closes the dialog, and the neutral
                        // button opens the check-mode page without starting.
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.confirm)
                                .setMessage(ss)
                                .setCancelable(true)
                                .setNegativeButton(R.string.no,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        })
                                .setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int id) {
                                                startTrip(trip);
                                            }
                                        })
                                .setNeutralButton(R.string.verify_details,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int id) {
                                                openTripPage(trip, true);
                                            }
                                        })
                                .show();

                    } else if (trip.getStatus().equalsIgnoreCase("1")) {
                        // An in-progress trip opens the live page, which still requires location
                        // to be on.
                        openTripPage(trip, false);

                    } else {
                        // Any other status, such as "2", is offered only in check mode.
                        new AlertDialog.Builder(getContext())
                                .setMessage(R.string.verify_details)
                                .setCancelable(true)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int id) {
                                                openTripPage(trip, true);
                                            }
                                        })
                                .setNegativeButton(R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        })
                                .show();

                    }
                }

                @Override
                public void onDenied(String permission) {

                  showPermissionDeniedPopUp(permission);

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void startTripDialog(final Trip trip){
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.alert)
                .setMessage(R.string.trip_strat_alert_msg)
                .setCancelable(true)
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {

                            }
                        })
                .show();
    }
    /**
     * Location must be on before the server is contacted. Otherwise the settings dialog is offered
     * and nothing is sent. The server gets the trip id, the Pickup or Drop type and the stored
     * staff id.
     */
    private void startTrip (final Trip trip) {

        if(locationStatus()) {
            showProgress(true);
            HashMap<String, Object> params = new HashMap<>();
            params.put("tripId", trip.getTripId());
            params.put("tripType", trip.getType());
            params.put("staffId", new LilTripPreferences(getContext()).getUserObjectID());

            ParseCloud.callFunctionInBackground("function_startTrip", params, new FunctionCallback<List<Object>>() {
                @Override
                public void done(List<Object> objects, ParseException e) {
                    // The spinner stops first, whatever the outcome.
                    showProgress(false);
                    if (e == null) {
                        // The local row runs too, so that location sharing is rescheduled.
                        try {
                            // The local row is marked "1" with tripStatus 1 before the page opens.
                            // A failed update is only logged; the page still opens and the log is
                            // still written.
                            trip.setStatus("1");
                            trip.setTripStatus(1);
                            DBUtil.updateTrip(trip);
                        } catch (SQLException e1) {
                            e1.printStackTrace();
                        }
                        // after starting trip go to details page
                        openTripPage(trip, false);
                        // Code 1 records "Trip Started" against this trip id.
                        updateTechnicalLog(1,trip.getTripId());
                    } else {
                        // The trip did not start: this page stays, saying so.
                        Toast.makeText(getContext(), R.string.please_try_after_sometime, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }else {
            showLocationSettingDialog();
        }
    }


    /**
     * isTripCheck true opens StartTripActivity whatever the location state. false requires
     * locationStatus first and otherwise offers the location settings. Both branches pass the same
     * extras, including the flag, so the activity can tell the modes apart.
     */
    private void openTripPage(Trip trip, boolean isTripCheck) {
        if(isTripCheck){
            Intent intent = new Intent(getActivity(), StartTripActivity.class);
            intent.putExtra("objectId", trip.getTripId());
            intent.putExtra("Trip", trip.getType());
            intent.putExtra("name", trip.getName());
            intent.putExtra("LastStopID", trip.getLastStopId());
            intent.putExtra("CurrentStopStatus", trip.getLastStopStatus());
            intent.putExtra("isTripCheck", isTripCheck);
            startActivity(intent);
        }else {
            if(locationStatus()) {
                Intent intent = new Intent(getActivity(), StartTripActivity.class);
                intent.putExtra("objectId", trip.getTripId());
                intent.putExtra("Trip", trip.getType());
                intent.putExtra("name", trip.getName());
                intent.putExtra("LastStopID", trip.getLastStopId());
                intent.putExtra("CurrentStopStatus", trip.getLastStopStatus());
                intent.putExtra("isTripCheck", isTripCheck);
                startActivity(intent);
            }else {
                showLocationSettingDialog();
            }

        }
    }


    /**
     * Returns true if any of three checks passes: no LocationManager, an enabled GPS provider, or
     * a secure LOCATION_MODE other than off. If the setting cannot be read, status stays 0, which
     * equals LOCATION_MODE_OFF, so the GPS provider alone decides. Example: GPS provider off but
     * mode battery saving gives true.
     */
    public boolean locationStatus(){

        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        int status = 0;
        try {
            status = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (locationManager == null || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || (status != Settings.Secure.LOCATION_MODE_OFF))
        {
            return true; //gps enabled

        }else {
            return false; //gps disabled
        }
    }

    /**
     * No closes the dialog. Yes opens the system location settings, and the onResume that follows
     * reloads the list.
     */
    public void showLocationSettingDialog(){
        new AlertDialog.Builder(getContext())
                .setMessage( R.string.turn_on_location )
                .setCancelable( true )
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton( R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                // This action string is the value of
                                // Settings.ACTION_LOCATION_SOURCE_SETTINGS.
                                Intent intent = new Intent( "android.settings.LOCATION_SOURCE_SETTINGS" );
                                startActivity(intent);
                            }
                        } )
                .show();
    }

    /**
     * Called from onDenied with the denied permission's name. OK leads to this app's details
     * settings, where the permission can be granted by hand.
     */
    public void showPermissionDeniedPopUp(String name) {

        String rationale = getRationale(name);
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.permission_requierd)
                .setMessage(rationale +"\n")
                .setCancelable(true)
                .setNegativeButton(R.string.no_thanks,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                goToSettingScreen();

                            }
                        })
                .show();

    }

    public void goToSettingScreen() {
        try{
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A package: URI with this app's own package name selects its details page. A failure
            // to start the activity is only logged.
            Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Fine location gets the trip-start explanation, and any other permission gets a generic
     * request.
     */
    private String getRationale(String name) {

    if( name.equals( Manifest.permission.ACCESS_FINE_LOCATION) ) {
        return getString(R.string.permission_to_start_trip);
    }
    else
        return getString(R.string.please_provide_permission);
    }


    /*Check App Update*/

    public class UpdateCheck extends AsyncTask<String, ParseObject, Boolean> {

        /**
         * Runs off the main thread. It fetches AppProperties objects through ParseUtil for
         * platform TRANSPORT and compares the first one's appVersionCode with the installed
         * versionCode. It returns true only when mandatoryUpdateRequired is set and the installed
         * code is lower. Example: installed 41 against 42, mandatory, gives true; 42 against 42
         * gives false. A null list, an empty list (get(0) throws) or any other error gives false.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                List<ParseObject> AppPropertiesList = ParseUtil.getParseObjects("AppProperties", "platform", "TRANSPORT");
                PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);

                int versionNumber = packageInfo.versionCode;
                if (AppPropertiesList != null) {
                    int latestVersionCode = AppPropertiesList.get(0).getNumber("appVersionCode").intValue();
                    boolean mandatoryUpdateRequired = AppPropertiesList.get(0).getBoolean("mandatoryUpdateRequired");
                    if (mandatoryUpdateRequired) {
                        return versionNumber < latestVersionCode;
                    }
                }
                return false;
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // onPostExecute runs on the main thread, so the dialog can be built here.
            if (aBoolean) {
                updateCheck();
            }
        }
    }


    /**
     * Cannot be cancelled and has only an Update button, so back or an outside tap does not close
     * it. Update goes to the store page.
     */
    public void updateCheck() {

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.newUpdateAvailable)
                .setMessage(R.string.download_withexpire)

                .setCancelable(false)
                .setPositiveButton(R.string.update,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                gotoMarket();
                            }
                        }).show();
    }

    public void gotoMarket() {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW);

        // NEW_TASK lets the store open in its own task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String packName;
        packName = "com.ixnenex.liltrips";
        // The package name is a fixed string, not read from the context.
        goToMarket.setData(Uri.parse("market://details?id=" + packName));
        // On API 24 and newer, StrictMode.disableDeathOnFileUriExposure is looked up and invoked
        // by reflection. A failure is logged and the store is still opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        startActivity(goToMarket);

    }

    public void tripsUpdate(){

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.newUpdateAvailable)
                .setMessage(R.string.no_trips)
                .setCancelable(true)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    private void openHelpPage(){
        startActivity(new Intent(getActivity(), TripsHelpActivity.class));
    }
    /* log : status # --
    *
    * starttrip
    * endtrip
    * enablelocation
    * disablelocation
    * enablenetwork
    * disablenetwork*/
    public void updateTechnicalLog(int status, String tripId){

        // Builds a TripTechnicalLog object with the trip id, the current time and a text chosen by
        // the status code. Codes outside 1 to 6 are saved with no log field. saveEventually lets
        // Parse store it later when offline instead of failing, and any exception is only logged.
        try {
            Date date = new Date();
            final ParseObject technicalLog = new ParseObject("TripTechnicalLog");
            technicalLog.put("tripId", tripId);
            technicalLog.put("time", date);
            if(status == 1)
                technicalLog.put("log", "Trip Started");
            else if(status==2)
                technicalLog.put("log", "Trip Finished");
            else if(status==3)
                technicalLog.put("log", "Location Enabled");
            else if(status==4)
                technicalLog.put("log", "Location Disabled");
            else if( status==5)
                technicalLog.put("log", "Network Enabled");
            else if( status==6)
                technicalLog.put("log", "Network Disabled");

            technicalLog.saveEventually();
        }
        catch (Exception e){e.printStackTrace();}



    }
}
