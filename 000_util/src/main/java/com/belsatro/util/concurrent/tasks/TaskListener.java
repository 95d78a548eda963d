package com.belsatro.util.concurrent.tasks;

/**
 * Observes the tasks of a {@link ThreadPoolTaskService}.
 */
public interface TaskListener {
	/**
	 * @param queued the number of tasks waiting, this one included
	 */
	void taskQueued(Task<?> task, int queued);

	void scopeRegistered(Task<?> task, TaskScope<?> scope);

	void scopeDeregistered(Task<?> task, TaskScope<?> scope);

	void taskStarted(Task<?> task);

	void taskCompleted(Task<?> task);

	void taskFailed(Task<?> task);

	void taskCancelled(Task<?> task);
}
