package com.belsatro.util.concurrent;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A {@link Future} that is done from the start, holding its value.
 */
public class PrecompletedFuture<V> implements Future<V> {
	private final V value;

	public PrecompletedFuture(V value) {
		this.value = value;
	}

	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	public boolean isCancelled() {
		return false;
	}

	public boolean isDone() {
		return true;
	}

	public V get() {
		return value;
	}

	public V get(long timeout, TimeUnit unit) {
		return value;
	}
}
