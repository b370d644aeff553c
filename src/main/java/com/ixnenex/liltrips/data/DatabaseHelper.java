/*
 * Opens the app's SQLite database through ORMLite and hands out one DAO per model class. getHelper
 * builds a single instance on the application context the first time it is called. The open helper
 * then calls onCreate when the database file is first opened, which creates one table for each
 * class in TABLES, and onUpgrade when DATABASE_VERSION is higher than the stored version. A
 * SQLException in either callback is logged and rethrown unchecked, which stops the open. The DAO
 * getters throw SQLException to their callers.
 */
package com.ixnenex.liltrips.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ixnenex.liltrips.models.Driver;
import com.ixnenex.liltrips.models.Kid;
import com.ixnenex.liltrips.models.Parent;
import com.ixnenex.liltrips.models.School;
import com.ixnenex.liltrips.models.Stop;
import com.ixnenex.liltrips.models.TransportIncident;
import com.ixnenex.liltrips.models.Trip;

import java.sql.SQLException;

/**
 * The app's local SQLite database. One instance is shared by the whole app through getHelper.
 * The tables only cache server data, so an upgrade drops and recreates them.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String TAG = "DatabaseHelper";
	private static final String DATABASE_NAME = "liltrips.db";
	/**
	 * Raising this number makes the next open call onUpgrade, which throws away every cached row.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Tables are created and dropped in this order. A model class left out of this array gets no
	 * table from onCreate or onUpgrade.
	 */
	private static final Class<?>[] TABLES = { Trip.class, Stop.class,
			Kid.class, Parent.class, Driver.class, School.class,
			TransportIncident.class };

	/**
	 * The shared instance; it is read and set only inside the synchronized getHelper.
	 */
	private static DatabaseHelper helper = null;


	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Made on the first call from the application context, and returned on every later call.
	 */
	public static synchronized DatabaseHelper getHelper(Context context) {
		if (helper == null) {
			// The application context is stored instead of the caller's, so the long-lived helper
			// does not keep an activity alive.
			helper = new DatabaseHelper(context.getApplicationContext());
		}
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.createTable(connectionSource, table);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Can't create database", e);
			// Rethrown unchecked because the open-helper callbacks cannot throw SQLException.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			for (Class<?> table : TABLES) {
				// The true argument makes dropTable ignore errors, such as a table that does not
				// exist yet, so an upgrade still runs when the schema is only partly built.
				TableUtils.dropTable(connectionSource, table, true);
			}
			// Rebuilds the empty schema. Any exception from onCreate is already unchecked and
			// passes straight through.
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Log.e(TAG, "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}

	public Dao<Trip, Integer> getTripDao() throws SQLException {
		return getDao(Trip.class);
	}

	public Dao<Stop, Integer> getStopDao() throws SQLException {
		return getDao(Stop.class);
	}

	public Dao<Kid, Integer> getKidDao() throws SQLException {
		return getDao(Kid.class);
	}

	public Dao<Parent, Integer> getParentDao() throws SQLException {
		return getDao(Parent.class);
	}

	public Dao<Driver, Integer> getDriverDao() throws SQLException {
		return getDao(Driver.class);
	}

	public Dao<School, Integer> getSchoolDao() throws SQLException {
		return getDao(School.class);
	}

	public Dao<TransportIncident, Integer> getTransportIncidentDao()
			throws SQLException {
		return getDao(TransportIncident.class);
	}
}
