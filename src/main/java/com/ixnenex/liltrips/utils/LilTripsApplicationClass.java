package com.ixnenex.liltrips.utils;

import android.app.Application;
import android.location.Location;

import com.ixnenex.liltrips.R;
import com.parse.Parse;

/**
 * Application class: connects Parse to the backend named in the string resources and keeps the
 * last location that LocationBroadcastJob reported, which StartTripActivity reads when a stop is
 * reached.
 */
public class LilTripsApplicationClass extends Application {

    /**
     * Null until the first location update of a trip arrives.
     */
    private Location location;

    @Override
    public void onCreate() {
        super.onCreate();

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
