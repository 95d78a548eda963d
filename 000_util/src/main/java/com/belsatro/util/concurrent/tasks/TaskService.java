package com.belsatro.util.concurrent.tasks;

/**
 * Hands out executors bound to a scope.
 */
public interface TaskService {
	<R> TaskExecutor<R> getExecutor(TaskScope<R> scope);
}
