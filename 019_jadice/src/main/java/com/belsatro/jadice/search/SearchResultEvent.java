package com.belsatro.jadice.search;

import java.util.EventObject;

/**
 * The SearchResultEvent gives informations about one result.
 */
public final class SearchResultEvent extends EventObject {
  private static final long serialVersionUID = 7114730807490655959L;
  private final Result lastResult;
  
  /**
   * Package-private, so only this package creates these events. The source must not be null.
   */
  SearchResultEvent(final AbstractCharSequenceSearchRequest source, final Result lastResult) {
    super(source);
    this.lastResult = lastResult;
    if (source == null) throw new IllegalArgumentException("Event source have to not null.");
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
   * Returns the last result of the search.
   * 
   * @return {@link Result}
   */
  public Result getResult() {
    return this.lastResult;
  }
}
