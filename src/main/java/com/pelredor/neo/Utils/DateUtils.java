package com.pelredor.neo.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the texts that Utils shows for sent times, in the device's zone.
 */
public class DateUtils {

	/** The day of a date, for example "2014-03-09". */
	public static String getDate2MediumString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
	}

	/** The day and time of a date, for example "2014-03-09 18:05:42". */
	public static String getDate2LongString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}
}
