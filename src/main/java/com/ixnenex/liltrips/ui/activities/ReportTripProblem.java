/*
 * Shows a screen where staff pick one transport incident from a list and report it against a trip
 * through a Parse cloud function. onCreate reads the trip id from the intent, and initUI fills a
 * radio group with incidents from the local database. onClick sends the checked option's incident
 * id to reportProblemToServer. The progress loader is shown before the cloud call and hidden in
 * its callback, and a successful report closes the screen.
 */
package com.ixnenex.liltrips.ui.activities;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.models.TransportIncident;
import com.ixnenex.liltrips.preferences.LilTripPreferences;
import com.ixnenex.liltrips.utils.DBUtil;
import com.ixnenex.liltrips.utils.uiutils.LilPageLoader;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportTripProblem extends AppCompatActivity implements View.OnClickListener {

    @BindView(R.id.sendButton)
    Button sendButton;

    @BindView(R.id.cancelButton)
    Button cancelButton;

    @BindView(R.id.closeIcon)
    ImageView closeIcon;

    /**
     * Looked up with findViewById rather than Butterknife, so initUI and onClick both check it for
     * null.
     */
    RadioGroup radioGroup;
    private String tripId;
    LilPageLoader progressDialog;

    /**
     * When true, a press on the send button does nothing in onClick.
     */
    private boolean isTripCheck = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_trip_problem_activity);
        DBUtil.updateDatabaseHelper(getApplicationContext());
        tripId=getIntent().getStringExtra("objectId");
        // getExtras() must be non-null here, so the launching intent has to carry at least one
        // extra.
        isTripCheck = getIntent().getExtras().getBoolean("isTripCheck", false);
        radioGroup = findViewById(R.id.radioButtonsGroup);
        // Binding must come before initUI, which sets listeners on the bound buttons.
        ButterKnife.bind(this);
        initToolBar();
        initUI();
        // Until this is assigned, showProgress ignores every call.
        progressDialog = new LilPageLoader(this, getString(R.string.please_wait));
    }

    private void initUI() {
        sendButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        closeIcon.setOnClickListener(this);
        try {
            List<TransportIncident> transportIncidents =DBUtil.getAllTransportIncidents();
            if(transportIncidents!=null && transportIncidents.size()>0 && radioGroup!=null) {
                // Sorted by TransportIncident's own ordering, which fixes the order of the buttons
                // on screen.
                Collections.sort(transportIncidents);
                for (int i = 0; i < transportIncidents.size(); i++) {
                    RadioButton rbn = new RadioButton(this);
                    final Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Avenir-Medium.ttf");
                    // The local incident id becomes the view id so getCheckedRadioButtonId can
                    // find the button, while the tag holds the incident id string that is sent to
                    // the server.
                    rbn.setId(transportIncidents.get(i).getId());
                    // Two leading spaces separate the label from the button mark.
                    rbn.setText("  " + transportIncidents.get(i).getIncident());
                    rbn.setTag(transportIncidents.get(i).getIncidentId());
                    rbn.setTextSize(20);
                    rbn.setAllCaps(true);
                    rbn.setTypeface(myTypeface);
                    radioGroup.addView(rbn);
                }
            }
        } catch (SQLException e) {
            // A database error leaves the radio group empty, so no option can be checked.
            e.printStackTrace();
        }
    }

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {

            setSupportActionBar(toolbar);
            try {
                Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
                upArrow.setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
            } catch (Exception e) {
                getSupportActionBar().setHomeAsUpIndicator(null);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title is empty so that only the up arrow shows.
            getSupportActionBar().setTitle("");

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelButton:
            case R.id.closeIcon:
                finish();
                break;
            case R.id.sendButton:
                if (!isTripCheck) {
                    if (radioGroup != null) {
                        // getCheckedRadioButtonId returns -1 when nothing is checked; findViewById
                        // then yields null and a prompt is shown instead.
                        View rb = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                        if (rb != null) {
                            reportProblemToServer((String) rb.getTag());
                        } else {
                            Toast.makeText(getApplicationContext(), "Please chose above options", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow behaves like the system back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showProgress(boolean show) {
        if (progressDialog != null) {
            if (show) {
                progressDialog.show();
            } else {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Sends the incident together with the staff id and staff role from preferences and the trip
     * id from the intent.
     */
    private void reportProblemToServer(String incidentId) {
        showProgress(true);
        LilTripPreferences lilTripPreferences = new LilTripPreferences(getApplicationContext());
        Map<String, String> params = new HashMap<>();
        params.put("incidentId", incidentId);
        params.put("staffId", lilTripPreferences.getUserObjectID());
        params.put("tripId", tripId);
        params.put("staffRole", lilTripPreferences.getUserRole());
        ParseCloud.callFunctionInBackground("function_reportTripIncidents", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                // On a failed call only the loader is hidden, so the screen stays open and the
                // user can retry.
                if (e == null) {
                    try {
                        Toast.makeText(getApplicationContext(), R.string.successfully_reported, Toast.LENGTH_LONG).show();
                        // finish goes through runOnUiThread so it runs on the UI thread whatever
                        // thread delivers the callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                showProgress(false);

            }
        });
    }

}
