/*
 * Runs work on a TaskExecutor while the caller waits for it only until a Timeout runs out; after
 * that the work may still finish in the background. The work is either a wrapped Task or the
 * subclass's perform(). execute submits this task and blocks on its Future, and call() runs the
 * work on the executor thread. Both sides race on the shared stillWaiting flag with
 * getAndSet(false). Whichever side flips it first decides whether the result counts as on time, so
 * completedInTime runs only when call() wins.
 */
package com.belsatro.jadice.document.internal.render.strategies;

import com.belsatro.util.concurrent.tasks.Task;
import com.belsatro.util.concurrent.tasks.TaskExecutor;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TimeoutTask<R, E extends Exception> implements Task<R> {
	private static final Logger LOGGER = LoggerFactory.getLogger(TimeoutTask.class);
	/**
	 * Minimum wait per get in milliseconds, so that a spent or tiny remaining time still waits
	 * briefly instead of zero or a negative amount; for example, 3 ms remaining gives a 10 ms
	 * wait.
	 */
	private static final int RETRY_TIMEOUT = 10;

	final AtomicBoolean stillWaiting = new AtomicBoolean(true);

	private final Object key;
	private final String name;
	private final Task<R> delegate;

	/**
	 * Key-based variant: the work comes from perform(), and the key alone drives equals and
	 * hashCode.
	 */
	public TimeoutTask(final Object key, final String name) {
		this.key = key;
		this.name = name;
		delegate = null;
	}

	public TimeoutTask(final Task<R> delegate) {
		this("task", delegate);
	}

	/**
	 * Delegate variant: key stays null, so equality and hashing come from the delegate.
	 */
	public TimeoutTask(final String name, final Task<R> delegate) {
		key = null;
		this.name = name;
		this.delegate = delegate;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final R call() throws Exception {
		final long startTime = System.currentTimeMillis();

		final R result = (null != delegate ? delegate.call() : perform());

		// false here means execute already gave up, or the task was submitted after the timeout
		// expired, so the result is only logged as late and completedInTime is skipped.
		if (!stillWaiting.getAndSet(false)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Completed " + name + ", but not within the timeout (actually took " + (System.currentTimeMillis() - startTime) + " ms)");
			}
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Completed " + name + " within the timeout");
			}
			completedInTime(result);
		}
		return result;
	}

	/**
	 * Default work for the key-based variant; it yields null unless overridden.
	 */
	protected R perform() throws E {
		return null;
	}

	protected void completedInTime(final R result) {
		// nothing by default
	}

	@SuppressWarnings("unchecked")
	public R execute(final Timeout timeout, final TaskExecutor<? super R> executor) throws E {
		// With no time left the task is still submitted so the work gets done, but stillWaiting is
		// cleared first so call() treats its result as late, and the caller gets null at once.
		if (timeout.isExpired()) {
			stillWaiting.set(false);
			executor.execute(this);
			return null;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Scheduling " + name + " with a remaining timeout of " + timeout);
		}
		stillWaiting.set(true);

		final Future<?> future = executor.execute(this);

		while (!future.isCancelled()) {
			try {
				// Waits for the remaining time, but at least RETRY_TIMEOUT ms; processResult runs
				// on the caller's thread before the result is returned.
				final R result = (R) future.get(Math.max(timeout.getRemainingTime(), RETRY_TIMEOUT), TimeUnit.MILLISECONDS);
				processResult(result);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Got " + name + " result in time");
				}
				return result;
			}
			catch (final InterruptedException e) {
				LOGGER.warn("Caught exception performing " + name, e);
				// Restores the interrupt flag and clears stillWaiting so the running task treats
				// its result as late; the caller gets null.
				Thread.currentThread().interrupt();
				stillWaiting.set(false);
				break;
			}
			catch (final ExecutionException e) {
				handleException(e);
				// the future will keep failing, so retrying is pointless
				return null;
			} catch (final TimeoutException e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Timed out waiting for " + name + " result");
				}
				// If the flag was still true, this thread wins and stops waiting. If it was
				// already false, call() has just finished in time and consumed it, so the loop
				// calls get again to collect that result.
				if (stillWaiting.getAndSet(false)) {
					// no longer interested, ok no futher retries
					break;
				}
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Re-trying " + name);
				}
				continue;
			}
		}
		return null;
	}

	protected void handleException(final ExecutionException e) {
		LOGGER.error("Caught exception performing " + name, e);
	}

	protected void processResult(final R result) throws E {
		// nothing by default
	}

	@Override
	public int hashCode() {
		// Consistent with equals: the delegate's hash when wrapping a task, otherwise the key's.
		return (null != delegate ? delegate.hashCode() : key.hashCode());
	}

	@Override
	public boolean equals(final Object other) {
		if (!(other instanceof TimeoutTask<?, ?>)) {
			return false;
		}

		final TimeoutTask<?, ?> task = (TimeoutTask<?, ?>) other;
		// Equal only if both wrap equal delegates or both are key-based with equal keys; a
		// delegate task never equals a key-based one.
		if (null != delegate) {
			return (null != task.delegate && task.delegate.equals(delegate));
		}
		return (null == task.delegate && task.key.equals(key));
	}

	@Override
	public String toString() {
		return "TimeoutTask: " + name;
	}
}
