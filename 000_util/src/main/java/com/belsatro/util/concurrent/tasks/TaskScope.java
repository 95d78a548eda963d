package com.belsatro.util.concurrent.tasks;

/**
 * Receives the outcome of the tasks run by the executor it belongs to.
 */
public interface TaskScope<R> {
	void taskCompleted(R result);

	void taskFailed(Task<R> task, Throwable t);
}
