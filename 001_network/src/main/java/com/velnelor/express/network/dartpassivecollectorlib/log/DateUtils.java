package com.velnelor.express.network.dartpassivecollectorlib.log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	// Returns difference in seconds
	public static long subract(Date date1, Date date2) {
		Calendar cal1 = Calendar.getInstance();
		if (cal1 == null || date1 == null) return 0;
		cal1.setTime(date1);
		
		Calendar cal2 = Calendar.getInstance();
		if (cal2 == null || date2 == null) return 0;
		cal2.setTime(date2);
		
		long msecDiff = cal1.getTimeInMillis() - cal2.getTimeInMillis();
		return msecDiff/1000;    // seconds
	}
	
	public static String formatDate(Date date) {
		// Two-digit year with milliseconds, for display only.
		SimpleDateFormat iso8601style = new SimpleDateFormat("yy-MM-dd HH:mm:ss.SSS");
		return iso8601style.format(date);
	}
	
	/**
	 * Returns {anchor - seconds, anchor + seconds} in epoch milliseconds, e.g. seconds = 30 gives
	 * a 60 s window; null anchor gives null.
	 */
	public static long[] rangeDate(Date anchor, int seconds) {
		if (anchor == null) return null;
		long[] values = new long[2];
		Calendar cal = Calendar.getInstance();
		
		cal.setTime(anchor);
		cal.add(Calendar.SECOND, seconds * -1);
		values[0] = cal.getTimeInMillis();
		
		cal.setTime(anchor);
		cal.add(Calendar.SECOND, seconds);
		values[1] = cal.getTimeInMillis();
		
		return values;
	}
	
	public static String formatSafeDate(Date date) {
		// No spaces or colons, so the stamp is valid in file names; its fixed-width fields make
		// text order match time order.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss");
		return formatter.format(date);
	}
}
