/*
 * An ORMLite row, and also a Serializable value, for one leg of a server trip. It holds the server
 * ids, the day-set code, the leg type, the status values, the device and driver links and the last
 * stop reached. Screens pass it whole as an intent extra; DriverReassignConfirmationActivity, for
 * example, reads it back with getSerializableExtra. Changes are written to the table by the local
 * id.
 */
package com.ixnenex.liltrips.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One leg of a server trip as stored on the device. A server trip with both a pickup and a drop
 * leg is stored as two rows sharing tripId, told apart by type ("Pickup" or "Drop").
 */
@DatabaseTable(tableName = "Trip")
public class Trip implements Serializable {

    /**
     * A fixed serial version, so a Trip written into an intent reads back into this class as long
     * as its fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A local key, unique for each leg. The two legs of one server trip share tripId but never
     * this id, and DriverReassignConfirmationActivity reloads a row by it.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private int id;

    /** The server's Trip objectId. */
    @DatabaseField(columnName = "tripId")
    private String tripId;

    @DatabaseField(columnName = "name")
    private String name;

    /** Day-set code "1" to "5". */
    @DatabaseField(columnName = "frequency")
    private String frequency;

    /** "Pickup" or "Drop". */
    @DatabaseField(columnName = "type")
    private String type;

    /** Status of this leg: "0" not started, "1" in progress, "2" completed. */
    @DatabaseField(columnName = "status")
    private String status;

    @DatabaseField(columnName = "deviceId")
    private String deviceId;

    @DatabaseField(columnName = "isDeviceBased")
    private boolean isDeviceBased;

    /** The server's numeric tripType. */
    @DatabaseField(columnName = "tripTypeNum")
    private Integer tripTypeNum = 0;

    /** The server's numeric tripStatus. */
    @DatabaseField(columnName = "tripStatus")
    private int tripStatus;

    /**
     * Stored as a boolean column; false on a new Trip.
     */
    @DatabaseField(columnName = "isDisabled")
    private boolean isDisabled;

    /**
     * With lastStopStatus, this holds the id and status string of the last stop recorded for this
     * leg, exactly as stored.
     */
    @DatabaseField(columnName = "lastStopId")
    private String lastStopId;

    @DatabaseField(columnName = "lastStopStatus")
    private String lastStopStatus;

    /**
     * The server TransportStaff objectId of this leg's driver, matching Driver.driverId.
     * DriverReassignConfirmationActivity overwrites it, but only after the server has accepted the
     * new driver.
     */
    @DatabaseField(columnName = "driverId")
    private String driverId;

    /** The server's schoolId of this trip. */
    @DatabaseField(columnName = "branchId")
    private String branchId;

    public Trip() {
        // needed by ORMLite
    }

    public int getId() {
        return id;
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

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * ORMLite maps the field itself rather than this getter, so the getter's name has no effect on
     * the column.
     */
    public boolean getIsDeviceBased() {
        return isDeviceBased;
    }

    public void setIsDeviceBased(boolean isDeviceBased) {
        this.isDeviceBased = isDeviceBased;
    }

    /**
     * Boxed, so it can hold null. The field starts at 0 on a new Trip, but calling
     * setTripTypeNum(null) stores null and this getter then returns null.
     */
    public Integer getTripTypeNum() {
        return tripTypeNum;
    }

    public void setTripTypeNum(Integer tripTypeNum) {
        this.tripTypeNum = tripTypeNum;
    }

    /**
     * The numeric server status, kept separate from the string status of this leg; a new Trip has
     * 0 here.
     */
    public int getTripStatus() {
        return tripStatus;
    }

    public void setTripStatus(int tripStatus) {
        this.tripStatus = tripStatus;
    }

    public boolean getIsDisabled() {
        return isDisabled;
    }

    public void setIsDisabled(boolean isDisabled) {
        this.isDisabled = isDisabled;
    }

    public String getLastStopId() {
        return lastStopId;
    }

    public void setLastStopId(String lastStopId) {
        this.lastStopId = lastStopId;
    }

    public String getLastStopStatus() {
        return lastStopStatus;
    }

    public void setLastStopStatus(String lastStopStatus) {
        this.lastStopStatus = lastStopStatus;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }
}
