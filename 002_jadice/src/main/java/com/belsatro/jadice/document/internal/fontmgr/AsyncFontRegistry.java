package com.belsatro.jadice.document.internal.fontmgr;

import com.belsatro.jadice.document.internal.fontmgr.idx.FontRegistry;
import com.belsatro.util.concurrent.tasks.TaskExecutor;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Indexes fonts by submitting one IndexFontTask per registered stream to the executor. waitForAll
 * blocks until every submitted task has ended.
 */
public class AsyncFontRegistry implements FontRegistry {

	private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(AsyncFontRegistry.class);

	/**
	 * The font manager on which registered fonts are stored.
	 */
	private final FontManagerImpl fontManager;

	/**
	 * The task executor (asynchronous worker) used to execute {@link IndexFontTask} instances that will
	 * index all registered fonts.
	 */
	private final TaskExecutor<FontData> taskExecutor;

	/**
	 * The futures created by the task executor to represent the individual font indexing tasks.
	 */
	private final List<Future<FontData>> futures;

	private final IndexingResults results;

	AsyncFontRegistry(final FontManagerImpl fontManager, final TaskExecutor<FontData> taskExecutor) {
		if (taskExecutor == null) {
			throw new IllegalArgumentException("taskExecutor must not be null");
		}

		if (fontManager == null) {
			throw new IllegalArgumentException("fontManager must not be null");
		}

		// A plain ArrayList with no synchronization, so registerFont and waitForAll must not run
		// at the same time.
		this.futures = new ArrayList<Future<FontData>>();
		this.fontManager = fontManager;
		this.taskExecutor = taskExecutor;
		this.results = new IndexingResults();
	}

	/**
	 * @see com.belsatro.jadice.document.internal.fontmgr.idx.FontRegistry#registerFont(FontStreamReference)
	 */
	@Override
	public void registerFont(final FontStreamReference reference) {
		// Counted at submission, before the task runs, so streamsAnalyzed includes streams whose
		// indexing later fails.
		results.streamsAnalyzed.incrementAndGet();
		futures.add(taskExecutor.execute(new IndexFontTask(fontManager, reference, results)));
	}

	/**
	 * Waits for all of index font tasks that have been fired to have finished.
	 */
	public void waitForAll() {
		for (Future<FontData> fut : futures) {
			try {
				// Only waits for completion; the tasks record their outcomes in results. A failed
				// wait is logged at debug level, and the loop moves on to the next future. An
				// interrupted wait is logged, the interrupt flag is restored and waiting stops.
				fut.get();
			} catch (InterruptedException e) {
				if (LOG.isDebugEnabled())
					LOG.debug("interrupted while calling get() on a future", e);
				Thread.currentThread().interrupt();
				return;
			} catch (ExecutionException e) {
				if (LOG.isDebugEnabled())
					LOG.debug("ExecutionException while calling get() on a future", e);
			}
		}
	}

	@Override
	public IndexingResults getIndexingResults() {
		return this.results;
	}
}
