/*
 * Picks and orders pages from a source list according to a selection of one-based page numbers.
 * filter handles each row of the int[][] selection on its own: a two-element row is an inclusive
 * range, and any other row uses only its first number as a single page. Rows are appended in the
 * order given, so pages may repeat or come out reversed, and numbers below 1 or past the end are
 * logged. The selection comes from the constructor or from setPageSelection before filter is
 * called.
 */
package com.belsatro.jadice.printer.internal.filter;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.filter.Filter;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class PageSelectionFilter implements Filter {

  private static final Logger log = LoggerFactory.getLogger(PageSelectionFilter.class);

  /**
   * Rows of one-based page numbers; null or empty means no selection.
   */
  private int[][] pageSelection;

  private List<Page> filtered;

  public PageSelectionFilter() {
    // empty constructor
  }

  public PageSelectionFilter(int[][] PageSelection) {
    pageSelection = PageSelection;
  }

  public List<Page> filter(List<Page> source) {
    if (source == null) {
      throw new IllegalArgumentException("Source was null. Filter cannot be applied.");
    }
    // Without a selection the source list itself is returned.
    if (this.pageSelection == null || this.pageSelection.length == 0) {
      return source;
    }

    this.filtered = new ArrayList<Page>();

    for (int i = 0; i < this.pageSelection.length; i++) {

      // subtract 1 from the page numbers, as internally this start with 0
      int start = this.pageSelection[i][0] - 1;
      if (start < 0) {
        if (log.isErrorEnabled()) {
          log.error("Illegal value specified as a page selection: " + (start + 1));
        }
        continue;
      }

      // is the current page selection a range of two numbers?
      if (this.pageSelection[i].length == 2) {
        int end = this.pageSelection[i][1] - 1;
        if (end < 0) {
          if (log.isErrorEnabled()) {
            log.error("Illegal value specified as a page selection: " + (end + 1));
          }
          continue;
        }
        // This only logs; the loops below still add the pages that exist, so 3-9 on a 5-page
        // source gives pages 3 to 5.
        if ((start > source.size() - 1) || (end > source.size() - 1)) {
          if (log.isErrorEnabled()) {
            log.error("Specified page selection region is out of range: " + (start + 1) + "-"
                + (end + 1) + ". Only available pages will be selected");
          }
        }

        // Equal bounds fall to the descending loop and add that page once; a range like 4-2 yields
        // pages 4, 3, 2.
        if (start < end) {
          for (int j = start; j <= end; j++) {
            if (j < source.size())
              this.filtered.add(source.get(j));
          }
        } else {
          for (int j = start; j >= end; j--) {
            if (j < source.size())
              this.filtered.add(source.get(j));
          }
        }

        // ..., then this is a single page number
      } else {
        if (start < source.size()) {
          this.filtered.add(source.get(start));
        } else {
          if (log.isWarnEnabled()) {
            log.warn("Specified page out of range: " + (start + 1) + " (total page count: "
                + source.size() + ")");
          }
        }
      }
    }
    return this.filtered;
  }

  public void setPageSelection(int[][] pageSelection) {
    this.pageSelection = pageSelection;
  }

  public int[][] getPageSelection() {
    return pageSelection;
  }
}
