package com.belsatro.jadice.document.internal.fontmgr.idx;

/**
 * A FontIndexer is instantiated with a specific source for fonts (process local, file system, web...). 
 */
public interface FontIndexer {   
   /**
    * Indexes all font files found at a specific source.
    * 
    * <p>
    *    Implementations of this method are expected to register all detected fonts
    *    using the {@link FontRegistry#registerFont(com.belsatro.jadice.document.internal.fontmgr.FontStreamReference)} method.
    * </p>
    * @param destination The <code>FontRegistry</code> where found fonts should be registered.
    */
   void collect( FontRegistry destination );
}
