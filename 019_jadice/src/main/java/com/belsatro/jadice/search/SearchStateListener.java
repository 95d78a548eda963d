package com.belsatro.jadice.search;

import java.util.EventListener;

/**
 * This interface is for receiving state event from a search request.
 */
public interface SearchStateListener extends EventListener {
  /**
   * This method has to be implemented to receive event from a search request which contain the
   * information, about the state of progress searching in a document.
   * 
   * @param event The search state change that has happened.
   */
  void searchStateChanged(SearchStateChangeEvent event);
}
