package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.document.Selection;

import java.util.List;

/**
 * The <code>SelectionProvider</code> interface. 
 */
public interface SelectionProvider {
  /**
   * Returns the current selection.
   * 
   * @return a possibly empty (but non-null) list of <code>Selection</code>s
   */
  List<? extends Selection> getSelections();
  
  /**
   * Clears the current selection.
   */
  void clearSelection();
}
