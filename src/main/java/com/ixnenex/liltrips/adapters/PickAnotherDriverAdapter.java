/*
 * Shows drivers as rows with the name in upper case and the mobile number, and shows innerDot on
 * the row whose id equals selectedDriverId. onBindViewHolder tags each row with the driver id and
 * sets a click handler on driverLayout. That handler stores the id in selectedDriverId and passes
 * it to the listener. The dot state is worked out only during binding, from selectedDriverId as it
 * is at that moment.
 */
package com.ixnenex.liltrips.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.models.Driver;

import java.util.List;

public class PickAnotherDriverAdapter extends RecyclerView.Adapter<PickAnotherDriverAdapter.ViewHolder> {

    public static interface OnItemClickListener {

        void onItemClick(View view, String data);
    }


    private OnItemClickListener onItemClickListener;
    /**
     * Public and read on every bind. It holds the id from the latest tap or whatever a caller
     * assigns.
     */
    public String selectedDriverId = "";
    private List<Driver> items;

    public PickAnotherDriverAdapter(List<Driver> items) {
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pick_driver_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Driver item = items.get(position);
        holder.driverName.setText(item.getName().toUpperCase());
        holder.driverPhoneNumber.setText(item.getMobile());
        holder.itemView.setTag(item.getDriverId());
        holder.driverLayout.setTag(item.getDriverId());
        // Ids are compared ignoring case. Other rows get INVISIBLE rather than GONE, so the dot
        // still takes up its layout space.
        if (selectedDriverId.equalsIgnoreCase(item.getDriverId()))
            holder.InnerDot.setVisibility(View.VISIBLE);
        else holder.InnerDot.setVisibility(View.INVISIBLE);
        holder.driverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id comes from the holder's itemView tag, so after recycling it belongs to
                // the driver currently bound rather than the one bound when this listener was
                // created. The listener receives the driverLayout view.
                String id = (String) holder.itemView.getTag();
                selectedDriverId = id;
                if (onItemClickListener != null)
                    onItemClickListener.onItemClick(v, id);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView driverName, driverPhoneNumber;
        public ImageView InnerDot, circle;
        public RelativeLayout driverLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            driverName = itemView.findViewById(R.id.driverName);
            driverPhoneNumber = itemView.findViewById(R.id.driverPhoneNumber);
            InnerDot = itemView.findViewById(R.id.innerDot);
            circle = itemView.findViewById(R.id.cricel);
            driverLayout = itemView.findViewById(R.id.driverLayout);
        }
    }
}
