/*
 * Date text helpers that use US formatting in the default time zone.
 */
package com.quadatec.stvpush.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {

	/**
	 * @return the time in ms, or 0 when the text is null or does not match the pattern
	 */
	public static long parseDate(String date, String pattern) {
		if (null == date) {
			return 0;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		// Non-lenient, so an out-of-range field such as month 13 fails and gives 0 instead of
		// rolling over; any text after a match is ignored by parse.
		format.setLenient(false);
		try {
			return format.parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	public static String formatDate(long time, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
	}
}
