/*
 * Shows a trip's stops as numbered RecyclerView rows, each with its pickup or drop time, a count
 * of children from the database and a status label. Progress comes from the trip status and from
 * the index and status of the last reached stop given to the constructor. Rows up to that index
 * read completed or reached, the next row is highlighted, and later rows are dimmed. Row taps go
 * through the adapter itself, which passes the row's Stop to a registered listener after a short
 * delay; the Stop is stored as the row view's tag when the row binds.
 */
package com.ixnenex.liltrips.adapters;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.models.Kid;
import com.ixnenex.liltrips.models.Stop;
import com.ixnenex.liltrips.models.Trip;
import com.ixnenex.liltrips.utils.DBUtil;
import com.ixnenex.liltrips.utils.DateUtil;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TripBranchesStopListAdapter extends RecyclerView.Adapter<TripBranchesStopListAdapter.ViewHolder> implements View.OnClickListener {
    private List<Stop> items;
    /**
     * Position of the last stop reached. A negative value means none, which dims every row and
     * marks no row as next.
     */
    private int lastStopIndex;
    /**
     * Status of that last stop; "0" changes its label from completed to reached. It must be
     * non-null when the row at lastStopIndex binds while the trip is not completed.
     */
    private String lastStopStatus;
    private OnItemClickListener onItemClickListener;
    private Trip trip;

    public interface OnItemClickListener {
        void onItemClick(View view, Stop stop);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public TripBranchesStopListAdapter(List<Stop> items, Trip trip, int lastStopIndex, String status) {
        this.items = items;
        this.trip = trip;
        this.lastStopIndex = lastStopIndex;
        this.lastStopStatus = status;
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_branches_stop_item, parent, false);
        view.setOnClickListener(this);
        return new ViewHolder(view);
    }

    /**
     * Wraps a Date in a Calendar for the default time zone and locale. It keeps no state and is
     * not called by this adapter's binding.
     */
    public static Calendar toCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        Stop item = items.get(position);
        // Row numbers are one-based, so position 0 shows 1.
        holder.itemCount.setText("" + (position + 1));
        StringBuilder time = new StringBuilder();
        Trip trip = this.trip;
        if (trip != null) {
            String type = trip.getType();
            // Only the types Pickup and Drop, compared ignoring case, add a time; any other type
            // leaves it out. The type must be non-null.
            if (type.equalsIgnoreCase("Pickup")) {
                Date date = item.getPickupTime();
                String pickUpAmorPm = "PM";
                // Hours 0 to 11 give AM and 12 to 23 give PM, so 14:05 gets PM, and a null time
                // also gets AM. The trailing space in the hh:mm pattern separates the suffix from
                // the time.
                if (date == null || date.getHours() <= 11) {
                    pickUpAmorPm = "AM";
                }
                time.append(DateUtil.getTimeInGivenFormat(item.getPickupTime(), new SimpleDateFormat("hh:mm ")) + pickUpAmorPm);
            } else if (type.equalsIgnoreCase("Drop")) {
                Date dropDate = item.getDropUpTime();
                String dropOffAmorPm = "PM";
                if (dropDate == null || dropDate.getHours() <= 11) {
                    dropOffAmorPm = "AM";
                }
                time.append(DateUtil.getTimeInGivenFormat(item.getDropUpTime(), new SimpleDateFormat("hh:mm ")) + dropOffAmorPm);
            }
        }
        try {
            // One database lookup runs on each bind. When it finds children, the text becomes, for
            // example, "08:30 AM, 3 children"; when it finds none or throws, only the time shows.
            List<Kid> kids = DBUtil.getKidForGivenStopId(item.getStopId());
            if (kids != null && kids.size() > 0) {
                time.append(", ");
                time.append(kids.size());
                time.append(" children");
            }
        } catch (SQLException e) {
        }
        holder.stopTimeAndPass.setText(time);
        holder.stopName.setText(item.getName());
        // Holders are recycled: the sizes the next stop enlarges are reset for every other row.
        holder.stopTimeAndPass.setTextSize(14.0f);
        holder.stopName.setTextSize(18.0f);
        // A completed trip (status "2") marks every row completed, whatever lastStopIndex is. Both
        // this.trip and its status must be non-null here.
        if (this.trip.getStatus().equalsIgnoreCase("2")) {
            // View.INVISIBLE (used below) keeps the label's space in the layout.
            holder.stopStatus.setVisibility(View.VISIBLE);
            holder.stopStatus.setText(R.string.completed);
            holder.stopStatus.setTextColor(holder.stopStatus.getContext().getResources().getColor(R.color.colorGreen));
            holder.itemCount.setBackgroundResource(R.drawable.rounded_button_gray);
            holder.stopTimeAndPass.setTextColor(holder.stopStatus.getContext().getResources().getColor(R.color.colorGray));
            holder.stopName.setTextColor(holder.stopStatus.getContext().getResources().getColor(R.color.colorGray));
        } else {
            // Shown unless a branch below hides it, as a recycled holder may have been hidden.
            holder.stopStatus.setVisibility(View.VISIBLE);
            int lastIndex = this.lastStopIndex;
            // With lastStopIndex 2, rows 0 to 2 read completed, and row 2 reads reached if its
            // status is "0". Row 3 is highlighted as next with larger text, and rows 4 onward are
            // dimmed with the label hidden.
            if (lastIndex >= 0) {
                if (position <= lastIndex) {
                    holder.stopStatus.setText(R.string.completed);
                    holder.stopStatus.setTextColor(holder.stopStatus.getContext().getResources().getColor(R.color.colorGreen));
                    if (position == this.lastStopIndex && this.lastStopStatus.equals("0")) {
                        holder.stopStatus.setText(R.string.reached);
                        holder.stopStatus.setTextColor(holder.stopStatus.getContext().getResources().getColor(R.color.colorPrimaryBlue));
                    }
                    holder.itemCount.setBackgroundResource(R.drawable.rounded_button_gray);
                    holder.stopTimeAndPass.setTextColor(holder.stopStatus.getContext().getResources().getColor(R.color.colorGray));
                    holder.stopName.setTextColor(holder.stopStatus.getContext().getResources().getColor(R.color.colorGray));
                } else if (position != this.lastStopIndex + 1) {
                    holder.stopStatus.setVisibility(View.INVISIBLE);
                    holder.itemCount.setBackgroundResource(R.drawable.rounded_button_gray);
                    holder.stopTimeAndPass.setTextColor(holder.stopStatus.getContext().getResources().getColor(R.color.colorGray));
                    holder.stopName.setTextColor(holder.stopStatus.getContext().getResources().getColor(R.color.colorGray));
                } else {
                    holder.stopStatus.setText(R.string.next_bold);
                    holder.stopStatus.setTextColor(holder.stopStatus.getContext().getResources().getColor(R.color.colorNextOrange));
                    holder.itemCount.setBackgroundResource(R.drawable.rounded_button);
                    holder.stopTimeAndPass.setTextColor(holder.stopStatus.getContext().getResources().getColor(R.color.colorPrimaryDark));
                    holder.stopName.setTextColor(holder.stopStatus.getContext().getResources().getColor(R.color.colorPrimaryDark));
                    holder.stopTimeAndPass.setTextSize(20.0f);
                    holder.stopName.setTextSize(36.0f);
                }
            } else {
                holder.stopStatus.setVisibility(View.INVISIBLE);
                holder.itemCount.setBackgroundResource(R.drawable.rounded_button_gray);
                holder.stopTimeAndPass.setTextColor(holder.stopStatus.getContext().getResources().getColor(R.color.colorGray));
                holder.stopName.setTextColor(holder.stopStatus.getContext().getResources().getColor(R.color.colorGray));
            }
        }
        // The tag carries the Stop to onClick, which reads it only when the delayed runnable runs.
        holder.itemView.setTag(item);
    }

    public int getItemCount() {
        return this.items.size();
    }

    /**
     * The listener is called about 200 ms after the tap, on the looper of the thread that handled
     * the click. The Stop is read from the view's tag at that moment, not at tap time.
     */
    public void onClick(View v) {
        if (this.onItemClickListener != null) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    onItemClickListener.onItemClick(v, (Stop) v.getTag());
                }
            }, 200);
        }
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView itemCount;
        public LinearLayout detailsLayout;
        public TextView stopName;
        public TextView stopStatus;
        public TextView stopTimeAndPass;

        /**
         * Looks up the row's child views once, so every bind reuses them instead of searching the
         * layout again.
         */
        public ViewHolder(View v) {
            super(v);
            this.itemCount = v.findViewById(R.id.itemCount);
            this.stopTimeAndPass = v.findViewById(R.id.stopTimeAndPass);
            this.stopName = v.findViewById(R.id.stopName);
            this.stopStatus = v.findViewById(R.id.stopStatus);
            this.detailsLayout = v.findViewById(R.id.details_Layout);
        }
    }
}
