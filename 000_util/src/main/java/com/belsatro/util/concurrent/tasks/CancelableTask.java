package com.belsatro.util.concurrent.tasks;

import java.util.concurrent.Callable;

/**
 * A task that stops working when its future is cancelled; also a {@link Callable}, so it can run in
 * a plain {@link java.util.concurrent.FutureTask}.
 */
public interface CancelableTask<R> extends Task<R>, Callable<R> {
	void cancel();
}
