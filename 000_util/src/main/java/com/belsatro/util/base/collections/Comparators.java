package com.belsatro.util.base.collections;

import java.util.Collections;
import java.util.Comparator;

/**
 * Helpers for comparators.
 */
public final class Comparators {
	private Comparators() {
	}

	/**
	 * @return a comparator giving the reverse order of the given one
	 */
	public static <T> Comparator<T> invert(Comparator<T> comparator) {
		return Collections.reverseOrder(comparator);
	}
}
