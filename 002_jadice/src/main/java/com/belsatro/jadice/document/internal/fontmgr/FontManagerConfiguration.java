/*
 * Runs a font indexer against a font manager and returns its indexing results with the elapsed
 * time. It can run on the caller's thread or through a shared thread-pool executor. After the
 * first pass, any font references the results list as missing an external resource are indexed
 * again through the same registry, so one call can make two passes. In async mode the method waits
 * on the registry after each pass, so both passes have ended before it returns.
 */
package com.belsatro.jadice.document.internal.fontmgr;

import com.belsatro.jadice.document.internal.fontmgr.idx.FontIndexer;
import com.belsatro.jadice.document.internal.fontmgr.idx.FontRegistry;
import com.belsatro.util.concurrent.tasks.Task;
import com.belsatro.util.concurrent.tasks.TaskExecutor;
import com.belsatro.util.concurrent.tasks.TaskScope;
import com.belsatro.util.concurrent.tasks.ThreadPoolTaskService;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * I am the preferred way to work with {@link FontManagerImpl} and {@link FontIndexer} instances.
 * 
 */
public class FontManagerConfiguration {

	private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(FontManagerConfiguration.class);

	/**
	 * Shared by every async indexing run. Its completion and failure callbacks do nothing, so
	 * per-task results and failures are not handled by this scope.
	 */
	private static final TaskExecutor<FontData> TASK_EXECUTOR = ThreadPoolTaskService.getDefault().getExecutor(new TaskScope<FontData>() {

		@Override
		public void taskCompleted(FontData result) {
			// noop
		}

		public void taskFailed(Task<FontData> task, Throwable t) {
			// noop
		}

		@Override
		public String toString() {
			return "FontIndexingtaskScope";
		}
	});

	/** Do not instantiate me */
	private FontManagerConfiguration() {
		// noop
	}

	/**
	 * Executes the given {@link FontIndexer}
	 * 
	 * @param fontManager
	 *        <b>cannot</b> be <code>null</code>
	 * @param indexer
	 *        <b>cannot</b> be <code>null</code>
	 * @param async
	 *        execute the indexer asynchronously
	 * @return The result of the indexer execution
	 */
	public static IndexingResults executeIndexer(FontManagerImpl fontManager, FontIndexer indexer, boolean async) {
		if (fontManager == null) {
			throw new IllegalArgumentException("fontManager must not be null");
		}
		if (indexer == null) {
			throw new IllegalArgumentException("indexer must not be null");
		}

		FontRegistry registry;
		long startTime = System.currentTimeMillis();

		// Async mode still blocks: waitForAll is called before the results are read, so the caller
		// gets them only after the queued work has ended.
		if (async) {
			registry = new AsyncFontRegistry(fontManager, TASK_EXECUTOR);
			indexer.collect(registry);
			((AsyncFontRegistry) registry).waitForAll();
		} else {
			registry = new SyncFontRegistry(fontManager);
			indexer.collect(registry);
		}

		IndexingResults result = registry.getIndexingResults();

		// process for missing ExternalResource font indexing
		Collection<FontStreamReference> fonts = result.getFontsMissingExternalResource();
		if (!fonts.isEmpty()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Processing " + fonts.size() + " fonts in a second font indexing run.");
			}
			// The second pass reuses the same registry, so its fonts go into the same font
			// manager. In async mode that registry has to be waited on again before the method
			// returns.
			new FontStreamReferencesIndexer(fonts).collect(registry);
			if (registry instanceof AsyncFontRegistry) {
				((AsyncFontRegistry) registry).waitForAll();
			}
		}

		// Duration spans both passes. For example, a 1200 ms first pass plus a 300 ms second pass
		// gives 1500 ms, which is logged as 1 second because toSeconds truncates.
		long duration = System.currentTimeMillis() - startTime;

		if (LOG.isDebugEnabled()) {
			long durationSec = TimeUnit.MILLISECONDS.toSeconds(duration);
			LOG.debug("Font indexing using '" + indexer + "' took " + durationSec + " seconds (" + duration + " ms).");
		}

		result.duration = duration;
		return result;
	}

}
