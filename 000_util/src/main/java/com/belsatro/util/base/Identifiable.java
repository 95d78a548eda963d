package com.belsatro.util.base;

/**
 * An object with an id.
 */
public interface Identifiable {
	String getId();
}
