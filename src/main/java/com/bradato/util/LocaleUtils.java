package com.bradato.util;

import java.util.Locale;

/**
 * Locale helpers.
 */
public final class LocaleUtils {

	private LocaleUtils() {
	}

	/** The locale that {@link Locale#toString()} wrote, such as "en_US"; null for null or "". */
	public static Locale parseLocale(String s) {
		return s == null || s.isEmpty() ? null : org.apache.commons.lang.LocaleUtils.toLocale(s);
	}
}
