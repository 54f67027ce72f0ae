package com.bradato.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The platform's date form: UTC, ISO 8601, with milliseconds, such as
 * "2024-02-29T13:45:00.000Z"; dates without milliseconds or seconds are read too.
 */
public final class BradatoDateFormat {

	private static final String[] PATTERNS = {
		"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm'Z'", "yyyy-MM-dd" };

	private BradatoDateFormat() {
	}

	private static SimpleDateFormat format(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		f.setLenient(false);
		return f;
	}

	public static String formatMilliseconds(Date date) {
		return format(PATTERNS[0]).format(date);
	}

	/**
	 * Formats like {@link #formatMilliseconds(Date)}, but leaves the milliseconds out when they are
	 * zero, such as "2024-02-29T13:45:00Z".
	 */
	public static String formatMillisecondsOptional(Date date) {
		return format(PATTERNS[date.getTime() % 1000 != 0 ? 0 : 1]).format(date);
	}

	/**
	 * Parses a date in one of the accepted forms.
	 *
	 * @throws IllegalArgumentException if the text is in none of them
	 */
	public static Date parse(String text) {
		for (String pattern : PATTERNS) {
			try {
				return format(pattern).parse(text);
			} catch (ParseException e) {
				// try the next form
			}
		}
		throw new IllegalArgumentException("Not a date: " + text);
	}
}
