package com.belsatro.jadice.search;

/**
 * {@link CharSequenceMatcher} implementations will report matches of any kind to the
 * {@link MatchConsumer} instances. Different {@link CharSequenceMatcher} implementations will focus
 * on different aspects of the matching process, most commonly using different base APIs (i.e. one
 * implementation might be based on {@link String#indexOf(String, int)} whereas another one might be
 * based on {@link java.util.regex.Pattern}s).
 */
public interface CharSequenceMatcher {
  /**
   * Finds matches in the given {@link CharSequence} and reports them into the given
   * {@link MatchConsumer}.
   * 
   * @param charSequence the {@link CharSequence} to find matches in
   * @param consumer the consumer which is to be notified of matches
   */
  void findMatches(CharSequence charSequence, MatchConsumer consumer);
  
  /**
   * Indicates a cancel request. Clients may observe the state between calls to {@link MatchConsumer}
   * instances.
   */
  void cancel();
}
