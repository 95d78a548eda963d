package com.belsatro.util.concurrent.tasks;

import java.util.concurrent.Future;

/**
 * Runs tasks and reports their outcome to its {@link TaskScope}.
 */
public interface TaskExecutor<R> {
	/**
	 * Queues the task; where an equal task is still waiting, returns that one's future instead.
	 */
	<T extends R> Future<T> execute(Task<T> task);

	/**
	 * Cancels every waiting and running task of this executor.
	 */
	void cancelAll();

	/**
	 * The thread priority its tasks run at.
	 */
	int getPriority();

	void setPriority(int priority);
}
