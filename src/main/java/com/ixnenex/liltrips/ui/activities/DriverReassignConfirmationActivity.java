/*
 * Shows a trip leg with its old and new drivers, and on confirm saves the new driver to the server
 * and then to the local trip row. onCreate reads four intent extras: the two driver ids, the local
 * row id under "objectId" and the serialized Trip. It then binds the views and a please-wait
 * loader and fills the labels from the local driver table. Confirming sends one partial Trip save
 * in the background. Only when that save succeeds is the local row loaded by its id, given the new
 * driverId and written back, after which the screen closes.
 */
package com.ixnenex.liltrips.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.models.Driver;
import com.ixnenex.liltrips.models.Trip;
import com.ixnenex.liltrips.utils.DBUtil;
import com.ixnenex.liltrips.utils.uiutils.LilPageLoader;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.sql.SQLException;

/**
 * Asks to confirm the driver change picked in PickAnotherDriverFragment. Confirming writes the new
 * driver to the server Trip, as pickupDriverId or dropDriverId by the leg's type, and to the local
 * trip row, then closes; cancelling closes without changes.
 */
public class DriverReassignConfirmationActivity extends AppCompatActivity implements View.OnClickListener {

    TextView tripNameTextView;
    TextView previousDriverName, previousDriverPhoneNumber;
    TextView latestDriverName, latestDriverPhoneNumber;
    Button confirmButton, cancelButton;
    LilPageLoader progressDialog;

    private String previousDriverId;
    private String latestDriverId;
    /**
     * The "id" column of the local trip row.
     */
    private int tripRowId;
    private Trip tripObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_reassign_confirmation_activity);
        // Called before the DBUtil queries in setDetails and in the save callback.
        DBUtil.updateDatabaseHelper(getApplicationContext());

        previousDriverId = getIntent().getStringExtra("previousDriverId");
        latestDriverId = getIntent().getStringExtra("latestDriverId");
        // 0 when the extra is missing.
        tripRowId = getIntent().getIntExtra("objectId", 0);
        // A deserialized copy, used only for its name, type and server id. The local update
        // reloads the row instead of saving this copy.
        tripObject = (Trip) getIntent().getSerializableExtra("TripObject");

        tripNameTextView = findViewById(R.id.tripName);
        previousDriverName = findViewById(R.id.previousDriverName);
        previousDriverPhoneNumber = findViewById(R.id.previousDriverPhoneNumber);
        latestDriverName = findViewById(R.id.latestDriverName);
        latestDriverPhoneNumber = findViewById(R.id.latestDriverPhoneNumber);
        confirmButton = findViewById(R.id.confirmButton);
        cancelButton = findViewById(R.id.cancelButton);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Built here but shown only while the server save is running.
        progressDialog = new LilPageLoader(this, getString(R.string.please_wait));

        setDetails();
    }

    private void showProgress(boolean show) {
        if (progressDialog != null) {
            if (show)
                progressDialog.show();
            else
                progressDialog.dismiss();
        }
    }

    /**
     * Both drivers come from the local driver table. A driver missing there shows no name.
     */
    private void setDetails() {
        // For example, a trip named "Route a" of type "Pickup" is shown as "ROUTE A - PICKUP".
        tripNameTextView.setText(tripObject.getName().toUpperCase() + " - " + tripObject.getType().toUpperCase());
        try {
            // When no driver is found, the result is null and its two labels keep the text from
            // the layout.
            Driver previousDriver = DBUtil.getDriverForGivenDriverId(previousDriverId);
            if (previousDriver != null) {
                previousDriverName.setText(previousDriver.getName().toUpperCase());
                previousDriverPhoneNumber.setText(previousDriver.getMobile());
            }
            Driver latestDriver = DBUtil.getDriverForGivenDriverId(latestDriverId);
            if (latestDriver != null) {
                latestDriverName.setText(latestDriver.getName().toUpperCase());
                latestDriverPhoneNumber.setText(latestDriver.getMobile());
            }
        } catch (SQLException e) {
            // After a database error the labels stay as they are in the layout, and confirm and
            // cancel still work.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirmButton:
                reassignDriver();
                break;
            case R.id.cancelButton:
                finish();
                break;
        }
    }

    /**
     * Only the driver field of the leg is sent; nothing is fetched first. The local row is changed
     * only after the server accepted the save. A failed save shows a toast and keeps the screen.
     */
    private void reassignDriver() {
        showProgress(true);
        // A new ParseObject given an existing objectId saves as an update of that server row and
        // sends only the fields put on it.
        final ParseObject parseObject = new ParseObject("Trip");
        parseObject.setObjectId(tripObject.getTripId());
        // The match ignores case, so "pickup" also matches. Any other type, including "Drop",
        // updates dropDriverId.
        if (tripObject.getType().equalsIgnoreCase("Pickup")) {
            parseObject.put("pickupDriverId", latestDriverId);
        } else {
            parseObject.put("dropDriverId", latestDriverId);
        }
        // The save runs off the main thread. The Parse SDK calls done back on the main thread, so
        // the views and finish can be used there.
        parseObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Hidden before either branch, so after a failure the screen is usable again for
                // another try.
                showProgress(false);
                if (e == null) {
                    try {
                        // Reloaded by the local row id instead of saving tripObject, so any other
                        // field of the row changed since this screen opened is kept.
                        Trip trip = DBUtil.getTripForGivenId(tripRowId);
                        if (trip != null) {
                            trip.setDriverId(latestDriverId);
                            DBUtil.updateTrip(trip);
                        }
                    } catch (SQLException sqlException) {
                        sqlException.printStackTrace();
                    }
                    // Closes even when the local update failed, because the server already holds
                    // the new driver.
                    finish();
                } else {
                    e.printStackTrace();
                    // The screen stays open with both buttons active, so the user can confirm
                    // again or cancel.
                    Toast.makeText(getApplicationContext(), R.string.please_try_after_sometime, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
