package com.belsatro.util.concurrent.tasks;

/**
 * A unit of work run by a {@link TaskExecutor}. An executor queues a task only once while an equal
 * one is still waiting.
 */
public interface Task<R> {
	R call() throws Exception;
}
