/*
 * Runs tasks on ThreadPoolTaskService executors bound to one TaskScope, whose callbacks push each
 * result or throwable into a blocking queue that the test thread polls with a timeout. One test
 * shows that a returned value and a thrown exception both reach the scope. The other blocks the
 * executor on a latch and submits two equal Echo tasks while the blocker is still running. It then
 * expects one shared Future and a single extra outcome.
 */
package com.belsatro.util.concurrent.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolTaskServiceTest {
	private final BlockingQueue<Object> outcomes = new LinkedBlockingQueue<Object>();

	private final TaskScope<String> scope = new TaskScope<String>() {
		public void taskCompleted(String result) {
			outcomes.add(result);
		}

		public void taskFailed(Task<String> task, Throwable t) {
			outcomes.add(t);
		}
	};

	@Test
	public void completionAndFailureReachTheScope() throws Exception {
		TaskExecutor<String> executor = ThreadPoolTaskService.getDefault().getExecutor(scope);
		final IllegalStateException failure = new IllegalStateException("broken");

		executor.execute(new AbstractTask<String>("ok", "ok") {
			public String call() {
				return "done";
			}
		});
		// poll returns null after five seconds without a result, which fails the equality instead
		// of hanging the test.
		assertEquals("done", outcomes.poll(5, TimeUnit.SECONDS));

		executor.execute(new AbstractTask<String>("fail", "fail") {
			public String call() {
				throw failure;
			}
		});
		assertSame(failure, outcomes.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void equalWaitingTaskIsQueuedOnce() throws Exception {
		TaskExecutor<String> executor = ThreadPoolTaskService.getDefault().getExecutor(scope, 1);
		final CountDownLatch release = new CountDownLatch(1);
		executor.execute(new AbstractTask<String>("blocker", "blocker") {
			public String call() throws Exception {
				release.await();
				return "blocker";
			}
		});

		Future<String> first = executor.execute(new Echo("same"));
		Future<String> second = executor.execute(new Echo("same"));
		release.countDown();

		assertSame(first, second);
		assertEquals("same", second.get(5, TimeUnit.SECONDS));
		assertEquals("blocker", outcomes.poll(5, TimeUnit.SECONDS));
		assertEquals("same", outcomes.poll(5, TimeUnit.SECONDS));
		// No third outcome within 200 ms shows the second equal Echo did not run on its own.
		assertTrue(outcomes.poll(200, TimeUnit.MILLISECONDS) == null);
	}

	private static final class Echo extends AbstractTask<String> {
		/**
		 * The key given to the one-argument AbstractTask constructor is also what toString returns
		 * here, so call yields "same".
		 */
		Echo(String key) {
			super(key);
		}

		public String call() {
			return toString();
		}
	}
}
