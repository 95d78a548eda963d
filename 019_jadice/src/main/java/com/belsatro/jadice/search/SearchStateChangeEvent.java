package com.belsatro.jadice.search;

import com.belsatro.jadice.search.SearchRequest.SearchState;

import java.util.EventObject;

/**
 * This class represents a state-change (progress) event for searching in a document.
 */
public class SearchStateChangeEvent extends EventObject {
  private static final long serialVersionUID = 8828207978253634427L;
  private final int donePages;
  private final int pageCount;
  private final SearchState searchState;

  /**
   * donePages counts pages already searched and pageCount is the total. The final event has
   * donePages equal to pageCount even after a cancel.
   */
  SearchStateChangeEvent(final AbstractCharSequenceSearchRequest source, final int donePages,
      final int pageCount, final SearchState searchState) {
    super(source);
    if (source == null) {
      throw new IllegalArgumentException("Event source have to not null.");
    }
    this.donePages = donePages;
    this.pageCount = pageCount;
    this.searchState = searchState;
  }

  /**
   * Get the processed pages count.
   * 
   * @return number of pages the search is already done
   */
  public int getProcessedPagesCount() {
    return this.donePages;
  }

  /**
   * Get the total page count.
   * 
   * @return number of pages the search is working on
   */
  public int getTotalPageCount() {
    return this.pageCount;
  }

  /**
   * Returns the search request.
   * 
   * @return {@link AbstractCharSequenceSearchRequest}
   */
  public AbstractCharSequenceSearchRequest getRequest() {
    // The cast holds because the constructor only accepts an AbstractCharSequenceSearchRequest.
    return (AbstractCharSequenceSearchRequest) super.getSource();
  }

  /**
   * Tells whether the event is produced while the search request is running.
   * 
   * @return true if the state is producced while the search request is running, false otherwise.
   */
  public boolean isRunning() {
    // An event in the FAILED or NEW state answers false to isRunning, isCancelled and isFinished
    // alike.
    return this.searchState == SearchState.RUNNING;
  }

  /**
   * Tells whether the event is produced while the search request is canceled.
   * 
   * @return true if the state is producced while the search request is canceled, false otherwise.
   */
  public boolean isCancelled() {
    return this.searchState == SearchState.CANCELLED;
  }

  /**
   * Tells whether the event is produced while the search request is finished.
   * 
   * @return true if the state is producced while the search request is finished, false otherwise.
   */
  public boolean isFinished() {
    return this.searchState == SearchState.FINISHED;
  }
}
