package com.belsatro.jadice.document.auth;

import com.belsatro.jadice.document.Intent;
import com.belsatro.jadice.document.Page;

import java.util.Collection;
import java.util.Collections;

/**
 * <p>
 * Intent to remove a collection of {@link Page pages} from a document.
 * </p>
 * <p>
 * The reason for implementing this is to provide a final display of whether the
 * removed pages are "still" in the document. The rationale being that a means
 * of undoing this operation was given by permitting the operation, whereas a
 * denial implies that the pages should remain in the document.
 * </p>
 */
public class RemovePagesIntent implements Intent {

  /**
   * The collection of pages that will eventually be removed.
   */
  public final Collection<? extends Page> pages;

  /**
   * Creates an Intent to remove a {@link Page} from a document.
   */
  public RemovePagesIntent(Page page) {
    // The single page is wrapped in an immutable one-element list.
    pages = Collections.singletonList(page);
  }

  /**
   * Creates an Intent to remove pages from a {@link Document}.
   */
  public RemovePagesIntent(Collection<? extends Page> pages) {
    // The collection is stored as given, not wrapped or copied, so unlike the single-page
    // constructor it stays modifiable through the caller's reference.
    this.pages = pages;
  }
}
