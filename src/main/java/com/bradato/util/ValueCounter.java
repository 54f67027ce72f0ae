package com.bradato.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Counts per value, up and down; a count may go negative. A value whose count returns to zero
 * is dropped, so only values with a count other than zero are held.
 */
public class ValueCounter<K> {

	private final Map<K, Integer> counts = new LinkedHashMap<K, Integer>();

	/** Adds one to the value's count and returns the new count. */
	public int increment(K value) {
		return change(value, 1);
	}

	/** Takes one from the value's count and returns the new count. */
	public int decrement(K value) {
		return change(value, -1);
	}

	private int change(K value, int delta) {
		int count = getCount(value) + delta;
		if (count == 0) {
			counts.remove(value);
		} else {
			counts.put(value, count);
		}
		return count;
	}

	/** The value's count; 0 if it is not held. */
	public int getCount(K value) {
		Integer count = counts.get(value);
		return count == null ? 0 : count;
	}

	public boolean isEmpty() {
		return counts.isEmpty();
	}

	/** The number of values held. */
	public int keyCount() {
		return counts.size();
	}

	/** The number of values held. */
	public int size() {
		return counts.size();
	}

	public Set<K> keySet() {
		return counts.keySet();
	}

	/** The values held, in the order they were first counted. */
	public K[] toArray(K[] a) {
		return counts.keySet().toArray(a);
	}

	public void clear() {
		counts.clear();
	}
}
