/*
 * Static access point for the local ORMLite database, plus a connectivity check.
 * updateDatabaseHelper stores one shared DatabaseHelper, and every data method reads its DAOs from
 * it, so it must run first or those calls throw a NullPointerException. Kid, Trip, Stop, Driver,
 * Parent, TransportIncident and School all follow one pattern. Each has methods to list all rows,
 * look up by a column with queryForEq (returning either the whole list or only the first match,
 * null when none), update, insert when not yet present, delete one row, and clear the table.
 * addStop(String, ParseObject) copies a server row into a Stop before storing it.
 */
package com.ixnenex.liltrips.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.j256.ormlite.table.TableUtils;
import com.ixnenex.liltrips.data.DatabaseHelper;
import com.ixnenex.liltrips.models.Driver;
import com.ixnenex.liltrips.models.Kid;
import com.ixnenex.liltrips.models.Parent;
import com.ixnenex.liltrips.models.School;
import com.ixnenex.liltrips.models.Stop;
import com.ixnenex.liltrips.models.TransportIncident;
import com.ixnenex.liltrips.models.Trip;
import com.parse.ParseObject;

import java.sql.SQLException;
import java.util.List;

public class DBUtil {

	/**
	 * Null until updateDatabaseHelper runs; afterwards shared by all data methods.
	 */
	private static DatabaseHelper databaseHelper = null;

	/**
	 * Only the first call has effect; later calls keep the helper obtained from the first Context
	 * they were given.
	 */
	public static void updateDatabaseHelper(Context context) {
		if (databaseHelper == null) {
			databaseHelper = DatabaseHelper.getHelper(context);
		}
	}

	public static List<Kid> getAllKids() throws SQLException {
		return databaseHelper.getKidDao().queryForAll();
	}

	public static Kid getKidForGivenKidId(String kidId) throws SQLException {
		// queryForEq matches the kidId column exactly; if several rows share the id, the one the
		// database returns first wins.
		List<Kid> kids = databaseHelper.getKidDao().queryForEq("kidId", kidId);
		if (kids != null && kids.size() > 0) {
			return kids.get(0);
		}
		return null;
	}

	/**
	 * Returns every kid at the stop, or an empty list when there are none.
	 */
	public static List<Kid> getKidForGivenStopId(String stopId)
			throws SQLException {
		return databaseHelper.getKidDao().queryForEq("stopId", stopId);
	}

	public static void updateKid(Kid kid) throws SQLException {
		databaseHelper.getKidDao().update(kid);
	}

	public static void addKid(Kid kid) throws SQLException {
		// createIfNotExists looks the row up by the entity's id field and inserts only when no row
		// has that id. An existing row is left unchanged, so use updateKid to change one.
		databaseHelper.getKidDao().createIfNotExists(kid);
	}

	public static void deleteKid(Kid kid) throws SQLException {
		databaseHelper.getKidDao().delete(kid);
	}

	public static void deleteAllKids() throws SQLException {
		// Deletes every row but keeps the table itself.
		TableUtils.clearTable(databaseHelper.getConnectionSource(), Kid.class);
	}

	public static List<Trip> getAllTrips() throws SQLException {
		return databaseHelper.getTripDao().queryForAll();
	}

	public static Trip getTripForGivenTripId(String tripId) throws SQLException {
		List<Trip> trips = databaseHelper.getTripDao().queryForEq("tripId",
				tripId);
		if (trips != null && trips.size() > 0) {
			return trips.get(0);
		}
		return null;
	}

	/**
	 * Looks up by the integer id column, unlike getTripForGivenTripId, which uses the string
	 * tripId.
	 */
	public static Trip getTripForGivenId(int id) throws SQLException {
		List<Trip> trips = databaseHelper.getTripDao().queryForEq("id", id);
		if (trips != null && trips.size() > 0) {
			return trips.get(0);
		}
		return null;
	}

	/**
	 * The same tripId can hold several rows that differ by type. The row whose type matches,
	 * ignoring case, is returned, else the first row, else null. Example: rows typed "A" and "B"
	 * with type "b" yield the second row; type "C" yields the first.
	 */
	public static Trip getTripForGivenObjectId(String objectId, String type)
			throws SQLException {
		List<Trip> trips = databaseHelper.getTripDao().queryForEq("tripId",
				objectId);
		if (trips != null && trips.size() > 0) {
			for (int i = 0; i < trips.size(); i++) {
				// Each row's type must be non-null here, since equalsIgnoreCase is called on it.
				if (trips.get(i).getType().equalsIgnoreCase(type)) {
					return trips.get(i);
				}
			}
			return trips.get(0);
		}
		return null;
	}

