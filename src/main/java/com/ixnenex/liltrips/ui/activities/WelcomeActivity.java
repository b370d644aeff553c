/*
 * Shows a welcome screen whose single button opens NavDrawerActivity. No task flags or finish call
 * are used, so Back from that screen returns here.
 */
package com.ixnenex.liltrips.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixnenex.liltrips.R;

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    @BindView(R.id.checkTripsButton)
    Button checkTripsButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
        ButterKnife.bind(this);

        checkTripsButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){

            // The view is matched by id, so clicks from other views that share this listener are
            // ignored.
            case R.id.checkTripsButton:
                startActivity(new Intent(WelcomeActivity.this, NavDrawerActivity.class));
                break;
        }
    }


}
