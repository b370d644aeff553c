/*
 * Pages through HelpModel entries, each page an inflated help_item_view showing the entry's
 * message and image. instantiateItem adds the page to the container and returns the view itself as
 * the page key. That is why isViewFromObject compares by identity and destroyItem casts the key
 * back to a View to remove it.
 */
package com.ixnenex.liltrips.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.models.HelpModel;

import java.util.List;

public class CustomPagerAdapter extends PagerAdapter {

    private Context mContext;
    private List<HelpModel> mListData;

    public CustomPagerAdapter(Context context, List<HelpModel> data) {
        mContext = context;
        mListData = data;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup layout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.help_item_view, container, false);
        TextView message = layout.findViewById(R.id.help_message);
        ImageView image = layout.findViewById(R.id.help_image);

        HelpModel itemData = mListData.get(position);
        message.setText(itemData.getMessageSource());
        image.setImageResource(itemData.getImageResId());

        // PagerAdapter leaves adding the page to the adapter, so the view must be in the container
        // before it is returned.
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public int getCount() {
        return mListData.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
