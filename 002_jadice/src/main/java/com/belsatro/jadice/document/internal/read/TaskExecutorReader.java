package com.belsatro.jadice.document.internal.read;

import com.belsatro.util.concurrent.tasks.TaskExecutor;

/**
 * Default implementation of {@link Reader} that executes read tasks
 * asynchronously by handing them to a {@link TaskExecutor}.
 */
public class TaskExecutorReader extends AsynchronousReader {

	/**
	 * Receives one ReadPerformer per launch. The performer is responsible for its own failure
	 * logging.
	 */
	private final TaskExecutor<Object> taskExecutor;
	
	public TaskExecutorReader(TaskExecutor<Object> taskExecutor) {
		super();
		this.taskExecutor = taskExecutor;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.belsatro.jadice.document.internal.read.AsynchronousReader#launch(com.
	 * belsatro.jadice.document.internal.read.AsynchronousReader.ReadPerformer)
	 */
	@Override
	protected void launch(ReadPerformer readPerformer) {
		// Any failure is logged inside ReadPerformer.run before it could reach the executor.
		taskExecutor.execute(readPerformer);
	}
}
