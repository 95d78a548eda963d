package com.belsatro.util.base;

/**
 * Resolves a name to an object.
 */
public interface Resolver<T, E extends Exception> {
	T resolve(String name) throws E;
}
