package com.belsatro.jadice.printer.internal.seperatorpage;

import com.belsatro.jadice.document.Page;

/**
 * The factory hosts all methods needed for the creation and distribution of separator page objects.
 */
public interface SeparatorPageFactory {

  /**
   * Each method returns a separator page to print relative to the given page or pages.
   */
  public SeparatorPage createBefore(Page page);

  public SeparatorPage createAfter(Page page);

  public SeparatorPage createBetween(Page before, Page after);
}
