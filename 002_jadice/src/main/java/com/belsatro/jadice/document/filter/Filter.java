package com.belsatro.jadice.document.filter;

import com.belsatro.jadice.document.Page;

import java.util.List;

/**
 * A filter to transform or manipulate a list of pages according to some rules.
 * <p>
 * The main goal of this class is to give the possibility to change the content
 * of a {@link com.belsatro.jadice.document.Document} from the {@link com.belsatro.jadice.document.Page} point of view.
 * <p>
 * A Document can be decorated with a Filter using {@link com.belsatro.jadice.document.filter.FilteredDocument}.
 * <p>
 * This is the basis for modifying the page list sequence.
 * Be aware that filters will only work on the list they get fed into and have absolutely
 * no clue about other filters or manipulator terminations. So its easy to produce different results depending on where the
 * list comes from and if other filters were already applied to the list.
 *
 */
public interface Filter {

  /**
   * Filters a list of pages according to some rules.
   * <p>
   * The {@code sourcePages} parameter should never be modified by this method.
   * Instead <code>sourcePages</code> should be cloned (if a change is required) and the clone
   * should be returned.
   * 
   * @param sourcePages
   *          the list of pages to be filtered
   * @return a filtered list of pages or <code>sourcePages</code> if no filtering is required
   */
  public List<Page> filter( List<Page> sourcePages );
}
