package com.belsatro.jadice.search;

import com.belsatro.jadice.search.internal.SimpleStringMatcher;

/**
 * Search request that is searching for specific {@link String}s within some
 * {@link com.belsatro.jadice.document.Page}s and collecting the {@link Result}s.
 * 
 * <br>
 * The SearchRequest is NOT thread save
 */
public final class SearchRequest extends AbstractCharSequenceSearchRequest {
  
  /**
   * Enumeration of states for a <code>SearchRequest</code>.
   */
  public enum SearchState {
    /** New <code>SearchRequest</code> in a valid untouched state.
      */
    NEW,
    /** Started search that is still running (time until the search is finished). */
    RUNNING,
    /** Finished search (time when the search is finished). */
    FINISHED,
    /** Canceled search (time when the canceled search is finished). */
    CANCELLED,
    /** Failed search. */
    FAILED
  }
  
  /** Marker for property changes to the caseSensitive property */
  public static final String PROPERTY_CASE_SENSITIVE = "caseSensitive";
  
  /** Marker for property changes to the searchStrings property */
  public static final String PROPERTY_SEARCHSTRINGS = "searchStrings";
  
  /** Marker for property changes to the wholeWordsOnly property */
  public static final String PROPERTY_WHOLE_WORDS_ONLY = "wholeWordsOnly";
  
  /**
   * Stored as given and returned as the same array by getSearchStrings.
   */
  private String[] searchStrings;
  private boolean caseSensitive;
  private boolean wholeWordsOnly;
  
  /**
   * Returns the strings this search request searches after in the text
   * 
   * @return the search strings or <code>null</code> if not set yet
   */
  public String[] getSearchStrings() {
    return this.searchStrings;
  }
  
  /**
   * Returns if the <code>SearchRequest</code> is case sensitive.
   * 
   * @return <code>true</code> if the <code>SearchRequest</code> is case sensitive else
   *         <code>false</code>
   */
  public boolean isCaseSensitive() {
    return this.caseSensitive;
  }
  
  /**
   * Returns if the <code>SearchRequest</code> is in a valid state.
   * 
   * @return <code>true</code> if the <code>SearchRequest</code> is valid, <code>false</code> otherwise
   */
  @Override
  public boolean isValid() {
    // Valid needs pages and search strings. Both flags default to false.
    return super.isValid() && getSearchStrings() != null;
  }
  
  /**
   * Returns if the <code>SearchRequest</code> is looking for whole words.
   * 
   * @return <code>true</code> if the <code>SearchRequest</code> looks for whole words, else
   *         <code>false</code>
   */
  public boolean isWholeWordsOnly() {
    return this.wholeWordsOnly;
  }
  
  /**
   * Set the <code>SearchRequest</code> on case sensitive or not.
   * 
   * @param caseSensitive <code>true</code> if the <code>SearchRequest</code> should be case
   *          sensitive, otherwise <code>false</code>.
   * @throws IllegalStateException if the SearchRequest is not modifable
   */
  public void setCaseSensitive(boolean caseSensitive) {
    // Setters are refused while running because createMatcher is called once per page and would
    // pick up a change midway through a search.
    ensureModifiable();
    this.caseSensitive = caseSensitive;
  }
  
  /**
   * Sets the strings this search request searches after in the text.
   *
   * @throws IllegalStateException if the SearchRequest is not modifable
   * @param searchStrings The search strings of the search request to set
   */
  public void setSearchStrings(String[] searchStrings) {
    ensureModifiable();
    
    // Both checks run before the field is assigned, so a rejected call leaves the previous strings
    // in place.
    if (searchStrings == null || searchStrings.length == 0) { throw new IllegalArgumentException(
        "search strings must not be null or of zero length"); }
    
    // A single null or empty entry rejects the whole array: {"a", ""} throws.
    for (final String searchString : searchStrings)
      if (searchString == null || searchString.length() == 0) throw new IllegalArgumentException(
          "search strings must not be null or of zero length");
    
    this.searchStrings = searchStrings;
  }
  
  /**
   * Set the <code>SearchRequest</code> on search on whole words only or not.
   * 
   * @param wholeWords <code>true</code> if the <code>SearchRequest</code> should search on whole
   *          words only, else <code>false</code>.
   * @throws IllegalStateException if the SearchRequest is not modifable
   */
  public void setWholeWordsOnly(boolean wholeWords) {
    ensureModifiable();
    this.wholeWordsOnly = wholeWords;
  }
  
  @Override
  protected CharSequenceMatcher createMatcher() {
    // Built fresh per page from the current field values.
    return new SimpleStringMatcher(searchStrings, wholeWordsOnly, caseSensitive);
  }
}
