package com.ixnenex.liltrips.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.anthonycr.grant.PermissionsManager;
import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.preferences.LilTripPreferences;
import com.ixnenex.liltrips.ui.fragments.BranchesFragment;
import com.ixnenex.liltrips.ui.fragments.TripsListFragment;
import com.ixnenex.liltrips.utils.DBUtil;

/**
 * Main screen after sign-in. Drivers ("5") and helpers ("6") get their trips list, transport heads
 * ("7") and teachers ("2", "3") the list of branches. The drawer shows who is signed in.
 */
public class NavDrawerActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nav_drawer_activity);
        // Must run before the fragments below read through DBUtil.
        DBUtil.updateDatabaseHelper(getApplicationContext());

        LilTripPreferences pref = new LilTripPreferences(getApplicationContext());

        initToolBar();
        initDrawerHeader(pref);

        String role = pref.getUserRole();
        if (role.equalsIgnoreCase("5") || role.equalsIgnoreCase("6")) {
            // After a recreation the fragment manager restores the fragment itself.
            if (savedInstanceState == null) {
                showFragment(new TripsListFragment());
            }
            // TripsHelpActivity marks the instruction shown as soon as it opens, so it comes up
            // only once.
            if (!pref.isInstructionShown()) {
                startActivity(new Intent(NavDrawerActivity.this, TripsHelpActivity.class));
            }
        } else if (role.equalsIgnoreCase("2") || role.equalsIgnoreCase("3")
                || role.equalsIgnoreCase("7")) {
            if (savedInstanceState == null) {
                showFragment(new BranchesFragment());
            }
        }
    }

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
    }

    private void initDrawerHeader(LilTripPreferences pref) {
        TextView userName = findViewById(R.id.nav_user_name);
        TextView userPhoneNumber = findViewById(R.id.nav_user_phone_number);
        userName.setText(pref.getUserFullName());
        userPhoneNumber.setText(pref.getUserPhoneNumber());
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The trips list asks for location through PermissionsManager with this activity, so the
     * answer is handed back to it here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    /**
     * android:onClick of the trips list layouts resolves on this activity; the click is handed to
     * the trips list fragment.
     */
    public void onClickDevice(View view) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof TripsListFragment) {
            ((TripsListFragment) fragment).onClickDevice(view);
        }
    }

    public void onClickChangeTrip(View view) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof TripsListFragment) {
            ((TripsListFragment) fragment).onClickChangeTrip(view);
        }
    }
}
