package com.bradato.util;

import java.util.HashMap;
import java.util.Map;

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
}
