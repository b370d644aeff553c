/*
 * Helpers that build a ParseQuery on a named class, add filters and run it synchronously on the
 * calling thread. Each one turns a ParseException with code OBJECT_NOT_FOUND into a null result
 * and rethrows any other ParseException, so callers must handle a null list or object. Most
 * queries sort by createdAt ascending; the two trip-log queries sort newest first. The timed and
 * daily queries return pages of at most 1000 rows chosen by skip.
 */
package com.ixnenex.liltrips.utils;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ParseUtil {

	public static final List<ParseObject> getParseObjects(
			String parseClassName, String columnName, String value)
			throws ParseException {

		final ParseQuery<ParseObject> parseClassQuery = new ParseQuery<ParseObject>(
				parseClassName);
		parseClassQuery.whereEqualTo(columnName, value);
		parseClassQuery.orderByAscending("createdAt");

		List<ParseObject> parseObjects = null;
		try {
			// find blocks until the server answers or fails.
			parseObjects = parseClassQuery.find();
		} catch (ParseException parseException) {

			if (parseException.getCode() == ParseException.OBJECT_NOT_FOUND) {
				return parseObjects;
			} else {
				throw parseException;
			}
		}

		return parseObjects;
	}

	public static final List<ParseObject> getParseObjects(
			String parseClassName, String columnName, List<String> values)
			throws ParseException {

		final ParseQuery<ParseObject> parseClassQuery = new ParseQuery<ParseObject>(
				parseClassName);
		// Matches rows whose column equals any one of the entries in values.
		parseClassQuery.whereContainedIn(columnName, values);
		parseClassQuery.orderByAscending("createdAt");

		List<ParseObject> parseObjects = null;
		try {
			parseObjects = parseClassQuery.find();
		} catch (ParseException parseException) {

			if (parseException.getCode() == ParseException.OBJECT_NOT_FOUND) {
				return parseObjects;
			} else {
				throw parseException;
			}
		}

		return parseObjects;
	}

	public static final ParseObject getParseObject(String parseClassName,
			String columnName, String value) throws ParseException {

		final ParseQuery<ParseObject> parseClassQuery = new ParseQuery<ParseObject>(
				parseClassName);
		parseClassQuery.whereEqualTo(columnName, value);
		parseClassQuery.orderByAscending("createdAt");
		// With the ascending sort, a limit of one makes this the earliest-created match.
		parseClassQuery.setLimit(1);

		List<ParseObject> parseObjects = null;
		try {
			parseObjects = parseClassQuery.find();
			// An empty result comes back as null, the same as OBJECT_NOT_FOUND.
			if (parseObjects != null && parseObjects.size() > 0) {
				return parseObjects.get(0);
			} else {
				return null;
			}
		} catch (ParseException parseException) {

			if (parseException.getCode() == ParseException.OBJECT_NOT_FOUND) {
				return null;
			} else {
				throw parseException;
			}
		}
	}

	public static final List<ParseObject> getAllParseObjectsForGivenTable(
			String parseClassName) throws ParseException {

		// No filter or limit is set, so the server's default page size caps how many rows come
		// back.
		final ParseQuery<ParseObject> parseClassQuery = new ParseQuery<ParseObject>(
				parseClassName);

		List<ParseObject> parseObjects = null;
		try {
			parseObjects = parseClassQuery.find();
		} catch (ParseException parseException) {

			if (parseException.getCode() == ParseException.OBJECT_NOT_FOUND) {
				return parseObjects;
			} else {
				throw parseException;
			}
		}

		return parseObjects;
	}

	public static final ParseObject getParseObjectsForCreateAtToday(
			String parseClassName, String columnName, String value)
			throws ParseException {

		// Calendar.getInstance starts from now in the device time zone, and milliseconds are not
		// reset, so both bounds keep the current millisecond value. Example: called at
		// 14:20:05.250, the window runs from 00:00:00.250 to 23:59:59.250 today.
		Calendar startOfToday = Calendar.getInstance();
		startOfToday.set(Calendar.HOUR_OF_DAY, 00);
		startOfToday.set(Calendar.MINUTE, 00);
		startOfToday.set(Calendar.SECOND, 00);

		final Date fromDate = startOfToday.getTime();

		Calendar endOfToday = Calendar.getInstance();
		endOfToday.set(Calendar.HOUR_OF_DAY, 23);
		endOfToday.set(Calendar.MINUTE, 59);
		endOfToday.set(Calendar.SECOND, 59);

		final Date toDate = endOfToday.getTime();

		final ParseQuery<ParseObject> parseClassQuery = new ParseQuery<ParseObject>(
				parseClassName);
		parseClassQuery.whereEqualTo(columnName, value);
		// Both comparisons are strict, so a row created exactly on a bound is left out.
		parseClassQuery.whereGreaterThan("createdAt", fromDate);
		parseClassQuery.whereLessThan("createdAt", toDate);

		ParseObject parseObject = null;
		try {
			// getFirst reports no match as OBJECT_NOT_FOUND, which the catch turns into a null
			// return.
			parseObject = parseClassQuery.getFirst();
		} catch (ParseException parseException) {

			if (parseException.getCode() == ParseException.OBJECT_NOT_FOUND) {
				return parseObject;
			} else {
				throw parseException;
			}
		}

		return parseObject;
	}

	/**
	 * Returns newest rows first and skips rows without a tripStartStop field. tripType is
	 * compared against "tripType".
	 */
	public final static List<ParseObject> getTripLogParseObjects(
			String parseClassName, String columnName1, String columnName1Value,
			String tripType) throws ParseException {

		final ParseQuery<ParseObject> parseClassQuery = new ParseQuery<ParseObject>(
				parseClassName);
		parseClassQuery.whereEqualTo(columnName1, columnName1Value);
		parseClassQuery.whereEqualTo("tripType", tripType);
		parseClassQuery.orderByDescending("createdAt");
		parseClassQuery.whereExists("tripStartStop");

		List<ParseObject> parseObjects = null;
		try {
			parseObjects = parseClassQuery.find();
		} catch (ParseException parseException) {

			if (parseException.getCode() == ParseException.OBJECT_NOT_FOUND) {
				return parseObjects;
			} else {
				throw parseException;
			}
		}
		return parseObjects;
	}

	/**
	 * Same as the String overload, but filters on the numeric tripTypeNum field instead of
	 * tripType.
	 */
	public final static List<ParseObject> getTripLogParseObjects(
			String parseClassName, String columnName1,
			String columnName1Value, int tripTypeNum) throws ParseException {

		final ParseQuery<ParseObject> parseClassQuery = new ParseQuery<ParseObject>(
				parseClassName);
		parseClassQuery.whereEqualTo(columnName1, columnName1Value);
		parseClassQuery.whereEqualTo("tripTypeNum", tripTypeNum);
		parseClassQuery.orderByDescending("createdAt");
		parseClassQuery.whereExists("tripStartStop");

		List<ParseObject> parseObjects = null;
		try {
			parseObjects = parseClassQuery.find();
		} catch (ParseException parseException) {

			if (parseException.getCode() == ParseException.OBJECT_NOT_FOUND) {
				return parseObjects;
			} else {
				throw parseException;
			}
		}
		return parseObjects;
	}

	public static final List<ParseObject> getParseObjectsForGivenTimings(
			String parseClassName, String columnName, String value,
			Date fromDate, Date toDate, int skip) throws ParseException {

		final ParseQuery<ParseObject> parseClassQuery = new ParseQuery<ParseObject>(
				parseClassName);
		parseClassQuery.whereEqualTo(columnName, value);
		parseClassQuery.orderByAscending("createdAt");
		// fromDate and toDate are exclusive bounds on createdAt.
		parseClassQuery.whereGreaterThan("createdAt", fromDate);
		parseClassQuery.whereLessThan("createdAt", toDate);
		// Both branches cap the page at 1000 rows, and skip is applied only when non-zero.
		// Example: skip 2000 returns rows 2001 to 3000 in ascending createdAt order.
		if (skip == 0) {
			parseClassQuery.setLimit(1000);
		} else {
			parseClassQuery.setLimit(1000);
			parseClassQuery.setSkip(skip);
		}

		List<ParseObject> parseObjects = null;
		try {
			parseObjects = parseClassQuery.find();
		} catch (ParseException parseException) {

			if (parseException.getCode() == ParseException.OBJECT_NOT_FOUND) {
				return parseObjects;
			} else {
				throw parseException;
			}
		}

		return parseObjects;
	}

	public static final List<ParseObject> getParseObjectsForGivenDay(
			String parseClassName, String columnName, String value,
			Calendar calendar, int skip) throws ParseException {

		final ParseQuery<ParseObject> parseClassQuery = new ParseQuery<ParseObject>(
				parseClassName);
		parseClassQuery.whereEqualTo(columnName, value);
		parseClassQuery.orderByAscending("createdAt");

		// The caller's Calendar is changed in place and is left at 23:59:59 of its day. The window
		// starts at 00:00:01, so with the strict comparison a row created within the day's first
		// second is not returned; milliseconds keep whatever the Calendar held.
		calendar.set(Calendar.HOUR_OF_DAY, 00);
		calendar.set(Calendar.MINUTE, 00);
		calendar.set(Calendar.SECOND, 01);

		Date fromDate = calendar.getTime();

		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);

		Date toDate = calendar.getTime();

		parseClassQuery.whereGreaterThan("createdAt", fromDate);
		parseClassQuery.whereLessThan("createdAt", toDate);

		// Paging works as in getParseObjectsForGivenTimings: at most 1000 rows, offset by skip.
		if (skip == 0) {
			parseClassQuery.setLimit(1000);
		} else {
			parseClassQuery.setLimit(1000);
			parseClassQuery.setSkip(skip);
		}

		List<ParseObject> items = null;
		try {
			items = parseClassQuery.find();
		} catch (ParseException parseException) {

			if (parseException.getCode() == ParseException.OBJECT_NOT_FOUND) {
				return items;
			} else {
				throw parseException;
			}
		}

		return items;
	}
}
