/*
 * Shows a trip's log as a list of per-day entries. onCreateView sets up the list and starts
 * getTripLogForTrip. That task builds tripLogObjectList and tripTypeNum in the background from the
 * local trip record and Parse TripLog objects. Its onPostExecute then hands both, with mListener,
 * to LogItemRecyclerViewAdapter on the main thread. The listener is the host activity: it is taken
 * in onAttach and cleared in onDetach. DateToCalendar and reverseList support the grouping by day.
 */
package com.ixnenex.liltrips.ui.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.adapters.LogItemRecyclerViewAdapter;
import com.ixnenex.liltrips.models.Trip;
import com.ixnenex.liltrips.models.TripLogObject;
import com.ixnenex.liltrips.preferences.LilTripPreferences;
import com.ixnenex.liltrips.ui.activities.TripBranchesDetailsActivity;
import com.ixnenex.liltrips.utils.DBUtil;
import com.ixnenex.liltrips.utils.ParseUtil;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class TripLogFragment extends Fragment {
    private RecyclerView recyclerView;
    /**
     * Raw TripLog objects fetched for trips whose type number is not 3, kept in the order
     * ParseUtil returns them.
     */
    private List<ParseObject> tripLogParseObjects;
    /**
     * Built fresh by each task run, not appended to.
     */
    private List<TripLogObject> tripLogObjectList;
    /**
     * Type number of the stored trip. 3 selects the day-by-day path, and the value is also passed
     * to the adapter.
     */
    private int tripTypeNum = 0;

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TripLogFragment() {
    }

    @SuppressWarnings("unused")
    public static TripLogFragment newInstance(int columnCount) {
        TripLogFragment fragment = new TripLogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_logitem_list, container, false);

            recyclerView = view.findViewById(R.id.list);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(mLayoutManager);
            view.getContext();

            // Loading starts again on every view creation. The host must be
            // TripBranchesDetailsActivity, because the task casts getActivity() to it.
            new getTripLogForTrip().execute();

        return view;
    }

    /**
     * Builds the per-day entries for the trip saved in preferences, in the leg the host
     * TripBranchesDetailsActivity shows. The work runs off the main thread, and the adapter is
     * set in onPostExecute.
     */
    public class getTripLogForTrip extends AsyncTask<ParseObject,ParseObject,Boolean> {

        @Override
        protected Boolean doInBackground(ParseObject... params) {
            try {
                LilTripPreferences lilTripPreferences = new LilTripPreferences(getContext());
                String tripIdForList = lilTripPreferences.getTripIdForList();
                // The trip is looked up by the activity's trip id, while the TripLog queries below
                // use the preferences trip id.
                Trip tripForGivenTripId = DBUtil.getTripForGivenId(((TripBranchesDetailsActivity) getActivity()).getTripId());
                if(tripForGivenTripId != null) {
                    tripTypeNum = tripForGivenTripId.getTripTypeNum();

                    tripLogObjectList = new ArrayList<TripLogObject>();
                    // For type number 3 no log contents are loaded. Only the creation date of the
                    // TripLog found for this trip id serves as the start, or 20 days ago when none
                    // is found. Each day after it gets one empty entry.
                    if(tripTypeNum == 3){
                        ParseObject tripLogForGivenTripId = ParseUtil.getParseObject("TripLog","tripId",tripIdForList);
                        Date datenow = new Date();
                        Date endDate = new Date();
                        if(tripLogForGivenTripId != null){
                            endDate = tripLogForGivenTripId.getCreatedAt();
                        }else{
                            Calendar cal = Calendar.getInstance();
                            cal.add(Calendar.DAY_OF_YEAR,-20);
                            endDate = cal.getTime();
                        }

                        // Example: a start three days before today gives entries for two days ago,
                        // yesterday and today, three in all. A start of today gives none. The
                        // 20-day default gives twenty.
                        Calendar calendarNow= DateToCalendar(datenow);
                        Calendar calendarEndDate  = DateToCalendar(endDate);

                        Date previousDate = endDate;

                        // One empty entry per day from the start date up to today
                        while( calendarNow.get(Calendar.DAY_OF_YEAR) !=  calendarEndDate.get(Calendar.DAY_OF_YEAR))
                        {

                            TripLogObject logObject = new TripLogObject();
                            Calendar calendarPreviousDate = DateToCalendar(previousDate);
                            calendarPreviousDate.add(Calendar.DAY_OF_YEAR,1);
                            Date date = calendarPreviousDate.getTime();
                            previousDate =date;
                            // calendarEndDate moves forward a day each pass, so the loop ends when
                            // it reaches today's day of year. Only the day of year is compared,
                            // not the year.
                            calendarEndDate  = DateToCalendar(date);
                            logObject.logDate =date;
                            tripLogObjectList.add(logObject);
                        }

                        // Reversed so the newest day comes first.
                        tripLogObjectList = reverseList(tripLogObjectList);
                    }else{
                        // Device-based trips are queried with a card id, 1 for Pickup and 2 for
                        // any other type. Other trips are queried with the type string.
                        if(tripForGivenTripId.getIsDeviceBased()) {
                            int cardId = 1;
                            if(tripForGivenTripId.getType().equalsIgnoreCase("Pickup")){
                                cardId = 1;
                            }else{
                                cardId  = 2;
                            }
                            tripLogParseObjects = ParseUtil.getTripLogParseObjects("TripLog","tripId",tripIdForList,cardId);
                        }else{
                            tripLogParseObjects = ParseUtil.getTripLogParseObjects("TripLog","tripId",tripIdForList,tripForGivenTripId.getType());
                        }
                        if(tripLogParseObjects != null && tripLogParseObjects.size() > 0){
                            // Group consecutive log entries by the day they were created
                            List<ParseObject> logObjects = new ArrayList<ParseObject>();
                            // Only neighbouring objects are compared, so the order from ParseUtil
                            // decides the groups. Each group is dated by the createdAt of its last
                            // object. Example: objects created on days 5, 5 and 6 give two
                            // entries. The first holds both day-5 objects and is dated by the
                            // second of them. The second holds the day-6 object.
                            TripLogObject logObject = new TripLogObject();
                            for(int i=0;i< tripLogParseObjects.size();i++){
                                if(i==0) {
                                    logObjects.add(tripLogParseObjects.get(i));
                                    // The size-1 checks close the final group, since no later
                                    // object will trigger the day-change branch.
                                    if(i == tripLogParseObjects.size()-1){
                                        logObject.logObjects = logObjects;
                                        logObject.logDate = tripLogParseObjects.get(i).getCreatedAt();
                                        tripLogObjectList.add(logObject);
                                    }
                                }else{
                                    Calendar firstDay = DateToCalendar(tripLogParseObjects.get(i-1).getCreatedAt());
                                    Calendar secondDay = DateToCalendar(tripLogParseObjects.get(i).getCreatedAt());
                                    if(firstDay.get(Calendar.DAY_OF_YEAR) ==  secondDay.get(Calendar.DAY_OF_YEAR)){
                                        logObjects.add(tripLogParseObjects.get(i));
                                        if(i == tripLogParseObjects.size()-1){
                                            logObject.logObjects = logObjects;
                                            logObject.logDate = tripLogParseObjects.get(i).getCreatedAt();
                                            tripLogObjectList.add(logObject);
                                        }
                                    }else{
                                        // A day change closes the current group under the previous
                                        // object's date, then starts a fresh list and entry for
                                        // this object.
                                        logObject.logObjects = logObjects;
                                        logObject.logDate = tripLogParseObjects.get(i-1).getCreatedAt();
                                        tripLogObjectList.add(logObject);
                                        logObjects = new ArrayList<ParseObject>();
                                        logObject = new TripLogObject();
                                        logObjects.add(tripLogParseObjects.get(i));
                                        if(i == tripLogParseObjects.size()-1){
                                            logObject.logObjects = logObjects;
                                            logObject.logDate = tripLogParseObjects.get(i).getCreatedAt();
                                            tripLogObjectList.add(logObject);
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Nothing is shown once the fragment has left its activity while the task ran.
            if(aBoolean && isAdded()){
            // The adapter gets the application context rather than the activity.
            LogItemRecyclerViewAdapter adapter = new LogItemRecyclerViewAdapter(tripLogObjectList, getActivity().getApplicationContext(),mListener,tripTypeNum);
                recyclerView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails as soon as the fragment attaches.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(TripLogObject tripLogObject);
    }

    /**
     * The Calendar uses the default time zone and locale, so all day comparisons above are by
     * local day.
     */
    public static Calendar DateToCalendar(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }


    /**
     * Returns a new list in reverse order and leaves the argument unchanged. It walks a
     * ListIterator backwards from the end.
     */
    public  List<TripLogObject> reverseList(List<TripLogObject> myList) {
        List<TripLogObject> invertedList = new ArrayList<TripLogObject>(myList.size());
        ListIterator li = myList.listIterator(myList.size());
        while(li.hasPrevious()) {
            invertedList.add((TripLogObject) li.previous());
        }
        return invertedList;
    }
}
