/*
 * Two date helpers: one shifts a Date back by a fixed 5 h 30 min, whatever the device time zone,
 * and one formats a Date, returning an empty string when either argument is null.
 */
package com.ixnenex.liltrips.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtil {

	public static Date getUTCDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Fixed offset of 19800 seconds (5 h 30 min)
		long offsetMillis = TimeUnit.SECONDS.toMillis(19800L);
		return new Date(calendar.getTimeInMillis() - offsetMillis);
	}

	public static String getTimeInGivenFormat(Date date,
			SimpleDateFormat simpleDateFormat) {
		if (date != null && simpleDateFormat != null) {
			return simpleDateFormat.format(date);
		}
		return "";
	}

}
