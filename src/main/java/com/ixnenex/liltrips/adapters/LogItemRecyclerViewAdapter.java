/*
 * Lists TripLogObject entries, each row showing a date plus start and end times taken from the
 * entry's ParseObject logs. onBindViewHolder fills a ViewHolder from the list and builds the date
 * text through DateToCalendar and displayCalendar. It shows or hides the time lines depending on
 * tripTypeNum, and a row tap passes the bound TripLogObject to the fragment's listener.
 */
package com.ixnenex.liltrips.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.models.TripLogObject;
import com.ixnenex.liltrips.ui.fragments.TripLogFragment;
import com.parse.ParseObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link TripLogObject} and makes a call to the
 * given {@link TripLogFragment.OnListFragmentInteractionListener} when an item is clicked.
 */
public class LogItemRecyclerViewAdapter extends RecyclerView.Adapter<LogItemRecyclerViewAdapter.ViewHolder> {

    /**
     * Times print in 12-hour form with a day-half marker, for example "02:05 PM" in an English
     * locale. TIME_FORMAT is a compile-time constant, so it already has its value when this field
     * initializer runs.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);
    private static final String TIME_FORMAT = "hh:mm a";
    /**
     * Indexed by Calendar.MONTH, which runs from 0 to 11, so index 8 gives "Sept".
     */
    private final String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sept", "Oct", "Nov", "Dec"};
    private List<TripLogObject> tripLogObjectList;
    private Context context;
    private TripLogFragment.OnListFragmentInteractionListener mListener;
    /**
     * Set by the caller. A value of 3 hides both time lines in onBindViewHolder, and any other
     * value shows them.
     */
    private int tripTypeNum = 0;

    public LogItemRecyclerViewAdapter(List<TripLogObject> tripLogs,
                                      Context context,
                                      TripLogFragment.OnListFragmentInteractionListener listener, int tripTypeNum) {
        tripLogObjectList = tripLogs;
        this.context = context;
        this.tripTypeNum = tripTypeNum;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_logitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = tripLogObjectList.get(position);
        TripLogObject tripLogObject = tripLogObjectList.get(position);
        DateFormat df = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());

        // displayCalendar below replaces this locale date text straight away, so the row ends up
        // with the month-name form.
        holder.mDateView.setText(df.format(tripLogObject.logDate));
        displayCalendar(DateToCalendar(tripLogObject.logDate), holder);
        // Both lines start as "--" placeholders, so a missing start or end entry still shows a
        // dash. A log whose tripStartStop equals "Start", ignoring case, sets the start time, and
        // every other log sets the end time. A later log overwrites an earlier one.
        if (tripLogObject.logObjects != null && tripLogObject.logObjects.size() > 0) {
            holder.mContentView.setText("Trip Started at: --");
            holder.mContentViewTwo.setText("Trip Ended at: --");
            for (ParseObject item :
                    tripLogObject.logObjects) {
                if (item.getString("tripStartStop").equalsIgnoreCase("Start"))
                    holder.mContentView.setText("Trip Started at: " + timeFormat.format(item.getCreatedAt()));
                else
                    holder.mContentViewTwo.setText("Trip Ended at: " + timeFormat.format(item.getCreatedAt()));
            }
        }
        if (tripTypeNum == 3) {
            holder.mContentView.setVisibility(View.GONE);
            holder.mContentViewTwo.setVisibility(View.GONE);
        } else {
            holder.mContentView.setVisibility(View.VISIBLE);
            holder.mContentViewTwo.setVisibility(View.VISIBLE);
        }
        // The handler reads holder.mItem at tap time, so it passes whichever entry the holder is
        // bound to at that moment.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the listener that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    /**
     * Builds the text from the calendar fields; for example MONTH 8 and DATE 7 give "Sept 7 , "
     * followed by the year.
     */
    private void displayCalendar(Calendar calendar, ViewHolder holder) {

        int date = calendar.get(Calendar.DATE);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        holder.mDateView.setText(months[month] + " " + date + " , " + year);
    }
    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are shown.
        if (tripLogObjectList != null)
            return tripLogObjectList.size();
        else
            return 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mDateView;
        public final TextView mContentView;
        public final TextView mContentViewTwo;
        public TripLogObject mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mDateView = view.findViewById(R.id.item_number);
            mContentView = view.findViewById(R.id.content);
            mContentViewTwo = view.findViewById(R.id.content_two);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    /**
     * Uses Calendar.getInstance, so the day, month and year are read in the device's default time
     * zone.
     */
    public static Calendar DateToCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }
}