	/**
	 * columnName is used as given for the equality filter on an integer value, and the first row
	 * found or null is returned.
	 */
	public static Trip getTrip(String columnName, int value)
			throws SQLException {
		List<Trip> trips = databaseHelper.getTripDao().queryForEq(columnName,
				value);
		if (trips != null && trips.size() > 0) {
			return trips.get(0);
		}
		return null;
	}

	public static List<Trip> getTripForGivenBranchId(String branchId)
			throws SQLException {
		return databaseHelper.getTripDao().queryForEq("branchId", branchId);
	}

	public static void updateTrip(Trip trip) throws SQLException {
		databaseHelper.getTripDao().update(trip);
	}

	public static void createTrip(Trip trip) throws SQLException {
		// create inserts unconditionally, unlike addTrip, which skips the insert when a row with
		// the same id already exists.
		databaseHelper.getTripDao().create(trip);
	}

	public static void addTrip(Trip trip) throws SQLException {
		databaseHelper.getTripDao().createIfNotExists(trip);
	}

	public static void deleteTrip(Trip trip) throws SQLException {
		databaseHelper.getTripDao().delete(trip);
	}

	public static void deleteAllTrips() throws SQLException {
		TableUtils.clearTable(databaseHelper.getConnectionSource(), Trip.class);
	}

	public static List<Stop> getAllStops() throws SQLException {
		return databaseHelper.getStopDao().queryForAll();
	}

	public static Stop getStopForGivenStopId(String stopId)
			throws SQLException {
		List<Stop> stops = databaseHelper.getStopDao().queryForEq("stopId",
				stopId);
		if (stops != null && stops.size() > 0) {
			return stops.get(0);
		}
		return null;
	}

	public static List<Stop> getStopForGivenTripId(String tripId)
			throws SQLException {
		return databaseHelper.getStopDao().queryForEq("tripId", tripId);
	}

	public static void updateStop(Stop stop) throws SQLException {
		databaseHelper.getStopDao().update(stop);
	}

	public static void addStop(Stop stop) throws SQLException {
		databaseHelper.getStopDao().createIfNotExists(stop);
	}

	/**
	 * Stores a server TransportStop row as a Stop of the given server trip id.
	 */
	public static void addStop(String tripId, ParseObject stop) throws SQLException {
		// Only the five server fields below and the object id are copied; other Stop fields are
		// not set here.
		Stop newStop = new Stop();
		newStop.setTripId(tripId);
		newStop.setName(stop.getString("stopName"));
		newStop.setDropUpTime(stop.getDate("dropTime"));
		newStop.setLandMark(stop.getString("landmark"));
		newStop.setPickupTime(stop.getDate("pickupTime"));
		// The server object id becomes stopId, the column getStopForGivenStopId searches on.
		newStop.setStopId(stop.getObjectId());
		// Goes through createIfNotExists, so a Stop whose id field already exists is not inserted
		// again.
		addStop(newStop);
	}

	public static void deleteStop(Stop stop) throws SQLException {
		databaseHelper.getStopDao().delete(stop);
	}

	public static void deleteAllStops() throws SQLException {
		TableUtils.clearTable(databaseHelper.getConnectionSource(), Stop.class);
	}

	public static List<Driver> getAllDrivers() throws SQLException {
		return databaseHelper.getDriverDao().queryForAll();
	}

	public static Driver getDriverForGivenDriverId(String driverId)
			throws SQLException {
		List<Driver> drivers = databaseHelper.getDriverDao().queryForEq(
				"driverId", driverId);
		if (drivers != null && drivers.size() > 0) {
			return drivers.get(0);
		}
		return null;
	}

	public static void updateDriver(Driver driver) throws SQLException {
		databaseHelper.getDriverDao().update(driver);
	}

	public static void addDriver(Driver driver) throws SQLException {
		databaseHelper.getDriverDao().createIfNotExists(driver);
	}

	public static void deleteDriver(Driver driver) throws SQLException {
		databaseHelper.getDriverDao().delete(driver);
	}

	public static void deleteAllDrivers() throws SQLException {
		TableUtils.clearTable(databaseHelper.getConnectionSource(),
				Driver.class);
	}
	
	public static List<Parent> getAllParents() throws SQLException {
		return databaseHelper.getParentDao().queryForAll();
	}

