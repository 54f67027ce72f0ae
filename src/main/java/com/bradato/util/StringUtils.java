package com.bradato.util;

/**
 * String helpers: those of commons-lang, and whitespace compression.
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {

	/**
	 * Collapses every run of whitespace into one space and trims the ends.
	 */
	public static String compressWhitespace(String s) {
		return s == null ? null : s.replaceAll("\\s+", " ").trim();
	}
}
