package com.ixnenex.liltrips.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base for activities that only name their layout: onCreate sets getLayoutResource() as the
 * content view.
 */
public abstract class LilTripsBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());
    }

    /**
     * The layout set as this activity's content view.
     */
    protected abstract int getLayoutResource();
}