	public static Parent getParentForGivenParentId(String parentId)
			throws SQLException {
		List<Parent> parents = databaseHelper.getParentDao().queryForEq("parentId",
				parentId);
		if (parents != null && parents.size() > 0) {
			return parents.get(0);
		}
		return null;
	}
	public static Parent getParentForGivenKidId(String kidId)
			throws SQLException {
		// Only the first parent row whose kidId matches is returned, even when more exist.
		List<Parent> parents = databaseHelper.getParentDao().queryForEq("kidId",
				kidId);
		if (parents != null && parents.size() > 0) {
			return parents.get(0);
		}
		return null;
	}

	public static void updateParent(Parent parent) throws SQLException {
		databaseHelper.getParentDao().update(parent);
	}

	public static void addParent(Parent parent) throws SQLException {
		databaseHelper.getParentDao().createIfNotExists(parent);
	}

	public static void deleteParent(Parent parent) throws SQLException {
		databaseHelper.getParentDao().delete(parent);
	}

	public static void deleteAllParents() throws SQLException {
		TableUtils.clearTable(databaseHelper.getConnectionSource(),
				Parent.class);
	}
	public static List<TransportIncident> getAllTransportIncidents() throws SQLException {
		return databaseHelper.getTransportIncidentDao().queryForAll();
	}

	public static TransportIncident getTransportIncidentForGivenTransportIncidentId(String transportIncidentId)
			throws SQLException {
		List<TransportIncident> transportIncidents = databaseHelper.getTransportIncidentDao().queryForEq("TransportIncidentId",
				transportIncidentId);
		if (transportIncidents != null && transportIncidents.size() > 0) {
			return transportIncidents.get(0);
		}
		return null;
	}
	public static TransportIncident getTransportIncidentForGivenKidId(String kidId)
			throws SQLException {
		// Only the first incident for the kid is returned, though the column may match many.
		List<TransportIncident> transportIncidents = databaseHelper.getTransportIncidentDao().queryForEq("kidId",
				kidId);
		if (transportIncidents != null && transportIncidents.size() > 0) {
			return transportIncidents.get(0);
		}
		return null;
	}

	public static void updateTransportIncident(TransportIncident transportIncident) throws SQLException {
		databaseHelper.getTransportIncidentDao().update(transportIncident);
	}

	public static void addTransportIncident(TransportIncident transportIncident) throws SQLException {
		databaseHelper.getTransportIncidentDao().createIfNotExists(transportIncident);
	}

	public static void deleteTransportIncident(TransportIncident transportIncident) throws SQLException {
		databaseHelper.getTransportIncidentDao().delete(transportIncident);
	}

	public static void deleteAllTransportIncidents() throws SQLException {
		TableUtils.clearTable(databaseHelper.getConnectionSource(),
				TransportIncident.class);
	}
	public static List<School> getAllSchools() throws SQLException {
		return databaseHelper.getSchoolDao().queryForAll();
	}

	public static School getSchoolForGivenSchoolId(String schoolId)
			throws SQLException {
		List<School> schools = databaseHelper.getSchoolDao().queryForEq("SchoolId",
				schoolId);
		if (schools != null && schools.size() > 0) {
			return schools.get(0);
		}
		return null;
	}
	public static School getSchoolForGivenKidId(String kidId)
			throws SQLException {
		List<School> schools = databaseHelper.getSchoolDao().queryForEq("kidId",
				kidId);
		if (schools != null && schools.size() > 0) {
			return schools.get(0);
		}
		return null;
	}

	public static void updateSchool(School school) throws SQLException {
		databaseHelper.getSchoolDao().update(school);
	}

	public static void addSchool(School school) throws SQLException {
		databaseHelper.getSchoolDao().createIfNotExists(school);
	}

	public static void deleteSchool(School school) throws SQLException {
		databaseHelper.getSchoolDao().delete(school);
	}

	public static void deleteAllSchools() throws SQLException {
		TableUtils.clearTable(databaseHelper.getConnectionSource(),
				School.class);
	}
	/**
	 * Returns true only when the mobile or Wi-Fi network is reported CONNECTED. A null
	 * ConnectivityManager, a CONNECTING state or any other network type gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean networkAvailable = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			// Each type is checked for null before its state is read, because getNetworkInfo
			// returns null for a network type the device does not support.
			if ((cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED)
					|| (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && cm
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
							.getState() == NetworkInfo.State.CONNECTED)) {
				networkAvailable = true;
			}
		}
		return networkAvailable;
	}
}
