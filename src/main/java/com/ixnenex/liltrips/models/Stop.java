/*
 * An ORMLite row for one stop of a trip, linked to the trip by tripId and carrying the stop's
 * pickup and drop times. equals and hashCode look only at stopId and ignore the local id and every
 * other field. So a stored Stop and one built with Stop(String) match each other in lists, sets
 * and map keys.
 */
package com.ixnenex.liltrips.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A stop of a trip (server class TransportStop). Two stops are equal when their stopId is equal,
 * so a Stop built from an id alone finds the stored stop in a list.
 */
@DatabaseTable(tableName = "Stop")
public class Stop {

    /**
     * A local key. It is not part of equals, so two rows with the same stopId count as equal.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private int id;

    /** The server's TransportStop objectId. */
    @DatabaseField(columnName = "stopId")
    private String stopId;

    /**
     * The server Trip objectId, matching Trip.tripId.
     */
    @DatabaseField(columnName = "tripId")
    private String tripId;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "landMark")
    private String landMark;

    /**
     * Stored by ORMLite as a date column; null when it was never set.
     */
    @DatabaseField(columnName = "pickupTime")
    private Date pickupTime;

    @DatabaseField(columnName = "dropUpTime")
    private Date dropUpTime;

    public Stop() {
        // needed by ORMLite
    }

    /**
     * A key-only Stop for lookups such as list.indexOf(new Stop(id)); every other field stays
     * null.
     */
    public Stop(String stopId) {
        this.stopId = stopId;
    }

    public String getStopId() {
        return stopId;
    }

    public void setStopId(String stopId) {
        this.stopId = stopId;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLandMark() {
        return landMark;
    }

    public void setLandMark(String landMark) {
        this.landMark = landMark;
    }

    public Date getPickupTime() {
        return pickupTime;
    }

    public void setPickupTime(Date pickupTime) {
        this.pickupTime = pickupTime;
    }

    public Date getDropUpTime() {
        return dropUpTime;
    }

    public void setDropUpTime(Date dropUpTime) {
        this.dropUpTime = dropUpTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Stop)) {
            return false;
        }
        Stop other = (Stop) o;
        // Null-safe: two stops whose stopId is null are equal, and a null stopId never equals a
        // non-null one.
        return stopId != null ? stopId.equals(other.stopId) : other.stopId == null;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: the same stopId gives the same hash, and a null stopId gives 0.
        return stopId != null ? stopId.hashCode() : 0;
    }
}
