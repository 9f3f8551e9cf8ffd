/*
 * Works out a day's start, sorts a day into today, yesterday or another day, and formats dates as
 * day or clock text; every format is a new SimpleDateFormat in the default locale and time zone.
 */
package com.pelvevik.mobile.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Day arithmetic and formats of the call and conference logs.
 */
public class DateUtils {
	private static final String DAY_PATTERN = "yyyy-MM-dd";

	/**
	 * Today at 00:00.
	 */
	public static Date getMorning() throws ParseException {
		return getMorning(new Date());
	}

	/**
	 * The given day at 00:00, found by formatting the day and parsing it back.
	 */
	public static Date getMorning(Date date) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(DAY_PATTERN);
		// Formatting keeps only year, month and day, so parsing the text back gives 00:00: 17:45
		// on a day becomes that day's 00:00.
		return format.parse(format.format(date));
	}

	/**
	 * Compares a day's morning with today's morning: -1 = the same day, 0 = yesterday,
	 * 1 = any other day.
	 */
	public static int isYeaterday(Date day, Date todayMorning) {
		// The match is exact to the millisecond, so day must already be a morning from getMorning;
		// any later time today gives 1.
		if (day.getTime() == todayMorning.getTime()) {
			return -1;
		}
		Calendar yesterday = Calendar.getInstance();
		yesterday.setTime(todayMorning);
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		if (day.getTime() == yesterday.getTimeInMillis()) {
			return 0;
		}
		return 1;
	}

	/**
	 * The time of day, "HH:mm".
	 */
	public static String formatDateTimeOnlyMS(Date date) {
		return new SimpleDateFormat("HH:mm").format(date);
	}

	/**
	 * The date, "yyyy-MM-dd".
	 */
	public static String formatDate(Date date) {
		return new SimpleDateFormat(DAY_PATTERN).format(date);
	}
}
