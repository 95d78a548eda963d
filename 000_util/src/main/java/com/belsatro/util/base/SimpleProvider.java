package com.belsatro.util.base;

/**
 * A {@link Provider} of a fixed object.
 */
public class SimpleProvider<T, E extends Exception> implements Provider<T, E> {
	private final T value;

	public SimpleProvider(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}
}
