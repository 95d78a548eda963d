package com.belsatro.jadice.document;

/**
 * A SourceID describes a page within a set of given streams.
 * 
 * 
 */
public interface SourceID extends StreamSourceID {

  /**
   * Returns the page index within the {@link InputStream}.
   * 
   * @return the page index within the {@link InputStream}.
   */
  public int getStreamPageIndex();
}
