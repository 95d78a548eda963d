package com.belsatro.jadice.document.filter;

import com.belsatro.jadice.document.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * The chain of filters
 * 
 */
public class FilterChain implements Filter {

  private final List<Filter> filters = new ArrayList<Filter>();

  /**
   * All filters in this chain will be applied in the same order as they appear in the list.
   * If this list is empty the unfiltered source list is used.
   */
  @Override
  public List<Page> filter( List<Page> sourcePages ) {
    List<Page> pages = sourcePages;

    // Each filter receives the previous filter's output, so list order decides the result. With no
    // filters, sourcePages itself is returned.
    for (Filter filter : filters) {
      pages = filter.filter( pages );
    }

    return pages;
  }

  /**
   * @return the list of {@code Filter}s
   */
  public List<Filter> getFilters() {
    // This is the live list, so adding or removing filters here changes later filter calls.
    return filters;
  }

  /**
   * Will try to find a specific filter by its class.
   * If more filters of the same class are available in this chain, only the first one
   * is considered.
   * 
   * @param clazz
   *          the class of the filter
   * @return the filter or null, if it wasn't found
   */
  public <F extends Filter> F getFilterFromClass( Class<F> clazz ) {
    for (Filter filter : filters) {
      // This is an exact class match, so a subclass of clazz is not found.
      if (filter.getClass().equals( clazz )) {
        return clazz.cast( filter );
      }
    }

    return null;
  }
}
