package com.belsatro.util.swing;

import java.awt.EventQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Thread group aware helpers for the event dispatch thread. An applet names its thread group with
 * {@link #setDefaultThreadGroup(ThreadGroup)}; work posted from threads outside that group is posted
 * from a thread of the group, so it reaches the event queue of the applet's context. Between
 * {@link #init()} and {@link #setActive(boolean) setActive(true)} and after {@link #destroy()}
 * posted work is dropped. Without an applet life cycle the helpers are always active.
 */
public final class TGASwingUtil {
	private static volatile boolean active = true;
	private static volatile ThreadGroup defaultThreadGroup;

	private TGASwingUtil() {
	}

	/**
	 * Starts an applet life cycle: posting stays off until {@link #setActive(boolean)} turns it on.
	 */
	public static void init() {
		active = false;
		defaultThreadGroup = null;
	}

	/**
	 * Ends the applet life cycle: posting is off and the thread group forgotten.
	 */
	public static void destroy() {
		active = false;
		defaultThreadGroup = null;
	}

	public static void setActive(boolean isActive) {
		active = isActive;
	}

	public static void setDefaultThreadGroup(ThreadGroup group) {
		defaultThreadGroup = group;
	}

	public static boolean isEventDispatchThread() {
		return EventQueue.isDispatchThread();
	}

	/**
	 * @throws IllegalStateException if the calling thread is not the event dispatch thread
	 */
	public static void ensureEventDispatchThread() {
		if (!EventQueue.isDispatchThread()) {
			throw new IllegalStateException("Must be called on the event dispatch thread, not on " + Thread.currentThread().getName());
		}
	}

	public static void invokeLater(Runnable r) {
		post(r);
	}

	/**
	 * Runs r at once on the event dispatch thread, else posts it.
	 */
	public static void invokeLaterIfNotEDT(Runnable r) {
		if (EventQueue.isDispatchThread()) {
			r.run();
		} else {
			post(r);
		}
	}

	/**
	 * Runs r on the event dispatch thread and waits for it; see {@link #callNow(Callable)}.
	 */
	public static void invokeAndWait(final Runnable r) {
		callNow(new Callable<Object>() {
			public Object call() {
				r.run();
				return null;
			}
		});
	}

	/**
	 * Calls c on the event dispatch thread, directly when already there, and returns its result. An
	 * unchecked exception or error of c is rethrown as is, a checked one wrapped in a
	 * RuntimeException.
	 * 
	 * @throws IllegalStateException if posting is off or the waiting thread is interrupted
	 */
	public static <T> T callNow(Callable<T> c) {
		if (EventQueue.isDispatchThread()) {
			try {
				return c.call();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		final FutureTask<T> task = new FutureTask<T>(c);
		if (!post(task)) {
			throw new IllegalStateException("Posting to the event dispatch thread is off");
		}
		try {
			return task.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while waiting for the event dispatch thread", e);
		} catch (ExecutionException e) {
			final Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		}
	}

	/**
	 * Posts r to the event queue, from a thread of the default thread group when the caller is not
	 * in it. Returns false, dropping r, while posting is off.
	 */
	private static boolean post(final Runnable r) {
		if (!active) {
			return false;
		}
		final ThreadGroup group = defaultThreadGroup;
		if (group == null || group.parentOf(Thread.currentThread().getThreadGroup())) {
			EventQueue.invokeLater(r);
		} else {
			new Thread(group, new Runnable() {
				public void run() {
					EventQueue.invokeLater(r);
				}
			}, "TGASwingUtil post").start();
		}
		return true;
	}
}
