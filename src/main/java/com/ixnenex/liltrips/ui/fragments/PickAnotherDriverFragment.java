/*
 * Lets the user choose a replacement driver for the trip named by the hosting
 * TripBranchesDetailsActivity, from the drivers stored locally, then passes the old driver, the
 * new driver and the trip to DriverReassignConfirmationActivity. The list is built once the
 * activity exists and leaves out the trip's current driver. Tapping a row stores that driver's id
 * in driverId, which the reassign button then reads. The host must be TripBranchesDetailsActivity,
 * because both the list and the button cast getActivity() to it.
 */
package com.ixnenex.liltrips.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.adapters.PickAnotherDriverAdapter;
import com.ixnenex.liltrips.models.Driver;
import com.ixnenex.liltrips.models.Trip;
import com.ixnenex.liltrips.ui.activities.DriverReassignConfirmationActivity;
import com.ixnenex.liltrips.ui.activities.TripBranchesDetailsActivity;
import com.ixnenex.liltrips.utils.DBUtil;
import com.ixnenex.liltrips.utils.uiutils.LilPageLoader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PickAnotherDriverFragment extends Fragment implements
    PickAnotherDriverAdapter.OnItemClickListener, View.OnClickListener {

  RecyclerView recyclerView;
  Button reassignTrip;
  RadioGroup radioGroup;
  Button Back;
  PickAnotherDriverAdapter adapter;
  LilPageLoader pageLoader;
  /**
   * Set only by onItemClick; while it is null or empty, the reassign button does nothing.
   */
  private String driverId;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View rootView = inflater.inflate(R.layout.pick_another_driver_fragment, container, false);
    recyclerView = rootView.findViewById(R.id.recycler_view);
    reassignTrip = rootView.findViewById(R.id.reassignTrip);
    radioGroup = rootView.findViewById(R.id.radioButtonsGroup);
    Back = rootView.findViewById(R.id.goBack);
    Back.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Swaps this picker for a new stops list in the tripDeatilsContent container; the
        // transaction is not added to the back stack.
        TripBranchesStopsListFragment rf = new TripBranchesStopsListFragment();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.tripDeatilsContent, rf);
        ft.commit();
      }
    });
    return rootView;
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this.getActivity());
    ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(mLayoutManager);
    // The fragment is the click listener only for this button, so onClick handles just
    // reassignTrip.
    reassignTrip.setOnClickListener(this);
    setDataToListView();
  }

  /**
   * Shows or dismisses the page loader.
   */
  private void showProgress(boolean shouldShow) {
    if (pageLoader != null) {
      if (shouldShow) {
        pageLoader.show();
      } else {
        pageLoader.dismiss();
      }
    }
  }

  /**
   * Example: stored drivers A, B and C, with B on the trip, list A and C. If the current driver is
   * the only stored driver, no adapter is set and the list stays empty.
   */
  private void setDataToListView() {
    try {
      List<Driver> allDrivers = DBUtil.getAllDrivers();
      List<Driver> driversFiltered = new ArrayList<>();
      Trip previousTrip = DBUtil.getTripForGivenId(
          ((TripBranchesDetailsActivity) getActivity()).getTripId());
      String currentDriverId = previousTrip.getDriverId();
      // Offer every driver except the one currently assigned to the trip
      for (Driver driver : allDrivers) {
        if (!currentDriverId.equals(driver.getDriverId())) {
          driversFiltered.add(driver);
        }
      }
      if (driversFiltered.size() > 0) {
        adapter = new PickAnotherDriverAdapter(driversFiltered);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
      }
    } catch (SQLException exc) {
      exc.printStackTrace();
    }
  }

  /**
   * Adds one radio button per stored driver to radioGroup. Each button's id is the driver's local
   * id, its tag is the Parse driver id, and its label is HTML with the name above the phone
   * number, in the Avenir font.
   */
  private void initUI() {
    try {
      List<Driver> allDrivers = DBUtil.getAllDrivers();
      if (allDrivers != null && allDrivers.size() > 0 && radioGroup != null) {
        for (Driver driver : allDrivers) {
          RadioButton rb = new RadioButton(getContext());
          Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Avenir-Medium.ttf");
          Spanned driverLabel = Html
              .fromHtml("<body><font size=24>  " + driver.getName() + "</font>\n<font size=14>  "
                  + driver.getMobile() + "</font></body>");
          String name = driver.getName();
          String phone = driver.getMobile();
          SpannableString nameText = new SpannableString(name);
          nameText.setSpan(new AbsoluteSizeSpan(24), 0, name.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
          SpannableString phoneText = new SpannableString(phone);
          phoneText.setSpan(new AbsoluteSizeSpan(14), 0, phone.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
          TextUtils.concat(nameText, " \n", phoneText);
          rb.setId(driver.getId());
          rb.setText(driverLabel);
          rb.setTag(driver.getDriverId());
          rb.setAllCaps(true);
          rb.setTypeface(font);
          radioGroup.addView(rb);
        }
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  @Override public void onItemClick(View v, String driver_id) {
    // The whole adapter is refreshed, so every row is redrawn after a new pick.
    this.driverId = driver_id;
    adapter.notifyDataSetChanged();
  }

  @Override public void onClick(View view) {
    switch (view.getId()) {
      case R.id.reassignTrip:
        if (this.driverId != null && !this.driverId.isEmpty()) {
          try {
            showProgress(true);
            String previousDriverIdObjectId;
            Trip currentTrip = DBUtil
                .getTripForGivenId(((TripBranchesDetailsActivity) getActivity()).getTripId());
            previousDriverIdObjectId = currentTrip.getDriverId();
            String latestDriverIdObjectId = this.driverId;
            // A trip whose status is "1" cannot be reassigned; only a dismissable dialog is shown.
            // Any other status goes on to confirmation.
            if (currentTrip.getStatus().equalsIgnoreCase("1")) {
              new AlertDialog.Builder(getContext())
                  .setTitle(R.string.cannot_change_driver).setCancelable(true)
                  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                    }
                  }).show();
            } else {
              Intent i = new Intent(getActivity(), DriverReassignConfirmationActivity.class);
              i.putExtra("previousDriverId", previousDriverIdObjectId);
              i.putExtra("latestDriverId", latestDriverIdObjectId);
              // objectId carries the local row id from getId, not the Parse trip id. The whole
              // Trip also travels as an extra, which the language requires to be Serializable or
              // Parcelable.
              i.putExtra("objectId", currentTrip.getId());
              i.putExtra("TripObject",currentTrip);
              startActivity(i);
              // Finishes the host, so going back from the confirmation screen does not return to
              // this picker.
              getActivity().finish();
            }
          } catch (Exception exception) {
            showProgress(false);
            Toast.makeText(getContext(), R.string.please_try_after_sometime, Toast.LENGTH_LONG).show();
          }
        }
        break;
    }
  }

}
