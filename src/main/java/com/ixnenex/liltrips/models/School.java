/*
 * An ORMLite row for one branch, pairing its server id with a display name.
 */
package com.ixnenex.liltrips.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A branch of the institute (server class School).
 */
@DatabaseTable(tableName = "School")
public class School {

    /**
     * A local auto-increment key. A trip refers to its branch through Trip.branchId, which holds
     * the server school id, not this key.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private int id;

    /** The server's School objectId. */
    @DatabaseField(columnName = "SchoolId")
    private String schoolId;

    @DatabaseField(columnName = "name")
    private String name;

    public School() {
        // needed by ORMLite
    }

    public String getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
