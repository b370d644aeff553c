/*
 * Shows the stops of one trip in a list, and lets a pull-to-refresh fetch trip status from a Parse
 * cloud function. onActivityCreated sets a vertical layout manager and calls setDataToListView,
 * which reads the trip and its stops from the local database, sorts the stops by pickup or drop
 * time and hands them to the adapter. A refresh calls getDataFromServer. Its callback writes each
 * returned trip and status into the database through updateParseTripAndStatusInDB and
 * UpdateTripInDB, then rebuilds the list by calling setDataToListView again. The view fields are
 * filled in onCreateView, so the later steps need it to have run first.
 */
package com.ixnenex.liltrips.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.adapters.TripBranchesStopListAdapter;
import com.ixnenex.liltrips.models.Stop;
import com.ixnenex.liltrips.models.Trip;
import com.ixnenex.liltrips.preferences.LilTripPreferences;
import com.ixnenex.liltrips.ui.activities.TripBranchesDetailsActivity;
import com.ixnenex.liltrips.utils.DBUtil;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class TripBranchesStopsListFragment extends Fragment implements TripBranchesStopListAdapter.OnItemClickListener{

    RecyclerView recyclerView;
    TextView errorTextView;
    /**
     * This fragment's pull-to-refresh layout, which the server callback stops.
     */
    private SwipeRefreshLayout RefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.branches_stops_fragment,container,false);
        recyclerView  = view.findViewById(R.id.recycler_view);
        errorTextView  = view.findViewById(R.id.error_empty);
        RefreshLayout  = view.findViewById(R.id.RefreshLayout);
        // Every pull re-runs the server fetch, and the spinner stays on until the callback in
        // getDataFromServer turns it off.
        RefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDataFromServer();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The layout manager is set here, after onCreateView has already filled recyclerView, and
        // before the first adapter is attached.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        setDataToListView();
    }

    /**
     * The trip is read by the id the host TripBranchesDetailsActivity holds, but the stops are
     * read by the trip id saved in LilTripPreferences. Any exception is caught and ignored, which
     * includes a failed cast when the host is another activity type. In that case no new adapter
     * is set and the list keeps what it showed before.
     */
    private void setDataToListView() {
        try {
            LilTripPreferences lilTripPreferences = new LilTripPreferences(getContext());
            TripBranchesDetailsActivity detailsActivity =(TripBranchesDetailsActivity)getActivity();
            Trip tripForGivenTripId = DBUtil.getTripForGivenId(detailsActivity.getTripId());
            List<Stop> stopForGivenTripId = DBUtil.getStopForGivenTripId(lilTripPreferences.getTripIdForList());

            // Without a stored trip no adapter is set, so the list is left as it was.
            if(tripForGivenTripId != null){
                final String typeOfTrip = tripForGivenTripId.getType();
                // The type is matched ignoring case. A type other than Pickup or Drop leaves the
                // stops in the order the database returned them. Sorting changes the returned list
                // in place.
                if(typeOfTrip.equalsIgnoreCase("Pickup")){
                    Collections.sort(stopForGivenTripId, new Comparator<Stop>() {
                        @Override
                        public int compare(Stop lhs, Stop rhs) {
                            return lhs.getPickupTime().compareTo(rhs.getPickupTime());
                        }
                    });
                }else if(typeOfTrip.equalsIgnoreCase("Drop")){
                    Collections.sort(stopForGivenTripId, new Comparator<Stop>() {
                        @Override
                        public int compare(Stop lhs, Stop rhs) {
                            return lhs.getDropUpTime().compareTo(rhs.getDropUpTime());
                        }
                    });
                }

                // -1 means no current stop is known. indexOf compares with Stop.equals against a
                // Stop built from the id alone. A last stop id that is not among these stops also
                // yields -1.
                int currentStopIndex = -1;
                if(tripForGivenTripId.getLastStopId() != null){
                    currentStopIndex = stopForGivenTripId.indexOf(new Stop(tripForGivenTripId.getLastStopId()));
                }
                // The adapter gets the sorted stops, the trip, the position of the current stop in
                // that sorted order, and that stop's status.
                TripBranchesStopListAdapter branchesStopListAdapter = new TripBranchesStopListAdapter(stopForGivenTripId,tripForGivenTripId,currentStopIndex,tripForGivenTripId.getLastStopStatus());
                branchesStopListAdapter.setOnItemClickListener(this);
                recyclerView.setAdapter(branchesStopListAdapter);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemClick(View view, Stop stop) {

    }

    /**
     * Sends the preferences trip id as the tripId parameter. The cloud call runs in the background
     * and its result arrives in done.
     */
    private void getDataFromServer() {
        HashMap<String,String> map = new HashMap<>();
        LilTripPreferences lilTripPreferences = new LilTripPreferences(getContext());
        String tripId = lilTripPreferences.getTripIdForList();
        map.put("tripId",tripId);
        try{
            ParseCloud.callFunctionInBackground("function_getStatusForTripId", map, new FunctionCallback<List<Object>>() {
                public void done(List<Object> result, ParseException e) {
                    try {
                        // The spinner is stopped before the result is checked, so it ends whether
                        // the call succeeded or failed.
                        if(RefreshLayout != null)
                            RefreshLayout.setRefreshing(false);

                        // On an error, or on a null result, the database and the list stay
                        // unchanged.
                        if (e == null) {
                            if(result  != null) {
                                Log.i("TripCheck",result.size()+"");
                                // Each element should be a map holding a Trip ParseObject and a
                                // TripStatus map of strings. Elements that are not maps are
                                // skipped. A missing or mistyped entry is passed on as null.
                                for (Object object : result) {
                                    if(object instanceof  HashMap) {
                                        HashMap<String, Object> stringObjectHashMap = (HashMap<String, Object>) object;
                                        Object tripObject = stringObjectHashMap.get("Trip");
                                        ParseObject trip = null;
                                        if(tripObject != null){
                                            if(tripObject instanceof  ParseObject) {
                                                trip = (ParseObject) tripObject;

                                            }
                                        }

                                        Object tripStatusObject = stringObjectHashMap.get("TripStatus");
                                        HashMap<String, String> status = null;
                                        if(tripStatusObject!=null){
                                            if(tripStatusObject  instanceof  HashMap) {
                                                status = (HashMap<String, String>) tripStatusObject;

                                            }
                                        }
                                        // A null trip or status makes this update throw. The catch
                                        // below then ends the loop, and the list is not rebuilt.
                                        updateParseTripAndStatusInDB(trip,status);

                                    }
                                }

                                // The list is rebuilt once, after every element has been written.
                                setDataToListView();
                            }
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Both arguments must be non-null. One server trip can produce two local rows: a Pickup row
     * when pickupDriverId is set and a Drop row when dropDriverId is set. Each row gets its own
     * leg status, but both share CurrentStop and CurrentStopStatus.
     */
    private void updateParseTripAndStatusInDB(ParseObject object, HashMap<String, String> status) throws SQLException {
        String pickupStatus = status.get("PickupStatus");
        String dropStatus = status.get("DropStatus");
        String currentStop = status.get("CurrentStop");
        String currentStopStatus = status.get("CurrentStopStatus");

        if(object.getString("pickupDriverId") != null){
            UpdateTripInDB(object,"Pickup",object.getString("pickupDriverId"),pickupStatus,currentStop,currentStopStatus,"Pickup");
        }
        if(object.getString("dropDriverId") != null){
            UpdateTripInDB(object,"Drop",object.getString("dropDriverId"),dropStatus,currentStop,currentStopStatus,"Drop");
        }
    }

    /**
     * Upserts one local trip row. It looks the row up by Parse object id plus trip type, updates
     * it when found and creates it otherwise. The only caller passes the same value as typeofTrip
     * and tripTypeForId.
     */
    private void UpdateTripInDB(ParseObject object,String typeofTrip,String driverId,String status,String currentStopId,String currentStopStatus,String tripTypeForId) throws SQLException {
        Trip tripForGivenId = DBUtil.getTripForGivenObjectId(object.getObjectId(),tripTypeForId);
        if(tripForGivenId != null){
            tripForGivenId.setName(object.getString("name"));
            tripForGivenId.setFrequency(object.getString("frequency"));
            tripForGivenId.setType(typeofTrip);
            tripForGivenId.setStatus(status);
            tripForGivenId.setDriverId(driverId);
            tripForGivenId.setTripId(object.getObjectId());
            if(object.getString("deviceId") != null){
                tripForGivenId.setDeviceId(object.getString("deviceId"));
            }

            if(object.get("isDeviceBased") != null){
                tripForGivenId.setIsDeviceBased(object.getBoolean("isDeviceBased"));
            }
            if(object.get("tripType") != null){
                tripForGivenId.setTripTypeNum(object.getInt("tripType"));
            }
            if(object.get("tripStatus") != null){
                tripForGivenId.setTripStatus(object.getInt("tripStatus"));
            }
            // A missing isDisabled is stored as false. A missing deviceId, isDeviceBased, tripType
            // or tripStatus leaves the existing value untouched.
            if(object.get("isDisabled") != null){
                tripForGivenId.setIsDisabled(object.getBoolean("isDisabled"));
            }else{
                tripForGivenId.setIsDisabled(false);
            }

            // The current stop and its status are written even when null. A null CurrentStop
            // therefore clears the last stop id, and setDataToListView then shows no current stop.
            tripForGivenId.setLastStopId(currentStopId);
            tripForGivenId.setBranchId(object.getString("schoolId"));
            tripForGivenId.setLastStopStatus(currentStopStatus);
            DBUtil.updateTrip(tripForGivenId);
        }else{

            // A new trip gets the same field mapping. Absent optional fields keep whatever a fresh
            // Trip holds.
            tripForGivenId = new Trip();

            tripForGivenId.setName(object.getString("name"));
            tripForGivenId.setFrequency(object.getString("frequency"));
            tripForGivenId.setType(typeofTrip);
            tripForGivenId.setStatus(status);
            tripForGivenId.setDriverId(driverId);
            tripForGivenId.setTripId(object.getObjectId());
            if(object.getString("deviceId") != null){
                tripForGivenId.setDeviceId(object.getString("deviceId"));
            }

            if(object.get("isDeviceBased") != null){
                tripForGivenId.setIsDeviceBased(object.getBoolean("isDeviceBased"));
            }
            if(object.get("tripType") != null){
                tripForGivenId.setTripTypeNum(object.getInt("tripType"));
            }
            if(object.get("tripStatus") != null){
                tripForGivenId.setTripStatus(object.getInt("tripStatus"));
            }
            if(object.get("isDisabled") != null){
                tripForGivenId.setIsDisabled(object.getBoolean("isDisabled"));
            }else{
                tripForGivenId.setIsDisabled(false);
            }

            tripForGivenId.setLastStopId(currentStopId);
            tripForGivenId.setBranchId(object.getString("schoolId"));
            tripForGivenId.setLastStopStatus(currentStopStatus);
            DBUtil.createTrip(tripForGivenId);
        }

    }
}
