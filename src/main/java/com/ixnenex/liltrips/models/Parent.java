package com.ixnenex.liltrips.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A parent of a kid on the trip. One row is kept for each kid/parent pair.
 */
@DatabaseTable(tableName = "Parent")
public class Parent {

    @DatabaseField(generatedId = true, columnName = "id")
    private int id;

    /** The server's Parent objectId. */
    @DatabaseField(columnName = "parentId")
    private String parentId;

    /** The server's Child objectId this row belongs to. */
    @DatabaseField(columnName = "kidId")
    private String kidId;

    @DatabaseField(columnName = "name")
    private String name;

    /** Phone number. */
    @DatabaseField(columnName = "number")
    private String number;

    public Parent() {
        // needed by ORMLite
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getKidId() {
        return kidId;
    }

    public void setKidId(String kidId) {
        this.kidId = kidId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
