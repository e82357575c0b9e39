/*
 * Provides helpers for the current time, day of month and date formatting. When
 * PolicyParser.ENABLE_UTC is set, the UTC variants shift local time back by the zone and daylight
 * offsets; otherwise they return the local values.
 */
package com.lanvenor.analytics.utils;

import com.lanvenor.analytics.PolicyParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
	public static Long curDate() {
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		return cal.getTimeInMillis();
	}
	public static Long curUTC() {
		if (!PolicyParser.ENABLE_UTC) {
			return curDate();
		}
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		int zone = cal.get(Calendar.ZONE_OFFSET);
		int dst = cal.get(Calendar.DST_OFFSET);
		// For example, at UTC+8 with no DST the offsets sum to 28,800,000 ms, so the result is
		// eight hours earlier.
		cal.add(Calendar.MILLISECOND, -(zone + dst));
		return cal.getTimeInMillis();
	}
	public static Date ts2Date(long ts) {
		Calendar cl = Calendar.getInstance();
		cl.setTimeInMillis(ts);
		return cl.getTime();
	}
	public static Date ts2UTC(long ts) {
		if (!PolicyParser.ENABLE_UTC) {
			return ts2Date(ts);
		}
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		cal.setTimeInMillis(ts);
		int zone = cal.get(Calendar.ZONE_OFFSET);
		int dst = cal.get(Calendar.DST_OFFSET);
		// The offsets are read at the instant ts, so daylight saving applies as of ts, not as of
		// now.
		cal.add(Calendar.MILLISECOND, -(zone + dst));
		return cal.getTime();
	}
	public static int curDateDay() {
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		cal.setTimeInMillis(curDate());
		return cal.get(Calendar.DATE);
	}
	public static int curUTCDay() {
		if (!PolicyParser.ENABLE_UTC) {
			return curDateDay();
		}
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		cal.setTimeInMillis(curUTC());
		return cal.get(Calendar.DATE);
	}
	public static String formatDate(long ts, String format) {
		SimpleDateFormat s = new SimpleDateFormat(format, Locale.ENGLISH);
		// The date is formatted in the device's default time zone, using English month and day
		// names.
		return s.format(ts2Date(ts));
	}
}
