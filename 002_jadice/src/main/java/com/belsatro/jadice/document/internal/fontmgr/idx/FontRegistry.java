package com.belsatro.jadice.document.internal.fontmgr.idx;

import com.belsatro.jadice.document.internal.fontmgr.FontStreamReference;
import com.belsatro.jadice.document.internal.fontmgr.IndexingResults;

/**
 * Receives references from FontIndexer.collect. LocalDirectoryFontIndexer passes every regular
 * file it finds, so implementations receive files that are not fonts as well.
 */
public interface FontRegistry {
   
   /**
    * Standard method used to register the physical location of a single font file
    * with an index object. 
    * 
    * @param conn the reference to the font stream to register
    */
   void registerFont( FontStreamReference conn );
   
   /**
    * Retrieves an {@link IndexingResults} containing all information
    * about the indexing processes that have occurred on this registry.
    * 
    * @return An IndexingResults object
    */
   IndexingResults getIndexingResults();
   
}
