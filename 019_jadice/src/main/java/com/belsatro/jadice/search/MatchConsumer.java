package com.belsatro.jadice.search;

/**
 * {@link MatchConsumer}s will be called by an implementation of {@link CharSequenceMatcher} when it
 * finds a match to be reported.
 */
public interface MatchConsumer {
  /**
   * Called by a {@link CharSequenceMatcher} implementation when it finds a match to be reported.
   * This method reports no handback but indicates the start index and the end index of the match
   * against the {@link CharSequence} being processed.
   * 
   * @param start the index of the first character the match spans
   * @param end the index of the last character plus one the match spans
   */
  void match(int start, int end);
  
  /**
   * Called by a {@link CharSequenceMatcher} implementation when it finds a match to be reported.
   * This method reports a handback and indicates the start index and the end index of the match
   * against the {@link CharSequence} being processed.
   * 
   * @param start the index of the first character the match spans
   * @param end the index of the last character plus one the match spans
   */
  void match(int start, int end, Object handback);
}
