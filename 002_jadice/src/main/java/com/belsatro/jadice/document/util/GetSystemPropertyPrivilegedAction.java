package com.belsatro.jadice.document.util;

import java.security.PrivilegedAction;

/**
 * Represents a {@link PrivilegedAction}, that reads a System Property (see {@link System#getProperty(String)} or
 * {@link System#getProperty(String, String)}).
 * 
 * The class offers two constructors, one of them using the default value <code>null</code>.
 * 
 */
final class GetSystemPropertyPrivilegedAction implements PrivilegedAction<String> {

	private final String key;
	private final String defaultValue;

	/**
	 * Creates a new get property action.
	 * 
	 * @param key
	 *           the key of a System property
	 */
	GetSystemPropertyPrivilegedAction(final String key) {
		this(key, null);
	}

	/**
	 * Creates a new get property action.
	 * 
	 * @param key
	 *           the key of a System property
	 * @param defaultValue
	 *           a default value
	 */
	GetSystemPropertyPrivilegedAction(final String key, final String defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}

	/*
	 * @see java.security.PrivilegedAction#run()
	 */
	@Override
	public String run() {
		// Returns defaultValue when the property is unset. A null key throws NullPointerException
		// and an empty key throws IllegalArgumentException; a denied read throws
		// SecurityException.
		return System.getProperty(this.key, this.defaultValue);
	}
}
