package com.belsatro.util.concurrent.tasks;

/**
 * A task identified by a key: tasks with equal keys are equal.
 */
public abstract class AbstractTask<R> implements Task<R> {
	private final Object key;
	private final String name;

	protected AbstractTask(Object key) {
		this(key, String.valueOf(key));
	}

	protected AbstractTask(Object key, String name) {
		this.key = key;
		this.name = name;
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AbstractTask && ((AbstractTask<?>) obj).key.equals(key);
	}

	@Override
	public String toString() {
		return name;
	}
}
