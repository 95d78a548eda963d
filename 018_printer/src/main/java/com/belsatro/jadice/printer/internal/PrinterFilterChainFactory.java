package com.belsatro.jadice.printer.internal;

import com.belsatro.jadice.document.filter.Filter;

/**
 * Factory facade to create instances of <code>Filters</code>.
 */
public interface PrinterFilterChainFactory {

  /**
   * Creates a <code>Filter</code> chain.
   */
  Filter createFilterChain();
}
