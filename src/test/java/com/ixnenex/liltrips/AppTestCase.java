package com.ixnenex.liltrips;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.liltrips.data.DatabaseHelper;
import com.ixnenex.liltrips.models.TransportIncident;
import com.ixnenex.liltrips.models.Trip;
import com.ixnenex.liltrips.preferences.LilTripPreferences;
import com.ixnenex.liltrips.ui.activities.LocationBroadcastService;
import com.ixnenex.liltrips.ui.activities.NavDrawerActivity;
import com.ixnenex.liltrips.ui.activities.StartTripActivity;
import com.ixnenex.liltrips.ui.activities.TripBranchesDetailsActivity;
import com.ixnenex.liltrips.ui.activities.TripsBranchListActivity;
import com.ixnenex.liltrips.utils.DBUtil;
import com.ixnenex.liltrips.utils.ParseUtil;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseTestReset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app under Robolectric against the backend stand-in on this machine
 * (tools/test.sh starts and seeds it): waiting for the backend's answers, reading what it stored,
 * re-seeding, and undoing the singletons that would otherwise outlive a test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private static final String SERVER = "http://localhost:1337/parse/";
    private static final String MASTER_KEY = "liltrips-master-key";

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected LilTripPreferences preferences() {
        return new LilTripPreferences(app());
    }

    /** Stores what a finished sign-in stores, for the given seeded user. */
    protected void signedInAs(String role, String objectId) {
        LilTripPreferences preferences = preferences();
        preferences.setUserRole(role);
        preferences.setUserObjectID(objectId);
        preferences.setLoggedIn(true);
    }

    /**
     * What TripsListFragment leaves when it opens a trip of the signed-in staff member: the
     * incidents and the trip stored as its fetch stores them, function_startTrip called for a run
     * (not for check mode), and the intent it opens StartTripActivity with. Binding
     * LocationBroadcastService then hands over that service's own binder, as the system does.
     */
    protected Intent openTripIntent(String tripId, String name, String type, String lastStopId,
                                    String lastStopStatus, boolean isTripCheck) throws Exception {
        DBUtil.updateDatabaseHelper(app());
        DBUtil.deleteAllTransportIncidents();
        for (ParseObject object : ParseUtil.getAllParseObjectsForGivenTable("TransportIncident")) {
            TransportIncident incident = new TransportIncident();
            incident.setIncidentId(object.getObjectId());
            incident.setIncident(object.getString("incident"));
            incident.setOrder(object.getInt("order"));
            DBUtil.addTransportIncident(incident);
        }
        if (!isTripCheck) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("tripId", tripId);
            params.put("tripType", type);
            params.put("staffId", preferences().getUserObjectID());
            ParseCloud.callFunction("function_startTrip", params);
        }
        Trip trip = new Trip();
        trip.setTripId(tripId);
        trip.setName(name);
        trip.setType(type);
        trip.setStatus(isTripCheck ? "0" : "1");
        trip.setTripStatus(isTripCheck ? 0 : 1);
        trip.setIsDisabled(false);
        trip.setLastStopId(lastStopId);
        trip.setLastStopStatus(lastStopStatus);
        DBUtil.addTrip(trip);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), LocationBroadcastService.class),
                Robolectric.buildService(LocationBroadcastService.class).create().get().onBind(null));
        Intent intent = new Intent(app(), StartTripActivity.class);
        intent.putExtra("objectId", tripId);
        intent.putExtra("Trip", type);
        intent.putExtra("name", name);
        intent.putExtra("LastStopID", lastStopId);
        intent.putExtra("CurrentStopStatus", lastStopStatus);
        intent.putExtra("isTripCheck", isTripCheck);
        return intent;
    }

    @After
    public void resetSingletons() throws Exception {
        Field helper = DatabaseHelper.class.getDeclaredField("helper");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((DatabaseHelper) helper.get(null)).close();
        }
        helper.set(null, null);
        Field dbUtilHelper = DBUtil.class.getDeclaredField("databaseHelper");
        dbUtilHelper.setAccessible(true);
        dbUtilHelper.set(null, null);
        // LocalBroadcastManager keeps one instance per process: drop this test's screens from it.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        ParseTestReset.destroy();
    }

    /** Runs the main looper until the condition holds, while the backend's answers arrive. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the list, laid out as on a phone screen, shows a row whose TextView textId
     * reads text, and returns that row.
     */
    protected static View row(final RecyclerView list, final int textId, final String text) throws Exception {
        final View[] found = new View[1];
        waitUntil(text + " listed", () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView view = list.getChildAt(i).findViewById(textId);
                if (view != null && view.getText().toString().equals(text)) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Lets a row click's delayed hand-over run, then returns the intent of the activity the app
     * started, which must be of the given type.
     */
    protected Intent nextStarted(Class<? extends Activity> type) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * As a transport head or teacher does: the main screen's branch, then one of its trips; returns
     * the trip details screen that opens, once it shows the trip's stops.
     */
    protected TripBranchesDetailsActivity openBranchTrip(String branch, String trip) throws Exception {
        NavDrawerActivity main = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        row((RecyclerView) main.findViewById(R.id.recycler_view), R.id.branchName, branch).performClick();
        TripsBranchListActivity trips = Robolectric.buildActivity(TripsBranchListActivity.class,
                nextStarted(TripsBranchListActivity.class)).setup().get();
        row((RecyclerView) trips.findViewById(R.id.recycler_view), R.id.tripName, trip).performClick();
        TripBranchesDetailsActivity details = Robolectric.buildActivity(TripBranchesDetailsActivity.class,
                nextStarted(TripBranchesDetailsActivity.class)).setup().get();
        waitUntil("the stops list shows", () -> details.findViewById(R.id.recycler_view) != null);
        return details;
    }

    /** The TextView under view that reads text, or null. */
    protected static TextView shown(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Brings the backend's data back to the seed. */
    protected static void reseed() throws Exception {
        Process seed = new ProcessBuilder("node", new File("stubs/server/seed.js").getAbsolutePath())
                .redirectErrorStream(true).start();
        String output = read(seed.getInputStream());
        if (seed.waitFor() != 0) {
            fail("seeding failed: " + output);
        }
    }

    /** The backend's rows of a class matching a where clause (JSON), read with the master key. */
    protected static JSONArray query(String className, String where) throws Exception {
        URL url = new URL(SERVER + "classes/" + className + "?limit=1000&where=" + URLEncoder.encode(where, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", "liltrips");
        connection.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        return new JSONObject(read(connection.getInputStream())).getJSONArray("results");
    }

    /**
     * Writes to the backend with the master key, e.g. ("PUT", "classes/AppProperties/appPropsTrns",
     * "{...}") or ("POST", "functions/function_startTrip", "{...}"); returns its answer.
     */
    protected static JSONObject masterWrite(String method, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        connection.setRequestProperty("X-Parse-Application-Id", "liltrips");
        connection.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        connection.setRequestProperty("Content-Type", "application/json");
        OutputStream out = connection.getOutputStream();
        out.write(json.getBytes("UTF-8"));
        out.close();
        return new JSONObject(read(connection.getInputStream()));
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
