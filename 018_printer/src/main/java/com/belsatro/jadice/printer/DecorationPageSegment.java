/*
 * Base for content page segments that take their size from a given page. With no page, or when
 * setting the size fails, the segment keeps its default size.
 */
package com.belsatro.jadice.printer;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.creator.AbstractContentsPageSegment;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

public abstract class DecorationPageSegment extends AbstractContentsPageSegment {

  private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger( DecorationPageSegment.class );

  /** Constructs a DecorationPageSegment without referencing a page. */
  public DecorationPageSegment() {
  }

  /**
   * Constructs a DecorationPageSegment with given parent page.
   * 
   * @param page
   */
  public DecorationPageSegment(final Page page) {
    // A JadiceException from setting the size is only logged, so construction still succeeds.
    if (page != null) {
      try {
        setPageSize( page.getSize() );
      } catch (JadiceException e) {
        LOG.error( PrinterLogMessages.FAILED_TO_SET_PAGE_SIZE, e );
      }
    }
  }

}
