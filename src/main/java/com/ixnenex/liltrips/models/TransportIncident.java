/*
 * An ORMLite row for one kind of reportable incident, holding its text and a numeric order.
 * compareTo compares only order, so sorting a list puts the incidents in ascending order; for
 * example, orders 3, 1, 2 sort to 1, 2, 3.
 */
package com.ixnenex.liltrips.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A kind of problem staff can report during a trip. Sorting puts incidents in their server order.
 */
@DatabaseTable(tableName = "TransportIncident")
public class TransportIncident implements Comparable<TransportIncident> {

    @DatabaseField(generatedId = true, columnName = "id")
    private int id;

    /** The server's TransportIncident objectId. */
    @DatabaseField(columnName = "TransportIncidentId")
    private String incidentId;

    @DatabaseField(columnName = "incident")
    private String incident;

    /**
     * The sort key used by compareTo. Equal values compare as 0, and a stable sort such as
     * Collections.sort keeps them in their input order.
     */
    @DatabaseField(columnName = "incidentOrder")
    private int order;

    public TransportIncident() {
        // needed by ORMLite
    }

    public int getId() {
        return id;
    }

    public String getIncidentId() {
        return incidentId;
    }

    public void setIncidentId(String incidentId) {
        this.incidentId = incidentId;
    }

    public String getIncident() {
        return incident;
    }

    public void setIncident(String incident) {
        this.incident = incident;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public int compareTo(TransportIncident other) {
        // Integer.compare avoids the overflow that subtracting two extreme values could cause. For
        // example, order 1 against order 2 gives a negative result, so order 1 sorts first.
        return Integer.compare(order, other.order);
    }
}
