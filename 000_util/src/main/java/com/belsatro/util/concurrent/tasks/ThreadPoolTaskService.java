/*
 * Runs tasks on a fixed-size thread pool, while each executor from getExecutor caps how many of
 * its own tasks are in the pool at once. Executor.execute wraps a task in a Job (a FutureTask) and
 * lets submitWaiting pass jobs to the pool while the executor is under its limit. When a job ends,
 * finished frees its slot and submits the next waiting job, and done reports the outcome to the
 * listeners and the executor's scope. The queued and active counters and the listener list are
 * shared by all executors of one service.
 */
package com.belsatro.util.concurrent.tasks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

/**
 * A {@link TaskService} on a thread pool. Its executors may limit how many of their tasks run at
 * once; tasks beyond that limit wait in the executor.
 */
public class ThreadPoolTaskService implements TaskService {
	private static final Logger LOG = LoggerFactory.getLogger(ThreadPoolTaskService.class);

	private static ThreadFactory threadFactory;
	private static ThreadPoolTaskService defaultService;

	private final ThreadPoolExecutor pool;
	private final List<TaskListener> listeners = new CopyOnWriteArrayList<TaskListener>();
	private final AtomicInteger queued = new AtomicInteger();
	private final AtomicInteger active = new AtomicInteger();

