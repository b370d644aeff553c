/*
 * Shows the user's trips as rows with the name and type in upper case and a status label and
 * frequency label. Device-based trips also get an info icon and a disabled-state label. A row's
 * look depends on the trip's status, type number and device flags. It also depends on the user
 * role read from LilTripPreferences, which decides whether completed trips are dimmed. Row taps go
 * through the adapter, which passes the tagged Trip to a registered listener after a short delay.
 */
package com.ixnenex.liltrips.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.models.Trip;
import com.ixnenex.liltrips.preferences.LilTripPreferences;

import java.util.List;

public class TripsListAdapter extends RecyclerView.Adapter<TripsListAdapter.ViewHolder> implements View.OnClickListener {
    private List<Trip> items;
    private Context context;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, Trip trip);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public TripsListAdapter(List<Trip> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trips_list_item, parent, false);
        view.setOnClickListener(this);
        return new ViewHolder(view);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        Trip item = items.get(position);
        // Name and type must be non-null, since both are upper-cased directly.
        holder.tripName.setText(item.getName().toUpperCase());
        holder.tripDec.setText(item.getType().toUpperCase());
        // Label first, then opacity. setLayoutForStatus sets alpha on every call, so the disabled
        // dimming further down must run after it or it would be undone.
        setTextForStatus(item.getStatus(), holder.tripCancelDetails);
        setLayoutForStatus(item.getStatus(), holder.mainLayout);
        // getTripTypeNum() is unboxed, so it must be non-null. Type 3 hides the type, frequency
        // and status views.
        if (item.getTripTypeNum().intValue() == 3) {
            holder.tripDec.setVisibility(View.GONE);
            holder.tripFrequency.setVisibility(View.GONE);
            holder.tripCancelDetails.setVisibility(View.GONE);
        } else {
            holder.tripDec.setVisibility(View.VISIBLE);
            holder.tripFrequency.setVisibility(View.VISIBLE);
            holder.tripCancelDetails.setVisibility(View.VISIBLE);
        }
        // The info image and the state label carry the Trip as well as the row, so a handler on
        // either can read it.
        holder.tripInfoImage.setTag(item);
        holder.tripState.setTag(item);
        // A disabled device-based trip shows the state label underlined and dims the whole row to
        // 0.4, whatever its status. Trips that are not device-based hide both extras.
        if (item.getIsDeviceBased()) {
            holder.tripInfoImage.setVisibility(View.VISIBLE);
            if (item.getIsDisabled()) {
                holder.tripState.setVisibility(View.VISIBLE);
                holder.mainLayout.setAlpha(0.4f);
                // OR keeps the flags already set.
                holder.tripState.setPaintFlags(holder.tripState.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            } else {
                holder.tripState.setVisibility(View.GONE);
            }
        } else {
            holder.tripInfoImage.setVisibility(View.GONE);
            holder.tripState.setVisibility(View.GONE);
        }
        setFrequencyText(item, holder);
        holder.itemView.setTag(item);
    }

    /**
     * Frequency codes "1" to "5" map to day-set strings, and any other code clears the label. The
     * frequency must be non-null.
     */
    public void setFrequencyText(Trip item, ViewHolder holder) {
        if (item.getFrequency().equalsIgnoreCase("1")) {
            holder.tripFrequency.setText(R.string.weekdays);
        } else if (item.getFrequency().equalsIgnoreCase("2")) {
            holder.tripFrequency.setText(R.string.all_week);
        } else if (item.getFrequency().equalsIgnoreCase("3")) {
            holder.tripFrequency.setText(R.string.weekends);
        } else if (item.getFrequency().equalsIgnoreCase("4")) {
            holder.tripFrequency.setText(R.string.weekdays_sat);
        } else if (item.getFrequency().equalsIgnoreCase("5")) {
            holder.tripFrequency.setText(R.string.weekays_sun);
        } else {
            holder.tripFrequency.setText("");
        }
    }

    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Calls the listener about 200 ms after the tap, reading the Trip from the row's tag when the
     * runnable runs.
     */
    public void onClick(View v) {
        if (this.onItemClickListener != null) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    onItemClickListener.onItemClick(v, (Trip) v.getTag());
                }
            }, 200);
        }
    }

    /**
     * Codes 0, 1 and 2 give not started in red, in progress in green and completed in gray. Any
     * other code leaves the view's text and color as they were.
     */
    private void setTextForStatus(String status, TextView view) {
        if (status.equalsIgnoreCase("0")) {
            view.setText(R.string.not_started);
            view.setTextColor(view.getContext().getResources().getColor(R.color.colorRed));
        } else if (status.equalsIgnoreCase("1")) {
            view.setText(R.string.in_progress);
            view.setTextColor(view.getContext().getResources().getColor(R.color.colorGreen));
        } else if (status.equalsIgnoreCase("2")) {
            view.setText(R.string.completed);
            view.setTextColor(view.getContext().getResources().getColor(R.color.colorGray));
        }
    }

    /**
     * Only completed trips (status "2") can be dimmed, and only for roles other than "2", "3" and
     * "7". For example, status "2" with role "5" gives 0.4, while status "1" gives 1.0 for any
     * role. The role must be non-null when the status is "2".
     */
    private void setLayoutForStatus(String status, RelativeLayout relativeLayout) {
        // A fresh LilTripPreferences is built on each call to read the current role.
        LilTripPreferences preferences = new LilTripPreferences(this.context);
        if (!status.equalsIgnoreCase("2")) {
            relativeLayout.setAlpha(1.0f);
        } else if (preferences.getUserRole().equalsIgnoreCase("2") || preferences.getUserRole().equalsIgnoreCase("3")) {
            relativeLayout.setAlpha(1.0f);
        } else if (preferences.getUserRole().equalsIgnoreCase("7")) {
            relativeLayout.setAlpha(1.0f);
        } else {
            relativeLayout.setAlpha(0.4f);
        }
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout mainLayout;
        public TextView tripCancelDetails;
        public TextView tripDec;
        public TextView tripFrequency;
        public ImageView tripInfoImage;
        public TextView tripName;
        public TextView tripState;
        public TextView tripTimeDate;

        /**
         * Looks up each row's child views once, for reuse across binds.
         */
        public ViewHolder(View v) {
            super(v);
            this.tripName = v.findViewById(R.id.tripName);
            this.tripDec = v.findViewById(R.id.tripDec);
            this.tripCancelDetails = v.findViewById(R.id.tripCancelDetails);
            this.tripTimeDate = v.findViewById(R.id.tripTimeDate);
            this.mainLayout = v.findViewById(R.id.mainLayout);
            this.tripFrequency = v.findViewById(R.id.tripTimeDate);
            this.tripInfoImage = v.findViewById(R.id.trip_info_image);
            this.tripState = v.findViewById(R.id.trip_sate);
        }
    }
}
