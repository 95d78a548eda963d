/*
 * Registers every bundled substitute font path listed by Standard14Resources with the given
 * registry, each wrapped as a classpath stream reference.
 */
package com.belsatro.jadice.document.internal.fontmgr;

import com.belsatro.jadice.document.internal.fontmgr.idx.FontIndexer;
import com.belsatro.jadice.document.internal.fontmgr.idx.FontRegistry;
import com.belsatro.jadice.document.internal.fontmgr.msg.FontManagerMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;

/**
 * Indexer that registers the substitute fonts for the standard 14 fonts.
 */
public class Standard14FontIndexer implements FontIndexer {
    private static final QualifiedLogger LOG = LoggerFactory
            .getQualifiedLogger(Standard14FontIndexer.class);

    @Override
    public void collect(final FontRegistry registry) {
        // Paths are visited in the list's order, twelve in all.
        for (final String path : Standard14Resources.SUBSTITUTE_PATHS) {
            try {
                // An IOException for one path is logged together with that path, and the loop
                // moves on so the remaining fonts still get registered.
                registry.registerFont(new ClasspathFontStreamReference(path));
            } catch (final IOException e) {
                LOG.error(FontManagerMessages.IO_ERROR, e);
                LOG.error(FontManagerMessages.FONT_IGNORED_AND_SKIPPED, path);
            }
        }
    }
}
