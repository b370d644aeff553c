/*
 * Fetches every branch and its trips for the current user from a Parse cloud function, rewrites
 * the local schools, stops and trips tables from the answer, then reloads the local driver table
 * and fills the list with the stored schools sorted by name. Control runs from onResume to
 * getDataForCenterHead and, for roles "2" and "7", through getSchoolFromParseBySchoolId, then
 * getDriverList and finally setDataToListView. Each step is started from the previous step's
 * callback, so the list is set only after the earlier calls have returned without a Parse error.
 * isFirst is shared by onResume and the fetch, so the full loading layout appears only on the
 * first load. After each branch answer, a background version check may show a blocking update
 * dialog, and tapping a branch opens its trips.
 */
package com.ixnenex.liltrips.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.adapters.BranchesAdapter;
import com.ixnenex.liltrips.models.Driver;
import com.ixnenex.liltrips.models.School;
import com.ixnenex.liltrips.models.Trip;
import com.ixnenex.liltrips.preferences.LilTripPreferences;
import com.ixnenex.liltrips.ui.activities.TripsBranchListActivity;
import com.ixnenex.liltrips.utils.DBUtil;
import com.ixnenex.liltrips.utils.ParseUtil;
import com.ixnenex.liltrips.utils.uiutils.GifImageView;
import com.ixnenex.liltrips.utils.uiutils.SimpleDividerItemDecoration;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Lists the branches (schools) with their trips and opens the trips of a selected branch.
 */
public class BranchesFragment extends Fragment implements BranchesAdapter.OnItemClickListener {

  RecyclerView recyclerView;
  TextView errorTextView;
  RelativeLayout errorLayout;
  RelativeLayout loadingLayout;
  Button retryButton;

