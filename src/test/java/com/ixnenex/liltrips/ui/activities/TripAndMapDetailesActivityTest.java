/*
 * Drives the trip map screen for one Drop day, reached through a branch trip's log, and gives it a
 * GoogleMap whose delegate is a dynamic proxy that records each polyline added. The first test
 * holds back the screen's AsyncTask by swapping the executor, so the map is handed over before the
 * location load runs on its own thread. The second lets the load finish first and hands the map
 * over afterwards. Both tests check that the same 12 recorded locations become one red line.
 */
package com.ixnenex.liltrips.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixnenex.liltrips.AppTestCase;
import com.ixnenex.liltrips.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** A day of a trip's log shows the locations recorded on that leg's run on the map. */
public class TripAndMapDetailesActivityTest extends AppTestCase {

    @Before
    public void seed() throws Exception {
        reseed();
    }

    /** A map as Google Play services would hand it over, recording the lines drawn on it. */
    private static GoogleMap recordingMap(final List<PolylineOptions> lines) {
        // Every delegate call answers null except addPolyline. That call records its options and
        // returns a further proxy of the declared return type, so the caller gets a non-null line
        // object. The inner proxy shares this handler, so calls on it also answer null.
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
                if (method.getName().equals("addPolyline")) {
                    lines.add((PolylineOptions) args[0]);
                    return Proxy.newProxyInstance(method.getReturnType().getClassLoader(),
                            new Class<?>[]{method.getReturnType()}, this);
                }
                return null;
            }
        };
        // GoogleMap forwards addPolyline to its delegate, so drawing on this map reaches the
        // handler above.
        return new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(
                IGoogleMapDelegate.class.getClassLoader(), new Class<?>[]{IGoogleMapDelegate.class}, handler));
    }

    /** The map screen that the Drop row of a trip whose Pickup also ran that morning opens. */
    private Intent dropDayOfNorthRoute2() throws Exception {
        signedInAs("7", "staffHead001");
        TripBranchesDetailsActivity details = openBranchTrip("NORTH BRANCH", "NORTH ROUTE 2");
        details.findViewById(R.id.logLayout).performClick();
        waitUntil("the log shows", () -> details.findViewById(R.id.list) != null);
        // The row is picked by its content text. Clicking it starts the map screen, and the
        // started intent is returned so each test can build the activity itself.
        row((RecyclerView) details.findViewById(R.id.list), R.id.content, "Trip Started at: 03:30 PM").performClick();
        return nextStarted(TripAndMapDetailesActivity.class);
    }

    @Test
    public void locationsOfTheDropLegsRunAreLoadedAndDrawnAndSpeedLimitsLookedUp() throws Exception {
        Intent intent = dropDayOfNorthRoute2();

        // the map is ready before the locations arrive
        final List<Runnable> loads = new ArrayList<>();
        // Queues each AsyncTask runnable instead of running it, so the load begun in create waits.
        // The override is reset right after create so that later tasks, such as the speed-limit
        // lookup, are not caught.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<TripAndMapDetailesActivity> controller =
                Robolectric.buildActivity(TripAndMapDetailesActivity.class, intent).create();
        ShadowPausedAsyncTask.reset();
        List<PolylineOptions> lines = new ArrayList<>();
        controller.get().onMapReady(recordingMap(lines));
        // The first queued load runs only once the map is in place, which fixes the order as map
        // first, then locations.
        new Thread(loads.get(0)).start();
        controller.start().resume().visible();

        waitUntil("the track is drawn", () -> !lines.isEmpty());
        // Twelve is the location count for that run; checking the first and last points pins both
        // ends of the drawn track.
        assertEquals(12, controller.get().gpsTrackerData.size());
        List<LatLng> track = lines.get(0).getPoints();
        assertEquals(12, track.size());
        assertEquals(new LatLng(12.97, 77.59), track.get(0));
        assertEquals(new LatLng(12.9832, 77.5999), track.get(11));
        assertEquals(Color.RED, lines.get(0).getColor());

        // once snapping has enabled it
        controller.get().findViewById(R.id.speed_limits).setEnabled(true);
        controller.get().findViewById(R.id.speed_limits).performClick();
        // Any status other than PENDING shows that the click executed the speed-limit task.
        assertNotEquals(AsyncTask.Status.PENDING, controller.get().mTaskSpeedLimits.getStatus());
    }

    @Test
    public void locationsLoadedBeforeTheMapIsReadyAreDrawnOnceItIs() throws Exception {
        TripAndMapDetailesActivity activity = Robolectric.buildActivity(TripAndMapDetailesActivity.class,
                dropDayOfNorthRoute2()).setup().get();
        // The progress bar leaving view is the sign that the load has finished, so the map is
        // handed over strictly afterwards.
        waitUntil("the locations are loaded", () -> activity.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);

        List<PolylineOptions> lines = new ArrayList<>();
        activity.onMapReady(recordingMap(lines));

        // Locations already held when the map arrives must be drawn by onMapReady itself, with no
        // further wait.
        assertEquals(12, lines.get(0).getPoints().size());
        assertEquals(Color.RED, lines.get(0).getColor());
    }
}
