package com.bradato.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Object and collection helpers.
 */
public final class ObjectUtils {

	private ObjectUtils() {
	}

	/** A new, modifiable map holding the one entry. */
	public static <K, V> Map<K, V> newMap(K key, V value) {
		Map<K, V> map = new HashMap<K, V>();
		map.put(key, value);
		return map;
	}

	/** A new, modifiable list holding the values. */
	@SafeVarargs
	public static <T> List<T> newList(T... values) {
		return new ArrayList<T>(Arrays.asList(values));
	}

	/** Null-safe equality: two nulls are equal. */
	public static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}

	/** The object's hash code, 0 for null. */
	public static int hashCode(Object o) {
		return Objects.hashCode(o);
	}

	/** Null-safe comparison: null sorts first. */
	public static <T extends Comparable<? super T>> int compareTo(T a, T b) {
		if (a == null || b == null) {
			return a == b ? 0 : (a == null ? -1 : 1);
		}
		return a.compareTo(b);
	}
}
