package com.belsatro.util.base;

/**
 * Helpers for exceptions.
 */
public final class Exceptions {
	private Exceptions() {
	}

	/**
	 * Returns the message of the throwable, or its class name where it has none.
	 */
	public static String getMessage(Throwable t) {
		return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
	}
}
