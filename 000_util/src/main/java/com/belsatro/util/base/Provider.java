package com.belsatro.util.base;

/**
 * Provides an object on demand.
 * 
 * @param <T> the type provided
 * @param <E> the exception getting it may throw
 */
public interface Provider<T, E extends Exception> {
	T get() throws E;
}
