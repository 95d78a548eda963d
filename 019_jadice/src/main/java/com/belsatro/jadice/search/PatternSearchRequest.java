package com.belsatro.jadice.search;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A search request based on {@link Pattern}s.
 */
public class PatternSearchRequest extends AbstractCharSequenceSearchRequest {
  /**
   * A {@link CharSequenceMatcher} based on {@link Pattern}s.
   */
  protected static final class PatternMatcher implements CharSequenceMatcher {
    private final Pattern patterns[];
    private volatile boolean canceled;
    
    public PatternMatcher(Pattern[] patterns) {
      this.patterns = patterns;
    }
    
    /**
     * Each pattern scans the whole text in turn. Hits are therefore grouped by pattern, not sorted
     * by position, and overlaps between patterns are all reported.
     */
    public void findMatches(CharSequence charSequence, MatchConsumer consumer) {
      for (Pattern pattern : patterns) {
        if (canceled) return;

        final Matcher matcher = pattern.matcher(charSequence);
        
        while (matcher.find()) {
          // The cancel flag is checked before each pattern and after each find, so cancelling
          // stops the search after at most one more find().
          if (canceled) return;

          // The pattern is passed as the handback so that a result can tell which pattern produced
          // it.
          consumer.match(matcher.start(), matcher.end(), pattern);
        }
      }
    }

    public void cancel() {
      canceled = true;
    }
  }

  private Pattern[] patterns;
  
  /**
   * Sets the patterns this search request searches after in the text. If the patterns are
   * <code>null</code> or of zero length this method throws an <code>IllegalArgumentException</code>.
   * 
   * @throws IllegalStateException if the SearchRequest is not modifiable
   * @param patterns the patterns of the search request to set.
   */
  public void setPatterns(Pattern[] patterns) {
    ensureModifiable();

    if( null == patterns || patterns.length == 0 ) {
      throw new IllegalArgumentException("patterns must not be null or of zero length");
    }
    
    // verify
    for(int i = 0; i < patterns.length; i++ ) {
      if( null == patterns[i] ) {
        throw new IllegalArgumentException("pattern at index " + i + " is null.");
      }
    }

    // The array is kept as given. getPatterns hands out a copy instead.
    this.patterns = patterns;
  }

  /**
   * Returns the patterns this search request searches after in the text.
   * 
   * @return a copy of the patterns of the search request or <code>null</code> when they are not set yet.
   */
  public Pattern[] getPatterns() {
    final Pattern[] patterns = this.patterns;
    if (null == patterns)
      return null;
    
    final Pattern[] res = new Pattern[patterns.length];
    System.arraycopy(patterns, 0, res, 0, res.length);
    return res;
  }
  
  /**
   * Returns if the <code>SearchRequest</code> is in a valid state.
   * 
   * @return <code>true</code> if the <code>SearchRequest</code> is valid, <code>false</code> otherwise
   */
  @Override
  public boolean isValid() {
    return super.isValid() && null != patterns;
  }

  /*
   * (non-Javadoc)
   * @see com.belsatro.jadice.search.AbstractCharSequenceSearchRequest#createMatcher()
   */
  @Override
  protected CharSequenceMatcher createMatcher() {
    // Each matcher shares the patterns array but has its own cancel flag.
    return new PatternMatcher(patterns);
  }
}
