package com.ixnenex.liltrips.utils.uiutils;

import android.content.Context;
import android.widget.ImageView;

/**
 * The image view that shows the loading animation. It shows its drawable like any ImageView.
 */
public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }
}
