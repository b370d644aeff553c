/*
 * An ORMLite row for one driver, filled from the server's staff data and read back by driverId,
 * for example for the names and phone numbers on the driver-reassign screen.
 */
package com.ixnenex.liltrips.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A driver of the institute (server class TransportStaff with role "5").
 */
@DatabaseTable(tableName = "Driver")
public class Driver {

    /**
     * A local auto-increment key assigned on insert. It is separate from driverId, which is the id
     * that trips refer to.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private int id;

    /** The server's TransportStaff objectId. */
    @DatabaseField(columnName = "driverId")
    private String driverId;

    @DatabaseField(columnName = "name")
    private String name;

    /** Phone number. */
    @DatabaseField(columnName = "mobile")
    private String mobile;

    /**
     * The server's role code, kept as a string and never parsed.
     */
    @DatabaseField(columnName = "role")
    private String role;

    public Driver() {
        // needed by ORMLite
    }

    public int getId() {
        return id;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
