/*
 * Shows a stop's children as rows with a rounded photo, a name and a call button. Tapping a photo
 * toggles a selection border and the call button. Each photo tap reports the kid's id to a
 * KidStopListener through onAdd, and the call button reports it through onCall, so a listener must
 * be set before rows can be tapped. Selection lives only in the image's background, and the
 * adapter keeps no selection state of its own.
 */
package com.ixnenex.liltrips.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.listeners.KidStopListener;
import com.ixnenex.liltrips.models.Kid;
import com.ixnenex.liltrips.utils.uiutils.RoundedTransformations;
import com.squareup.picasso.Picasso;

import java.util.List;

public class TripStopChildrenAdapter extends RecyclerView.Adapter<TripStopChildrenAdapter.ViewHolder> {
    private Context context;
    /**
     * When false, every photo is dimmed and made unclickable. Boarded kids are disabled either
     * way.
     */
    private boolean isClickable;
    private List<Kid> items;
    private KidStopListener onItemClickListener;
    private boolean singleStop;

    public interface OnItemClickListener {
        void onItemClick(View view, Kid kid);
    }

    public void setOnItemClickListener(KidStopListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public TripStopChildrenAdapter(List<Kid> items, Context context, boolean isClickable, boolean singleStop) {
        this.items = items;
        this.isClickable = isClickable;
        this.context = context;
        this.singleStop = singleStop;
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.stop_trip_pass_item, parent, false));
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        Kid kid = this.items.get(position);
        // A missing URL is replaced on the Kid object itself, so the change persists across binds
        // and is seen by anything else holding that object.
        if (kid.getImageURL() == null || kid.getImageURL().length() <= 0) {
            kid.setImageURL("noImage");
        }
        boolean emptyImageUrl = true;
        // Any gender other than female, including null and ignoring case, uses the he placeholder
        // and error image; female uses the she images.
        if (kid.getGender() == null || !kid.getGender().equalsIgnoreCase("female")) {
            Context ctx = this.context;
            Picasso.with(ctx).load(kid.getImageURL()).placeholder(ctx.getResources().getDrawable(R.drawable.junior_he_new)).error(ctx.getResources().getDrawable(R.drawable.junior_he_new)).transform(new RoundedTransformations(5, 5)).into(holder.userImage);
        } else {
            Context ctx = this.context;
            Picasso.with(ctx).load(kid.getImageURL()).placeholder(ctx.getResources().getDrawable(R.drawable.junior_she_new)).error(ctx.getResources().getDrawable(R.drawable.junior_she_new)).transform(new RoundedTransformations(5, 5)).into(holder.userImage);
        }
        if (kid.getImageURL() == null || !kid.getImageURL().equals("")) {
            emptyImageUrl = false;
        }
        holder.userName.setText(kid.getName());
        // The tag holds the kid id, which both click handlers cast to String.
        holder.userImage.setTag(kid.getKidId());
        // Views are recycled, so each bind starts the row unselected with no border and no call
        // button.
        holder.userImage.setBackgroundResource(0);
        holder.callButton.setVisibility(View.INVISIBLE);
        holder.userImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggle the selection border and the call button
                if (v instanceof ImageView) {
                    ImageView imageView = (ImageView) v;
                    // A null background is the unselected state. Selecting adds the border and
                    // shows the call button, and deselecting hides the button.
                    if (imageView.getBackground() == null) {
                        imageView.setBackgroundResource(R.drawable.border_image_view);
                        holder.callButton.setVisibility(View.VISIBLE);
                    } else {
                        imageView.setBackgroundResource(0);
                        holder.callButton.setVisibility(View.INVISIBLE);
                    }
                }
                // onAdd fires with the same id on both select and deselect, so the listener must
                // toggle its own state to stay in step with the border.
                TripStopChildrenAdapter.this.onItemClickListener.onAdd((String) v.getTag());
            }
        });
        // This must follow setOnClickListener, which makes the view clickable again. In the
        // reverse order, disabled photos would stay tappable.
        if (!this.isClickable || kid.isBoarded()) {
            holder.userImage.setClickable(false);
            holder.userImage.setAlpha(0.2f);
        } else {
            holder.userImage.setClickable(true);
            holder.userImage.setAlpha(1.0f);
        }
        holder.callButton.setTag(kid.getKidId());
        holder.callButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TripStopChildrenAdapter.this.onItemClickListener.onCall((String) v.getTag());
            }
        });
    }

    public int getItemCount() {
        return this.items.size();
    }

    public List<Kid> getItems() {
        return this.items;
    }

    /**
     * Replaces the list reference without notifying, so call notifyDataSetChanged afterward to
     * redraw.
     */
    public void setItems(List<Kid> items) {
        this.items = items;
    }

    /**
     * Empties the stored list in place, so a list passed in by the caller is emptied too, and then
     * redraws.
     */
    public void clearList() {
        List<Kid> list = this.items;
        if (list != null) {
            list.clear();
            notifyDataSetChanged();
        }
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        public Button callButton;
        public ImageView userImage;
        public TextView userName;

        public ViewHolder(View v) {
            super(v);
            this.userImage = v.findViewById(R.id.passanger_image);
            this.userName = v.findViewById(R.id.passanger_Name);
            this.callButton = v.findViewById(R.id.callButton);
        }
    }
}
