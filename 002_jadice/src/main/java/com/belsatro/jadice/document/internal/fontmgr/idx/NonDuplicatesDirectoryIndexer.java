/*
 * Walks directories like its parent, but registers a file with the FontRegistry only if it is not
 * in the caller's collection of already loaded files. Directory traversal and recursion are
 * inherited; only the per-file step is replaced.
 */
package com.belsatro.jadice.document.internal.fontmgr.idx;

import com.belsatro.jadice.document.internal.fontmgr.FileFontStreamReference;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.File;
import java.util.Collection;

/**
 * Crawls local dirs for font files and registers them with a {@link FontRegistry},
 * but only <b>new</b> font files are registered.
 */
public class NonDuplicatesDirectoryIndexer extends LocalDirectoryFontIndexer {

    private static final Logger LOG = LoggerFactory.getLogger( NonDuplicatesDirectoryIndexer.class );

    /**
     * Read on every file, so it must be non-null once any file is found. Changes the caller makes
     * to it during collection are seen.
     */
    private Collection<File> alreadyLoaded;
    
    public NonDuplicatesDirectoryIndexer( File dir, Collection< File > alreadyLoaded ) {
        super( dir );
        this.alreadyLoaded = alreadyLoaded;
    }

    public NonDuplicatesDirectoryIndexer( File dir, boolean recurse, Collection< File > alreadyLoaded ) {
        super( dir, recurse );
        this.alreadyLoaded = alreadyLoaded;
    }
    
    @Override
    protected void processFile( FontRegistry index, File current ) {
        if( LOG.isDebugEnabled() ) {
            LOG.debug( "Found possible font file: " + current.getAbsolutePath() );
        }

        // Membership uses File.equals, which compares path names. The same font reached through a
        // different path is registered again.
        if( alreadyLoaded.contains( current ) ) {
            if( LOG.isDebugEnabled() ) {
                LOG.debug( "Found already loaded font file: " + current.getAbsolutePath() );
            }
            
            return;
        }
        
        index.registerFont( new FileFontStreamReference( current ) );
    }
}
