package com.belsatro.util.concurrent.tasks;

/**
 * A task that stops working when its future is cancelled.
 */
public interface CancelableTask<R> extends Task<R> {
	void cancel();
}
