/*
 * Shows a trip's recorded GPS track on a map and refines it with road services. A background task
 * pages the trip's GPS records from the backend and turns them into a list of coordinates. Once
 * both that list and the map are ready, the raw track is drawn in red, and a second task snaps it
 * to roads in overlapping batches and draws the result in blue. A third task, started from the
 * speed limits handler, looks up limits for the distinct road place IDs, geocodes each one and
 * drives the shared progress bar. Results pass between the tasks through fields: captured
 * locations feed snapping, and snapped points feed the speed limit lookup.
 */
package com.ixnenex.liltrips.ui.activities;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.RoadsApi;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.SnappedPoint;
import com.google.maps.model.SpeedLimit;
import com.ixnenex.liltrips.R;
import com.ixnenex.liltrips.models.TripLogObject;
import com.ixnenex.liltrips.utils.ParseUtil;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TripAndMapDetailesActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Raw track points parsed from the GPS records, in the order the queries return them. Stays
     * null when no records come back.
     */
    List<com.google.maps.model.LatLng> mCapturedLocations;
    /**
     * Records collected across all pages; filled only by the background loop in getGPSData.
     */
    List<ParseObject> gpsTrackerData;
    /**
     * Output of snapping, including interpolated points. Null when snapping failed; read by the
     * speed limit task.
     */
    List<SnappedPoint> mSnappedPoints;
    /** Speed limits keyed by the place ID of each {@link SnappedPoint}. */
    Map<String, SpeedLimit> mPlaceSpeeds;
    private String tripId;
    private Date startDate;
    private Date endDate;
    private TripLogObject tripLogObject;
    /**
     * Batch size for both the snap requests and the speed limit requests.
     */
    private static final int PAGE_SIZE_LIMIT = 100;
    /** The overlap between pages, used for interpolation. */
    private static final int PAGINATION_OVERLAP = 5;
    private GoogleMap mMap;
    /** Set once the GPS data has loaded, so that a map that becomes ready later draws it. */
    private boolean gpsDataLoaded;
    private ProgressBar mProgressBar;
    private GeoApiContext mContext;

    private IconGenerator mIconGenerator;

    private LongSparseArray<BitmapDescriptor> mSpeedIcons = new LongSparseArray<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_and_map_detailes);
        mProgressBar = findViewById(R.id.progress_bar);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // mMap stays null until onMapReady runs; the track is drawn once both it and the GPS data
        // are there.
        mapFragment.getMapAsync(this);

        startDate = (Date) getIntent().getSerializableExtra("startDate");
        endDate = (Date) getIntent().getSerializableExtra("endDate");
        tripId = getIntent().getExtras().getString("tripId");
        // The task starts before mContext is assigned. The snap task that uses mContext only
        // starts from UI thread callbacks, which run after onCreate returns, so mContext is set by
        // then.
        new getGPSData().execute();

        mContext = new GeoApiContext().setApiKey(
                "YOUR_GOOGLE_MAPS_API_KEY");

    }

    public class getGPSData extends AsyncTask<ParseObject, ParseObject, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setIndeterminate(true);
        }

        @Override
        protected Boolean doInBackground(ParseObject... params) {

            boolean hasMoreData = true;
            // The offset grows by 1000 for each full page. For 2500 records the loop queries
            // offsets 0, 1000 and 2000 and stops after the 500-record page. For exactly 2000
            // records a third query returns nothing and ends the loop.
            int offset = 0;
            try {
                while (hasMoreData) {

                    List<ParseObject> parseObjects = ParseUtil.getParseObjectsForGivenTimings("GPSTrackerData", "tripId", tripId, startDate, endDate, offset);
                    if (parseObjects != null && parseObjects.size() > 0) {
                        if (gpsTrackerData == null) {
                            gpsTrackerData = new ArrayList<>();
                        }
                        gpsTrackerData.addAll(parseObjects);
                    }
                    // A full page means more records may follow.
                    if (parseObjects != null && parseObjects.size() == 1000) {
                        parseObjects.clear();
                        offset += 1000;
                        hasMoreData = true;
                    } else {
                        hasMoreData = false;
                    }
                }


                if (gpsTrackerData != null && gpsTrackerData.size() > 0) {

                    mCapturedLocations = new ArrayList<>();

                    for (ParseObject parseObject : gpsTrackerData) {
                        // Each record stores its coordinates as strings under the keys lat and
                        // long.
                        Double latitude = Double.parseDouble(parseObject.getString("lat"));
                        Double longitude = Double.parseDouble(parseObject.getString("long"));

                        mCapturedLocations.add(new com.google.maps.model.LatLng(latitude, longitude));

                    }

                }
            } catch (ParseException e) {
                e.printStackTrace();
                // A fetch error ends the task with false; records already fetched stay in
                // gpsTrackerData.
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            mProgressBar.setVisibility(View.INVISIBLE);
            gpsDataLoaded = true;
            // Runs on the UI thread: draws the raw track, which in turn starts the snap task. A
            // map that is not ready yet draws it in onMapReady.
            if (mMap != null) {
                onGpxButtonClick(null);
            }
        }
    }


    /**
     * Reads GPX waypoints: for each wpt start tag it parses the lat and lon attributes into a
     * point, in document order, and ignores every other element. The null encoding lets the parser
     * detect the encoding from the stream, and nextTag positions the parser on the root element
     * before the loop.
     */
    private List<com.google.maps.model.LatLng> loadGpxData(XmlPullParser parser, InputStream gis) throws XmlPullParserException, IOException {
        List<com.google.maps.model.LatLng> mLocations = new ArrayList<>();

        parser.setInput(gis, null);
        parser.nextTag();

        while(parser.next() != XmlPullParser.END_DOCUMENT){
            int eventType = parser.getEventType();

            if(eventType == XmlPullParser.START_TAG){
                String currentTag = parser.getName();

                if(currentTag.equals("wpt")){

                    double lat = Double.valueOf(parser.getAttributeValue(null, "lat"));
                    double lon = Double.valueOf(parser.getAttributeValue(null, "lon"));

                    mLocations.add(new com.google.maps.model.LatLng(lat, lon));

                }
            }

        }
        return mLocations;
    }

    /**
     * Draws the raw track and starts snapping. It is reached exactly once, from whichever of
     * getGPSData's onPostExecute and onMapReady runs second. That matters because the single
     * mTaskSnapToRoads instance throws if it is executed twice. Any exception here, such as one
     * from a null or empty track, is caught and shown as a toast.
     */
    public void onGpxButtonClick(View view) {
        try {
            findViewById(R.id.snap_to_roads).setEnabled(true);

            LatLngBounds.Builder bounds = LatLngBounds.builder();

            // Draw the polyline.
            PolylineOptions polylineOptions = new PolylineOptions();
            for (com.google.maps.model.LatLng latLng : mCapturedLocations) {
                LatLng point = new LatLng(latLng.lat, latLng.lng);
                bounds.include(point);
                polylineOptions.add(point);
            }

            mMap.addPolyline(polylineOptions.color(Color.RED));
            // Zero padding fits the track's bounding box edge to edge in the map view.
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 0));

            onSnapToRoadsButtonClick(null);

        } catch (Exception e) {
            e.printStackTrace();
            toastException(e);
        }


    }

    /**
     * Snaps the track in pages of at most PAGE_SIZE_LIMIT points, each later page rewound by
     * PAGINATION_OVERLAP. With 230 points the requests cover indices 0-99, 95-194 and 190-229.
     * Each page ends beyond the previous one because the rewind is smaller than the page size, so
     * the loop always advances and ends.
     */
    private List<SnappedPoint> snapToRoads(GeoApiContext context) throws Exception {
        List<SnappedPoint> snappedPoints = new ArrayList<>();

        int offset = 0;
        while (offset < mCapturedLocations.size()) {
            // Calculate which points to include in this request. We can't exceed the APIs
            // maximum and we want to ensure some overlap so the API can infer a good location for
            // the first few points in each request.
            if (offset > 0) {
                offset -= PAGINATION_OVERLAP;   // Rewind to include some previous points.
            }
            int lowerBound = offset;
            int upperBound = Math.min(offset + PAGE_SIZE_LIMIT, mCapturedLocations.size());

            // Grab the data we need for this page.
            com.google.maps.model.LatLng[] page = mCapturedLocations
                    .subList(lowerBound, upperBound)
                    .toArray(new com.google.maps.model.LatLng[upperBound - lowerBound]);

            // Perform the request. Because we have interpolate=true, we will get extra data points
            // between our originally requested path. To ensure we can concatenate these points, we
            // only start adding once we've hit the first new point (i.e. skip the overlap).
            SnappedPoint[] points = RoadsApi.snapToRoads(context, true, page).await();
            boolean passedOverlap = false;
            for (SnappedPoint point : points) {
                // originalIndex is relative to the page. In the page starting at 95, the first
                // point kept is the one at page index 5, which is global index 100. Once
                // passedOverlap is set it stays set, so the interpolated points after it are kept
                // as well.
                if (offset == 0 || point.originalIndex >= PAGINATION_OVERLAP) {
                    passedOverlap = true;
                }
                if (passedOverlap) {
                    snappedPoints.add(point);
                }
            }

            offset = upperBound;
        }

        return snappedPoints;
    }

    public void onSnapToRoadsButtonClick(View view) {

        // This handler and onSpeedLimitsButtonClick each execute a single shared AsyncTask
        // instance, which can run only once; a second call throws IllegalStateException.
        mTaskSnapToRoads.execute();
    }

    public void onSpeedLimitsButtonClick(View view) {

        mTaskSpeedLimits.execute();
    }

    /**
     * Runs snapToRoads off the UI thread, then draws the snapped track in blue over the raw one
     * and refits the camera to it.
     */
    AsyncTask<Void, Void, List<SnappedPoint>> mTaskSnapToRoads
            = new AsyncTask<Void, Void, List<SnappedPoint>>() {
        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setIndeterminate(true);
        }

        @Override
        protected List<SnappedPoint> doInBackground(Void... params) {
            try {
                return snapToRoads(mContext);
            } catch (Exception ex) {
                // toastException posts to the UI thread, so it can be called from this background
                // method. Returning null tells onPostExecute to skip drawing.
                toastException(ex);
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<SnappedPoint> points) {
            mSnappedPoints = points;
            mProgressBar.setVisibility(View.INVISIBLE);
            if (mSnappedPoints == null) {
                return;
            }
            // The speed limit step is enabled only here in this class, after snapping has produced
            // a list, so mTaskSpeedLimits has mSnappedPoints to read.
            findViewById(R.id.speed_limits).setEnabled(true);

            // Plot the snapped points on the polyline.
            LatLng[] snappedArray = new LatLng[mSnappedPoints.size()];
            LatLngBounds.Builder legalBounds = LatLngBounds.builder();

            int index = 0;
            for (SnappedPoint point : mSnappedPoints) {
                snappedArray[index] = new LatLng(point.location.lat, point.location.lng);
                legalBounds.include(snappedArray[index]);
                index++;
            }

            mMap.addPolyline(new PolylineOptions().add(snappedArray).color(Color.BLUE));
            mMap.animateCamera(CameraUpdateFactory
                    .newLatLngBounds(legalBounds.build(), 0));

        }

    };

    /**
     * Returns a map from each distinct place ID among the points to its speed limit. The IDs are
     * deduplicated through the map's keys, first stored with null values, and then sent in batches
     * of PAGE_SIZE_LIMIT. For example, 250 distinct IDs make requests for 0-99, 100-199 and
     * 200-249. An ID for which the service returns no limit stays mapped to null.
     */
    private Map<String, SpeedLimit> getSpeedLimits(GeoApiContext context, List<SnappedPoint> points) throws Exception {
        Map<String, SpeedLimit> placeSpeeds = new HashMap<>();
        // Since a road can be covered multiple times by the original route, we dedup the place ID's
        // to find only the road we need to do lookups for.
        for (SnappedPoint point : points) {
            placeSpeeds.put(point.placeId, null);
        }

        String[] placeIds = placeSpeeds.keySet().toArray(
                new String[placeSpeeds.keySet().size()]);

        int offset = 0;
        while (offset < placeIds.length) {
            int upperBound = Math.min(offset + PAGE_SIZE_LIMIT, placeIds.length);

            SpeedLimit[] speeds = RoadsApi
                    .speedLimits(context, Arrays.copyOfRange(placeIds, offset, upperBound))
                    .await();
            for (SpeedLimit speed : speeds) {
                placeSpeeds.put(speed.placeId, speed);
            }
            offset = upperBound;
        }

        return placeSpeeds;

    }

    /**
     * Fetches speed limits for the snapped points, then geocodes each distinct place once while
     * driving the progress bar, and finally stores the map for later use.
     */
    AsyncTask<Void, Integer, Map<String, SpeedLimit>> mTaskSpeedLimits
            = new AsyncTask<Void, Integer, Map<String, SpeedLimit>>() {
        private List<MarkerOptions> markers;

        @Override
        protected void onPreExecute() {
            markers = new ArrayList<>();

            mProgressBar.setIndeterminate(true);
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Map<String, SpeedLimit> doInBackground(Void... voids) {
            Map<String, SpeedLimit> placeSpeeds = null;
            try {
                // On any exception the task still returns what it has: null if this call failed,
                // or the full speed map if a later geocode failed.
                placeSpeeds = getSpeedLimits(mContext, mSnappedPoints);
                // Geocode each place ID once, the first time a snapped point on it is seen.

                publishProgress(0, placeSpeeds.size());
                Set<String> seenPlaces = new HashSet<>();

                for (SnappedPoint point : mSnappedPoints) {
                    if (!seenPlaces.contains(point.placeId)) {
                        seenPlaces.add(point.placeId);
                        geocodeSnappedPoint(mContext, point);
                        publishProgress(seenPlaces.size());
                    }
                }
            } catch (Exception ex) {
                toastException(ex);
                ex.printStackTrace();
            }

            return placeSpeeds;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // A two-value update sets max to the number of distinct places and makes the bar
            // determinate; a single-value update only moves the position. With 3 places the bar
            // shows 0 of 3, then 1, 2 and 3.
            mProgressBar.setProgress(progress[0]);
            if (progress.length > 1) {
                mProgressBar.setIndeterminate(false);
                mProgressBar.setMax(progress[1]);
            }
        }

        @Override
        protected void onPostExecute(Map<String, SpeedLimit> placeSpeeds) {
            for (MarkerOptions marker : markers) {
                mMap.addMarker(marker);
            }
            mProgressBar.setVisibility(View.INVISIBLE);

            // Holds the place speeds for later.
            mPlaceSpeeds = placeSpeeds;
        }

    };

    /**
     * Geocodes by place ID and returns the first match, or null when the service returns none.
     */
    private GeocodingResult geocodeSnappedPoint(GeoApiContext context,
                                                SnappedPoint snappedPoint) throws Exception {
        GeocodingResult[] results = GeocodingApi.newRequest(context)
                .place(snappedPoint.placeId)
                .await();
        if (results.length > 0) {
            return results[0];
        }

        return null;
    }

    /**
     * Background tasks call this, so the toast is posted to the UI thread. ex is final so the
     * Runnable can capture it.
     */
    private void toastException(final Exception ex) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();

            }
        });

    }

    /**
     * Stores the map once it is ready to be used, and draws the track if it has already loaded.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Pairs with the mMap check in getGPSData's onPostExecute. Both run on the UI thread, so
        // exactly one of the two finds the other's state already set and draws the track.
        if (gpsDataLoaded) {
            onGpxButtonClick(null);
        }

    }


}
