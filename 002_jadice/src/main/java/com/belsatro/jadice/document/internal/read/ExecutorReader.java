package com.belsatro.jadice.document.internal.read;

import java.util.concurrent.ExecutorService;

/**
 * Default implementation of {@link Reader} that executes read tasks
 * asynchronously by handing them to an {@link ExecutorService}.
 */
public class ExecutorReader extends AsynchronousReader {

	private final ExecutorService executorService;
	
	public ExecutorReader(ExecutorService executorService) {
		super();
		this.executorService = executorService;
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
		// The returned Future is not kept. Failures are logged inside ReadPerformer.run.
		executorService.submit(readPerformer);
	}
}
