/*
 * Shows a list of School branches. Each row has the branch name in upper case and a summary line
 * built from DBUtil counts, and a tapped row hands its School to a listener. onCreateViewHolder
 * inflates branches_item and makes the adapter the row's click handler. onBindViewHolder fills the
 * text and stores the School as the row view's tag, and onClick reads that tag back.
 */
package com.ixnenex.liltrips.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.models.Driver;
import com.ixnenex.liltrips.models.School;
import com.ixnenex.liltrips.models.Trip;
import com.ixnenex.liltrips.utils.DBUtil;

import java.util.List;

public class BranchesAdapter extends RecyclerView.Adapter<BranchesAdapter.ViewHolder> implements View.OnClickListener {

    public static interface OnItemClickListener {
        void onItemClick(View view, School data);
    }

    private Context context;
    private OnItemClickListener onItemClickListener;

    /**
     * Read by position during binding; its size is the item count, and it is the same list
     * reference passed to the constructor.
     */
    private List<School> items;

    public BranchesAdapter(List<School> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.branches_item, parent, false);
        // Every row view shares this adapter as its listener, so onClick tells rows apart only by
        // the tag set in onBindViewHolder.
        v.setOnClickListener(this);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        School item = items.get(position);
        holder.branchName.setText(item.getName().toUpperCase());
        try {
            // DBUtil is queried on every bind. The trip count is per branch, looked up by
            // schoolId, while the driver count is the size of the whole getAllDrivers list.
            List<Driver> drivers = DBUtil.getAllDrivers();
            List<Trip> trips = DBUtil.getTripForGivenBranchId(item.getSchoolId());
            StringBuilder builder = new StringBuilder();
            // With 3 trips and 2 drivers this gives "3 " and the trips string, then ", 2 " and the
            // drivers string; with no drivers the driver part is left out.
            if (trips != null && trips.size() > 0) {
                builder.append(trips.size());
                builder.append(" ");
                builder.append(context.getApplicationContext().getResources().getString(R.string.trips));
            } else {
                builder.append("0  ");
                builder.append(context.getApplicationContext().getResources().getString(R.string.trips));
            }
            if (drivers != null && drivers.size() > 0) {

                builder.append(", ");
                builder.append(drivers.size());
                builder.append(" ");
                builder.append(context.getApplicationContext().getResources().getString(R.string.drivers));
            }
            holder.branchDec.setText(builder);
        } catch (Exception e) {

        }
        holder.itemView.setTag(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(final View v) {
        if (onItemClickListener != null) {
            // The listener runs 200 ms after the tap, on a Handler tied to the calling thread's
            // looper, and gets the tapped row view and the School from its tag.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onItemClickListener.onItemClick(v, (School) v.getTag());
                }
            }, 200);
        }
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView branchName, branchDec;

        public ViewHolder(View itemView) {
            super(itemView);
            branchName = itemView.findViewById(R.id.branchName);
            branchDec = itemView.findViewById(R.id.branchTipandDriverDetails);
        }
    }
}
