/*
 * An ORMLite row for one child at one stop. A child mapped to two stops is stored as two rows with
 * the same kidId and different stopIds, so the boarded flag belongs to the child at one stop, not
 * to the child overall.
 */
package com.ixnenex.liltrips.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A child on a trip (server class Child), stored once for each stop it is mapped to.
 */
@DatabaseTable(tableName = "Kid")
public class Kid {

    /**
     * A local key that stays unique even when kidId repeats across stops.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private int id;

    /** The server's Child objectId. */
    @DatabaseField(columnName = "kidId")
    private String kidId;

    /**
     * The server id of the stop this row belongs to, matching Stop.stopId.
     */
    @DatabaseField(columnName = "stopId")
    private String stopId;

    @DatabaseField(columnName = "name")
    private String name;

    /**
     * The photo location as a URL string; this class only stores it.
     */
    @DatabaseField(columnName = "imageURL")
    private String imageURL;

    @DatabaseField(columnName = "gender")
    private String gender;

    /**
     * Whether the child boarded at this stop; a new row starts as false.
     */
    @DatabaseField(columnName = "boarded")
    private boolean boarded;

    public Kid() {
        // needed by ORMLite
    }

    public String getKidId() {
        return kidId;
    }

    public void setKidId(String kidId) {
        this.kidId = kidId;
    }

    public String getStopId() {
        return stopId;
    }

    public void setStopId(String stopId) {
        this.stopId = stopId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public boolean isBoarded() {
        return boarded;
    }

    public void setBoarded(boolean boarded) {
        this.boarded = boarded;
    }
}
