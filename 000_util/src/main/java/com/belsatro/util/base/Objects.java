package com.belsatro.util.base;

/**
 * Helpers for objects.
 */
public final class Objects {
	private Objects() {
	}

	/**
	 * Null-safe equality.
	 */
	public static boolean equals(Object a, Object b) {
		return a == b || a != null && a.equals(b);
	}

	/**
	 * @throws IllegalArgumentException if the value is null
	 */
	public static void assertNotNull(String name, Object value) {
		if (value == null)
			throw new IllegalArgumentException(name + " must not be null");
	}

	/**
	 * Returns the value.
	 * 
	 * @throws IllegalArgumentException if it is null
	 */
	public static <T> T requireNotNull(String name, T value) {
		assertNotNull(name, value);
		return value;
	}
}