	private ThreadPoolTaskService(int poolSize, ThreadFactory factory) {
		// Core and maximum size are equal and the queue is unbounded, so the pool keeps poolSize
		// threads and further jobs queue inside it; the 60-second keep-alive concerns only threads
		// above the core size.
		pool = new ThreadPoolExecutor(poolSize, poolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), factory);
	}

	/**
	 * The shared service, with a pool of one thread per processor (at least two), created on first
	 * use with the thread factory set by {@link #setExecutorManager(ThreadFactory)}.
	 */
	public static synchronized ThreadPoolTaskService getDefault() {
		if (defaultService == null) {
			final ThreadFactory factory = threadFactory != null ? threadFactory : Executors.defaultThreadFactory();
			// Example: with 8 processors reported the pool has 8 threads, with 1 it has 2. The
			// threads are daemons, so they do not keep the JVM alive.
			defaultService = new ThreadPoolTaskService(Math.max(2, Runtime.getRuntime().availableProcessors()), new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = factory.newThread(r);
					t.setDaemon(true);
					t.setName("TaskService-" + t.getName());
					return t;
				}
			});
		}
		return defaultService;
	}

	/**
	 * Sets the thread factory of the default service; a running default service is shut down, the
	 * next {@link #getDefault()} creates it anew.
	 */
	public static synchronized void setExecutorManager(ThreadFactory manager) {
		threadFactory = manager;
		shutdownDefault();
	}

	public static synchronized void shutdownDefault() {
		if (defaultService != null) {
			// shutdownNow interrupts running tasks and leaves queued ones unrun; clearing the
			// field lets getDefault build a new service.
			defaultService.pool.shutdownNow();
			defaultService = null;
		}
	}

	public <R> TaskExecutor<R> getExecutor() {
		return getExecutor(null);
	}

	public <R> TaskExecutor<R> getExecutor(TaskScope<R> scope) {
		return getExecutor(scope, Integer.MAX_VALUE);
	}

	/**
	 * An executor that runs at most maxThreads of its tasks at once.
	 */
	public <R> TaskExecutor<R> getExecutor(TaskScope<R> scope, int maxThreads) {
		return new Executor<R>(scope, maxThreads);
	}

	public int getMaximumPoolSize() {
		return pool.getMaximumPoolSize();
	}

	public void setMaximumPoolSize(int size) {
		pool.setMaximumPoolSize(size);
	}

	public void setCorePoolSize(int size) {
		pool.setCorePoolSize(size);
	}

	public int getActiveTaskCount() {
		return active.get();
	}

	public int getQueuedTaskCount() {
		return queued.get();
	}

	public void addTaskListener(TaskListener l) {
		listeners.add(l);
	}

	public void removeTaskListener(TaskListener l) {
		listeners.remove(l);
	}

	private final class Executor<R> implements TaskExecutor<R> {
		private final TaskScope<R> scope;
		private final int maxThreads;
		/** Jobs not yet handed to the pool. */
		private final ArrayDeque<Job<?>> waiting = new ArrayDeque<Job<?>>();
		/** Jobs not yet finished. */
		private final List<Job<?>> jobs = new ArrayList<Job<?>>();
		private int running;
		private volatile int priority = Thread.NORM_PRIORITY;

		Executor(TaskScope<R> scope, int maxThreads) {
			this.scope = scope;
			this.maxThreads = maxThreads;
		}

		@SuppressWarnings("unchecked")
		public synchronized <T extends R> Future<T> execute(Task<T> task) {
			// An equal task that has not started and is not cancelled shares its existing future,
			// so a second execute while the first still waits queues nothing and fires no listener
			// event.
			for (Job<?> j : jobs)
				if (!j.started && !j.isCancelled() && j.task.equals(task))
					return (Future<T>) j;
			Job<T> job = new Job<T>(this, task);
			jobs.add(job);
			int q = queued.incrementAndGet();
			for (TaskListener l : listeners) {
				l.taskQueued(task, q);
				if (scope != null)
					l.scopeRegistered(task, scope);
			}
			waiting.add(job);
			submitWaiting();
			return job;
		}

		/**
		 * The jobs are copied under the lock and cancelled outside it, since each cancel runs done
		 * and report; a cancelled job still waiting stays queued until the pool runs it and
		 * finished removes it.
		 */
		public void cancelAll() {
			List<Job<?>> all;
			synchronized (this) {
				all = new ArrayList<Job<?>>(jobs);
			}
			for (Job<?> j : all)
				j.cancel(true);
		}

		public int getPriority() {
			return priority;
		}

		public void setPriority(int priority) {
			this.priority = priority;
		}

		/**
		 * running counts jobs handed to the pool, not only those executing. Example: with
		 * maxThreads 2 and three tasks, two go to the pool and the third waits until one of them
		 * calls finished.
		 */
		private synchronized void submitWaiting() {
			while (running < maxThreads && !waiting.isEmpty()) {
				running++;
				pool.execute(waiting.poll());
			}
		}

		synchronized void finished(Job<?> job) {
			running--;
			jobs.remove(job);
			submitWaiting();
		}

		@SuppressWarnings("unchecked")
		void report(Job<?> job) {
			if (job.isCancelled()) {
				for (TaskListener l : listeners)
					l.taskCancelled(job.task);
			} else {
				try {
					Object result = job.get();
					for (TaskListener l : listeners)
						l.taskCompleted(job.task);
					if (scope != null)
						scope.taskCompleted((R) result);
				} catch (ExecutionException e) {
					for (TaskListener l : listeners)
						l.taskFailed(job.task);
					if (scope != null)
						scope.taskFailed((Task<R>) job.task, e.getCause());
					else
						LOG.error("Task " + job.task + " failed", e.getCause());
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			if (scope != null)
				for (TaskListener l : listeners)
					l.scopeDeregistered(job.task, scope);
		}
	}

	private final class Job<T> extends FutureTask<T> {
		final Executor<?> executor;
		final Task<T> task;
		volatile boolean started;

		Job(Executor<?> executor, Task<T> task) {
			super(task::call);
			this.executor = executor;
			this.task = task;
		}

		@Override
		public void run() {
			// Set first so execute no longer hands this job out for an equal task.
			started = true;
			queued.decrementAndGet();
			try {
				// A job cancelled while it waited is already done and skips the work, but still
				// reaches finished below to free its slot.
				if (!isDone()) {
					Thread thread = Thread.currentThread();
					int threadPriority = thread.getPriority();
					// Pool threads are reused, so the previous priority is restored in the finally
					// block.
					thread.setPriority(executor.priority);
					active.incrementAndGet();
					try {
						for (TaskListener l : listeners)
							l.taskStarted(task);
						super.run();
					} finally {
						active.decrementAndGet();
						thread.setPriority(threadPriority);
					}
				}
			} finally {
				executor.finished(this);
			}
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			// A CancelableTask is told first so it can stop its own work; the FutureTask cancel
			// then sets the state and, if asked, interrupts the running thread.
			if (task instanceof CancelableTask)
				((CancelableTask<?>) task).cancel();
			return super.cancel(mayInterruptIfRunning);
		}

		@Override
		protected void done() {
			executor.report(this);
		}
	}
}
