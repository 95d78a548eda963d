package com.belsatro.jadice.document.internal.read;

import com.belsatro.util.concurrent.tasks.Task;
import com.belsatro.util.concurrent.tasks.TaskScope;
import com.belsatro.util.concurrent.tasks.ThreadPoolTaskService;

/**
 * Default implementation of {@link Reader} that executes read tasks
 * asynchronously.
 */
public class DefaultAsynchronousReader extends TaskExecutorReader {
	/**
	 * Ignores both results and failures. ReadPerformer logs failures itself.
	 */
	private static final TaskScope<Object> DEFAULT_TASK_SCOPE = new TaskScope<Object>() {
		public void taskCompleted(Object result) {
		}

		public void taskFailed(Task<Object> t, Throwable fail) {
		}
	};

	/**
   * Construct a reader with three threads at its disposal.
   */
	public DefaultAsynchronousReader() {
		this(3);
	}
	
	/**
	 * Constructs a reader with the given number of threads at its disposal.
	 * 
	 * @param numThreads the number of threads to use for asynchronous reading
	 */
	public DefaultAsynchronousReader(int numThreads) {
		// Takes an executor that uses numThreads threads from the shared default task service.
		super(ThreadPoolTaskService.getDefault().getExecutor(DEFAULT_TASK_SCOPE, numThreads));
	}

}
