/*
 * Decides the first screen at launch from stored preferences. A logged-in user gets the saved
 * language applied to the app resources and is sent to the navigation drawer screen. Anyone else
 * has the saved language reset to an empty string and is sent to sign-in. Both branches finish
 * this activity, so pressing back on the next screen does not return here.
 */
package com.ixnenex.liltrips.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.preferences.LilTripPreferences;

import java.util.Locale;

public class SplashScreenActivity extends LilTripsBaseActivity {
    //for 3 seconds
    private static final int SPLASH_DURATION = 3;
    //Boolean to check if using back button to move to another screen
    private boolean mIsBackButtonPressed;
    private Handler myhandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        LilTripPreferences mPreferences = new LilTripPreferences(getApplicationContext());
        if (mPreferences.isLoggedIn()) {
            String locale = mPreferences.getUserLocalLanguage();
            if (locale != null) {

                // The resources are updated before the next activity starts, so that activity
                // resolves its strings in the saved language; a null value leaves the device
                // language in place.
                Locale myLocale = new Locale(locale);
                Resources res = getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                conf.locale = myLocale;
                res.updateConfiguration(conf, dm);

            }

            Intent i = new Intent(this, NavDrawerActivity.class);
            i.putExtra("TripId", "");
            startActivity(i);
            finish();
        } else {

            Intent i = new Intent(this, SignInActivity.class);
            mPreferences.setUserLocalLanguage("");
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Only records the press; the default handling still closes the activity.
        mIsBackButtonPressed = true;
        super.onBackPressed();
    }


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_splash_screen;
    }


}
