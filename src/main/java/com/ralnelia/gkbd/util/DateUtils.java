/*
 * Small helpers for the current time and for English-locale date formatting, plus a staleness
 * test. isOutdated takes a millisecond timestamp and one of the two period codes returned by
 * getShortPeriodType and getLongPeriodType.
 */
package com.ralnelia.gkbd.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
	
	public static SimpleDateFormat newDateFormat(String format) {
		return new SimpleDateFormat(format, Locale.ENGLISH);
	}
	
	public static Date now() {
		return new Date();
	}
	
	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}
	
	public static long nowMillis() {
		return now().getTime();
	}
	
	public static String formatDate(SimpleDateFormat sdf, Date date) {
		if ( date == null ) {
			date = now();
		}
		return sdf.format(date);
	}
	
	/**
	 * Returns false for a non-positive time or type, an unknown type, or a parse failure. A
	 * timestamp in the future gives a negative interval and counts as outdated.
	 */
	public static boolean isOutdated(long updateTime, int periodType) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The format and parse round trip drops the milliseconds from updateTime before the
		// interval is measured.
		String today = sdf.format(new Date(updateTime));
		
		if ( updateTime <= 0 || periodType <= 0 ) {
			return false;
		}
		
		if ( periodType == getShortPeriodType() ) {
			int intervalDays;
			try {
				Date updateDate = sdf.parse(today);
				Date now = new Date();
				long interval = now.getTime() - updateDate.getTime();
				// Integer division truncates partial days, so 180 days and 23 hours counts as 180
				// and is not yet past the short limit.
				intervalDays = (int) (interval / (1000 * 60 * 60 * 24));
			}
			catch (Exception e) {
				return false;
			}
			
			if ( intervalDays < 0 ) return true;
			if (intervalDays > 180) {
				return true;
			}
		}
		// 1 year
		else if ( periodType == getLongPeriodType() ) {
			int intervalDays;
			try {
				Date updateDate = sdf.parse(today);
				Date now = new Date();
				long interval = now.getTime() - updateDate.getTime();
				intervalDays = (int) (interval / (1000 * 60 * 60 * 24));
			}
			catch (Exception e) {
				return false;
			}
			
			if ( intervalDays < 0 ) return true;
			if (intervalDays > 365) {
				return true;
			}
		}
		else {
			return false;
		}

		return false;
	}

	public static int getShortPeriodType() {
		return 6;
	}
	
	public static int getLongPeriodType() {
		return 12;
	}

}
