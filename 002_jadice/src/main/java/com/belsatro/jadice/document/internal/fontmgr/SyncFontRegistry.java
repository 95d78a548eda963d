package com.belsatro.jadice.document.internal.fontmgr;

import com.belsatro.jadice.document.internal.fontmgr.idx.FontRegistry;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

/**
 * Registry for FontStreamReferences to allow scanning of not predefined
 * fonts/collections. The implementation is synchronous -
 * {@link IndexFontTask#call()} will be invoked from
 * {@link #registerFont(FontStreamReference)}.
 */
public class SyncFontRegistry implements FontRegistry {

    private static final QualifiedLogger LOG = LoggerFactory
            .getQualifiedLogger(SyncFontRegistry.class);

    /** The font manager the {@link IndexFontTask IndexFontTasks} delegate to. */
    private final FontManagerImpl fontManager;

    private final IndexingResults results;

    /**
     * @param fontManager
     *            A complete font manager.
     */
    public SyncFontRegistry(final FontManagerImpl fontManager) {
        // There is no null check here; a null manager is rejected by the IndexFontTask constructor
        // on the first registerFont call. That IllegalArgumentException is thrown outside the try
        // and reaches the caller.
        this.fontManager = fontManager;
        this.results = new IndexingResults();
    }

    @Override
    public void registerFont(final FontStreamReference fontStreamReference) {
        // This is counted before the task runs, so references whose task fails are included too.
        results.streamsAnalyzed.incrementAndGet();

        final IndexFontTask task = new IndexFontTask(
                this.fontManager, fontStreamReference, results);
        try {
            // The task runs on the calling thread and registers through the font manager itself,
            // so the returned FontData is not needed. Exceptions escaping call() are visible only
            // at debug level.
            task.call();
        } catch (final Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Error while running " + task.getClass().getSimpleName(), e);
            }
        }
    }

    @Override
    public IndexingResults getIndexingResults() {
        return this.results;
    }
}
