package com.belsatro.jadice.search;

import com.belsatro.jadice.document.Selection;

/**
 * The Result is the match of a search in a pages text. It can be added to the SelectionModel of a
 * JadiceViewer to show it on the screen.
 */
public interface Result extends Selection {
  /**
   * Returns the handback of a partial result. In case, when there was no handback during the search
   * process null is returned.
   * 
   * @return the handback.
   */
  public Object getHandback();
}
