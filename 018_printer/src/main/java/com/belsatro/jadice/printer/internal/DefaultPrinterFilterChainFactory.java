/*
 * Builds the printer's filter chain: a new FilterChain holding only a PageSelectionFilter,
 * returned as one Filter to the caller.
 */
package com.belsatro.jadice.printer.internal;

import com.belsatro.jadice.document.filter.Filter;
import com.belsatro.jadice.document.filter.FilterChain;
import com.belsatro.jadice.printer.internal.filter.PageSelectionFilter;

public class DefaultPrinterFilterChainFactory implements PrinterFilterChainFactory {

  public Filter createFilterChain() {
    FilterChain chain = new FilterChain();
    chain.getFilters().add(new PageSelectionFilter());

    return chain;
  }
}
