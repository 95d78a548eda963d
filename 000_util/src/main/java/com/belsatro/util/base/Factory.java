/*
 * Declares one creation method whose checked exception is a type parameter.
 */
package com.belsatro.util.base;

/**
 * Creates objects.
 */
public interface Factory<T, E extends Exception> {
	T create() throws E;
}
