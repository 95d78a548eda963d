package com.belsatro.jadice.document.internal.fontmgr.idx;

import com.belsatro.jadice.document.internal.fontmgr.FileFontStreamReference;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.File;

/** 
 * Crawls local dirs for font files and registers them with a {@link FontRegistry}.
 */
public class LocalDirectoryFontIndexer implements FontIndexer {

    private static final Logger LOG = LoggerFactory.getLogger( LocalDirectoryFontIndexer.class );

    private final File dir;
    private final boolean recurse;

    /**
     * Creates a new instance of the <code>LocalDirectoryFontIndexer</code>.    
     * 
     * @param dir The directory to scan.
     */
    public LocalDirectoryFontIndexer( File dir ) {
        this( dir, false );
    }
    
    /**
     * Creates a new instance of the <code>LocalDirectoryFontIndexer</code>.    
     * 
     * @param dir The directory to scan.
     * @param recurse flag whether to recurse into subdirectories.
     */
    public LocalDirectoryFontIndexer( File dir, boolean recurse ) {
        // Fields are assigned before validation, but a failing check throws, so no instance exists
        // with a null or non-directory dir.
        this.dir = dir;
        this.recurse = recurse;
        
        if( dir == null ) {
            throw new IllegalArgumentException( "dir may not be null" );
        }
        
        // Checked only here. If the directory later disappears, listFiles returns null and collect
        // registers nothing.
        if( !dir.isDirectory() ) {
            throw new IllegalArgumentException( dir.getAbsolutePath() + " is not a directory" );
        }
    }

    @Override
    public void collect( FontRegistry destination ) {
        processDirectory( dir, destination );
    }

    protected void processDirectory( File dir, FontRegistry index ) {
        if( LOG.isDebugEnabled() ) {
            LOG.debug( "Processing directory: " + dir.getAbsolutePath() );
        }

        // null when the path is no longer a directory or cannot be listed.
        final File[] files = dir.listFiles();
        // unreadable directories yield no listing
        if( files == null ) {
            return;
        }

        for(File current : files) {
            if( current.isDirectory() ) {
                // Without recurse only the top-level directory's files are registered.
                if( recurse ) {
                    processDirectory( current, index );
                }
            } else if( current.isFile() ) {
                // No extension or content filter: every regular file becomes a
                // FileFontStreamReference. Entries that are neither files nor directories are
                // skipped.
                processFile( index, current );
            }
        }
    }

    protected void processFile( FontRegistry index, File current ) {
    	if( LOG.isDebugEnabled() ) {
            LOG.debug( "Found possible font file: " + current.getAbsolutePath() );
        }
        index.registerFont( new FileFontStreamReference( current ) );
    }

}