  GifImageView progressDialog;
  /**
   * Stays true until the first fetch starts; while it is true, onResume shows the loading layout
   * rather than the list.
   */
  boolean isFirst = true;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View rootView = inflater.inflate(R.layout.branches_list_fragment, container, false);
    recyclerView = rootView.findViewById(R.id.recycler_view);
    errorTextView = rootView.findViewById(R.id.error_empty);
    errorLayout = rootView.findViewById(R.id.network_error);
    loadingLayout = rootView.findViewById(R.id.loading_layout);
    retryButton = rootView.findViewById(R.id.retry_button);
    retryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Re-runs the network check and the whole fetch chain without waiting for a real lifecycle
        // change.
        onResume();
      }
    });
    return rootView;
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Set here rather than in onCreateView, so it runs once the hosting activity exists;
    // recyclerView is already bound by then.
    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this.getActivity());
    ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
    SimpleDividerItemDecoration decoration = new SimpleDividerItemDecoration(getActivity());
    recyclerView.addItemDecoration(decoration);
    recyclerView.setLayoutManager(mLayoutManager);
  }

  @Override public void onResume() {
    super.onResume();
    // Without a network, the list is hidden and the error layout with its retry button is shown,
    // and no request is sent.
    if (DBUtil.isNetworkAvailable(getContext())) {
      if (isFirst) {
        loadingLayout.setVisibility(View.VISIBLE);
      } else {
        recyclerView.setVisibility(View.VISIBLE);
      }
      errorLayout.setVisibility(View.GONE);
      getDataForCenterHead();
    } else {
      recyclerView.setVisibility(View.GONE);
      errorLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Shows or hides the progress animation.
   */
  private void showProgress(boolean shouldShow) {
    if (progressDialog != null) {
      if (shouldShow) {
        progressDialog.setVisibility(View.VISIBLE);
      } else {
        progressDialog.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Builds the cloud function parameters from the user's role: role "7" sends the user id as
   * transportStaffId together with the institute id, and any other role sends the user id as
   * teacherId. The callback then rebuilds the local tables and starts the next stage.
   */
  public void getDataForCenterHead() {
    try {
      // Cleared before the call, so later resumes and retries show the list instead of the loading
      // layout, even when this request fails.
      isFirst = false;
      Map<String, String> map = new HashMap<>();
      final LilTripPreferences preferences = new LilTripPreferences(getContext());
      if (preferences.getUserRole().equals("7")) {
        map.put("transportStaffId", preferences.getUserObjectID());
        map.put("instituteId", preferences.getUserInstId());
      } else {
        map.put("teacherId", preferences.getUserObjectID());
      }
      // The answer is expected to be a list of maps holding SchoolName, SchoolId and Trips; each
      // trip entry holds a Trip ParseObject and a TripStatus map. Entries of any other shape are
      // skipped without error.
      ParseCloud.callFunctionInBackground("function_getTripsForCentreHeadForAllBranches", map,
          new FunctionCallback<List<Object>>() {
            @Override public void done(List<Object> resultObjectList, ParseException error) {
              if (error == null && resultObjectList != null) {
                try {
                  // The tables are emptied first, so schools and trips missing from the answer do
                  // not survive. If an insert throws SQLException, the rest of the answer is
                  // skipped, but the next stage still runs.
                  DBUtil.deleteAllTrips();
                  DBUtil.deleteAllStops();
                  DBUtil.deleteAllSchools();
                  for (Object resultListItem : resultObjectList) {
                    if (resultListItem instanceof HashMap) {
                      HashMap<String, Object> resultMap = (HashMap<String, Object>) resultListItem;
                      String schoolName =  (String)resultMap.get("SchoolName");
                      String schoolId =  (String)resultMap.get("SchoolId");
                      parseAndInsertSchool(schoolName,schoolId);
                      List<HashMap> tripList = (List<HashMap>) resultMap.get("Trips");
                      if (tripList != null && tripList.size() > 0) {
                        for (HashMap tripAndStatus : tripList) {
                          Object tripObject = tripAndStatus.get("Trip");
                          if (tripObject != null && tripObject instanceof ParseObject) {
                            ParseObject parseObjectTrip = (ParseObject) tripObject;
                            Object objTripStatusMap = tripAndStatus.get("TripStatus");
                            if (objTripStatusMap != null && objTripStatusMap instanceof HashMap) {
                              HashMap<String, String > tripStatusMap = (HashMap) objTripStatusMap;
                              parseTripAndStatusAndAddInDB(parseObjectTrip, tripStatusMap);
                            }
                          }
                        }
                      }
                    }
                  }
                } catch (SQLException e1) {
                  e1.printStackTrace();
                }
                // Roles "2" and "7" first look up the institute of a stored school before drivers
                // are fetched; other roles go straight to the driver fetch, where the empty id is
                // never sent.
                if (preferences.getUserRole().equalsIgnoreCase("2") || preferences.getUserRole().equalsIgnoreCase("7")) {
                  getSchoolFromParseBySchoolId();
                }else {
                  getDriverList("");
                }
              } else {
                try {
                  Toast.makeText(getActivity(), R.string.please_try_after_sometime,
                      Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
              // Runs after both success and failure: the loading layout is hidden, the list is
              // shown and an update check is started for every answer.
              recyclerView.setVisibility(View.VISIBLE);
              loadingLayout.setVisibility(View.GONE);
              new BranchesFragment.UpdateCheck().execute();
            }
          });
    } catch (Exception e) {
      // Covers exceptions thrown while building or sending the request, so the screen does not
      // stay on the loading layout.
      recyclerView.setVisibility(View.VISIBLE);
      loadingLayout.setVisibility(View.GONE);
    }
  }

  private void parseAndInsertSchool(String schoolName, String schoolId) throws SQLException {
    School school = new School();
    school.setName(schoolName);
    school.setSchoolId(schoolId);
    DBUtil.addSchool(school);
  }

  /**
   * One Parse trip can give two local rows. A "Pickup" row is written when pickupDriverId is
   * non-empty and a "Drop" row when dropDriverId is non-empty, each with its own status but both
   * sharing the current stop id and status. A trip with neither driver id is not stored.
   */
  private void parseTripAndStatusAndAddInDB(ParseObject parseObjectTrip, HashMap<String, String > tripStatusMap) throws SQLException {
    String pickupStatus = tripStatusMap.get("PickupStatus");
    String dropStatus = tripStatusMap.get("DropStatus");
    String lastStopId = tripStatusMap.get("CurrentStop");
    String lastStopStatus = tripStatusMap.get("CurrentStopStatus");

    if(parseObjectTrip.getString("pickupDriverId") != null && parseObjectTrip.getString("pickupDriverId").length() > 0) {
      addTripInDB(parseObjectTrip, "Pickup",parseObjectTrip.getString("pickupDriverId"), pickupStatus,lastStopId,lastStopStatus);
    }
    if(parseObjectTrip.getString("dropDriverId") != null && parseObjectTrip.getString("dropDriverId").length() > 0) {
      addTripInDB(parseObjectTrip, "Drop",parseObjectTrip.getString("dropDriverId"), dropStatus,lastStopId,lastStopStatus);
    }
  }

  /**
   * tripId is the Parse objectId, so a trip's pickup and drop rows share it and differ only in
   * type, driver and status. Optional fields are copied only when present, except isDisabled,
   * which is set to false when it is absent.
   */
  private void addTripInDB(ParseObject parseObjectTrip, String tripType, String driverId, String tripStatus, String lastStopId, String lastStopStatus) throws SQLException {
    Trip trip=new Trip();
    trip.setName(parseObjectTrip.getString("name"));
    trip.setFrequency(parseObjectTrip.getString("frequency"));
    trip.setType(tripType);
    trip.setStatus(tripStatus);
    trip.setDriverId(driverId);
    trip.setTripId(parseObjectTrip.getObjectId());
    if(parseObjectTrip.getString("deviceId") != null) {
      trip.setDeviceId(parseObjectTrip.getString("deviceId"));
    }
    if(parseObjectTrip.get("isDeviceBased") != null) {
      trip.setIsDeviceBased(parseObjectTrip.getBoolean("isDeviceBased"));
    }
    if(parseObjectTrip.get("tripType") != null) {
      trip.setTripTypeNum(parseObjectTrip.getInt("tripType"));
    }
    if(parseObjectTrip.get("tripStatus") != null) {
      trip.setTripStatus(parseObjectTrip.getInt("tripStatus"));
    }
    if(parseObjectTrip.get("isDisabled") != null) {
      trip.setIsDisabled(parseObjectTrip.getBoolean("isDisabled"));
    } else {
      trip.setIsDisabled(false);
    }
    trip.setLastStopId(lastStopId);
    trip.setBranchId(parseObjectTrip.getString("schoolId"));
    trip.setLastStopStatus(lastStopStatus);
    DBUtil.addTrip(trip);
  }

  /**
   * Takes the school id from the first entry DBUtil.getAllSchools returns and asks Parse for that
   * School's instituteId. With no stored schools the query runs with an empty id. The one-element
   * array lets the anonymous callback write the result.
   */
  public void getSchoolFromParseBySchoolId() {
    final String[] InstituteId = new String[1];
    try {
      List<School> allSchoolDetails;
      String schoolId = "";
      allSchoolDetails = DBUtil.getAllSchools();
      if (allSchoolDetails != null && allSchoolDetails.size() > 0) {
        schoolId = allSchoolDetails.get(0).getSchoolId();
      }
      ParseQuery<ParseObject> query = ParseQuery.getQuery("School");
      query.whereEqualTo("objectId", schoolId);
      query.findInBackground(new FindCallback<ParseObject>() {
        @Override public void done(List<ParseObject> schoolList, ParseException e) {
          if (e == null) {
            // If several rows match, the last instituteId wins. With no rows, null is passed on. A
            // query error ends the chain, so the list is not refreshed, and says so.
            for (ParseObject school : schoolList) {
              InstituteId[0] = school.getString("instituteId");
            }
            getDriverList(InstituteId[0]);
          } else {
            Toast.makeText(recyclerView.getContext(), R.string.please_try_after_sometime, Toast.LENGTH_LONG).show();
          }
        }
      });
    } catch (SQLException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Only roles "2" and "7" send instituteId; any other role calls the function with an empty
   * parameter map.
   */
  private void getDriverList(String InstituteId) {
    Map<String, String> params = new HashMap<>();
    // The list's context, as the fragment may have left its activity before the answers came.
    LilTripPreferences preferences = new LilTripPreferences(recyclerView.getContext());
    if (preferences.getUserRole().equalsIgnoreCase("2") || preferences.getUserRole().equalsIgnoreCase("7")) {
      params.put("instituteId", InstituteId);
    }
    ParseCloud.callFunctionInBackground("function_getDriverListforInstitute", params,
        new FunctionCallback<List<Object>>() {
          @Override public void done(List<Object> driverList, ParseException e) {
            if (e == null && driverList != null) {
              try {
                // The driver table is cleared before it is refilled, and entries that are not
                // ParseObjects are skipped. On an error or a null answer nothing is changed, and
                // the list keeps whatever adapter it had.
                DBUtil.deleteAllDrivers();
                DBUtil.getAllSchools();
                for (Object driver : driverList) {
                  if(driver != null && driver instanceof ParseObject ) {
                    addDriverToDB((ParseObject)driver);
                  }
                }
                // Built only after the drivers are stored, so the adapter and later screens read a
                // complete driver table.
                setDataToListView();
              } catch (SQLException exc) {
                exc.printStackTrace();
              }
            }
          }
        });
  }

  private void addDriverToDB(ParseObject driver) throws SQLException {
    Driver myDriver =new Driver();
    myDriver.setName(driver.getString("name"));
    myDriver.setMobile(driver.getString("phoneNumber"));
    myDriver.setRole(driver.getString("role"));
    myDriver.setDriverId(driver.getObjectId());
    DBUtil.addDriver(myDriver);
  }

  /**
   * Reads the stored schools and sorts them in place by name, ignoring case, with a bubble sort
   * that makes n-1 passes over neighbouring pairs. For example, names b, A, c: "b" compared with
   * "A" is greater than 0, so they swap to A, b, c, and no later pair swaps. With no schools, no
   * adapter is set.
   */
  private void setDataToListView() {
    try {
      List<School> listData=DBUtil.getAllSchools();
      if (listData != null && listData.size() > 0) {
        //Sort Data
        for (int i=0;i<listData.size()-1; i++) {
          for (int j=0;j<listData.size()-1;j++){
            // A null next entry leaves that pair unswapped.
            if(listData.get(j+1) != null) {
              if(listData.get(j).getName().compareToIgnoreCase(listData.get(j+1).getName())>0){
                School school=listData.get(j);
                listData.set(j,listData.get(j+1));
                listData.set(j+1,school);
              }
            }
          }
        }
        // The adapter gets the application context, not the activity, which the fragment may
        // have left while the drivers were fetched.
        BranchesAdapter adapter = new BranchesAdapter(listData, recyclerView.getContext().getApplicationContext());
        // The fragment receives the click, so onItemClick gets the chosen School.
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Passes the school's Parse id under "objectId" to the trips screen for that branch.
   */
  @Override public void onItemClick(View v, School obj) {
    Intent intent = new Intent(getActivity(), TripsBranchListActivity.class);
    intent.putExtra("objectId",obj.getSchoolId() );
    startActivity(intent);
  }

  // Shows a non-cancelable dialog asking the user to update the app
  public void updateCheck(){
    // The dialog cannot be cancelled and has only an update button, so the only way on is the
    // store page. It is raised again after every branch answer for as long as the check returns
    // true.
    new AlertDialog.Builder(getContext())
            .setTitle(R.string.newUpdateAvailable)
            .setMessage(R.string.download_withexpire)
            .setCancelable(false)
            .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                gotoMarket();
              }
            })
            .show();
  }

  // Opens the app's store page
  public void gotoMarket() {
    // NEW_TASK lets the store app open in its own task.
    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    marketIntent.setData(Uri.parse("market://details?id=com.ixnenex.liltrips"));
    // On N and later, the StrictMode method disableDeathOnFileUriExposure, which is not in the
    // public SDK, is looked up by reflection. Any failure is only logged, and the intent is
    // started anyway.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      try {
        StrictMode.class.getMethod("disableDeathOnFileUriExposure")
                .invoke(null);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    startActivity(marketIntent);
  }

  /**
   * Reads the AppProperties rows where platform is TRANSPORT and compares the first row with the
   * installed versionCode. It returns true only when mandatoryUpdateRequired is set and the
   * installed code is lower. For example, installed 41 against remote 42 with mandatory set gives
   * true; if mandatory is not set, it gives false. Any exception, such as an empty result list or
   * a null context after the fragment is detached, gives false.
   */
  public class UpdateCheck extends AsyncTask<String, ParseObject, Boolean> {
    @Override
    protected Boolean doInBackground(String... params) {
      try {
        List<ParseObject> projectList = ParseUtil.getParseObjects("AppProperties","platform","TRANSPORT");
        PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        int localVersioncode =  pInfo.versionCode;

        if(projectList != null) {

          int appVersion = projectList.get(0).getNumber("appVersionCode").intValue();
          boolean mandatory = projectList.get(0).getBoolean("mandatoryUpdateRequired");
          if(mandatory) {
            // Mandatory updates
            if(localVersioncode>=appVersion) {
              // Already on the latest version.
              return false;
            }
            return true;
          }
        }
        return  false;
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
    }

    @Override
    protected void onPostExecute(Boolean checkUpdate) {
      super.onPostExecute(checkUpdate);
      // onPostExecute runs on the main thread, so the dialog can be built here directly.
      if (checkUpdate) {
        updateCheck();
      }
    }
  }

}
