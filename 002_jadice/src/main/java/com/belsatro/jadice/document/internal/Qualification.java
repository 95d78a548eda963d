package com.belsatro.jadice.document.internal;

/**
 * Enumeration for the different API qualifications.
 */
public enum Qualification {
	/** the API does not guarantee anything */
	NONE,
	/** the API provides an "it just works" correctness */
	BASIC,
	/** abstract from technical limitations */
	GOOD,
	/** parameterized and configurable algorithms (if reasonable) */
	BETTER,
	/**
	 * Highest level; ordinal order runs from weakest to strongest guarantee.
	 */
	BEST;
}
