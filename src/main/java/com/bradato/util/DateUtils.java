package com.bradato.util;

import java.util.Date;

/**
 * Date helpers.
 */
public final class DateUtils {

	private DateUtils() {
	}

	/**
	 * Reads a date in the platform's form, or as milliseconds since 1970.
	 *
	 * @throws IllegalArgumentException if the text is neither
	 */
	public static Date parseDate(String text) {
		if (text.matches("-?\\d+")) {
			return new Date(Long.parseLong(text));
		}
		return BradatoDateFormat.parse(text);
	}
}
