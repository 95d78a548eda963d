package com.belsatro.jadice.search.internal;

import com.belsatro.jadice.search.CharSequenceMatcher;
import com.belsatro.jadice.search.MatchConsumer;
import com.belsatro.jadice.search.internal.engine.Match;
import com.belsatro.jadice.search.internal.engine.SearchIterator;

import java.util.Iterator;

/**
 * Utility implementation of a {@link CharSequenceMatcher}, which will search for normal strings
 * within given text. The matcher offers the possibility to match whole words only, or to match
 * ignoring case.
 * 
 */
public class SimpleStringMatcher implements CharSequenceMatcher {

	private final String[] searchStrings;
	private final boolean wholeWordsOnly;
	private final boolean caseSensitive;
	/**
	 * volatile so that a cancel from another thread is seen by the searching thread without
	 * locking.
	 */
	private volatile boolean canceled;

	/**
	 * Initializes a {@link CharSequenceMatcher}
	 * 
	 * @param searchStrings
	 *            Strings that are to be searched in the text
	 * @param wholeWordsOnly
	 *            if true, only full words in the text are searched
	 * @param caseSensitive
	 *            if true, the search is restricted to exact character matches
	 */
	public SimpleStringMatcher(String[] searchStrings, boolean wholeWordsOnly, boolean caseSensitive) {
		super();
		this.searchStrings = searchStrings;
		this.wholeWordsOnly = wholeWordsOnly;
		this.caseSensitive = caseSensitive;
	}

	/**
	 * Cancels the search. Once called, the matcher will abort the search as fast as possible.
	 */
	public void cancel() {
		this.canceled = true;
	}

	/**
	 * Find all strings within the given character sequence and report the character index pairs
	 * that represent the positions of the strings to the consumer
	 * 
	 * @param charSequence
	 *            The text to search
	 * @param consumer
	 *            the consumer receiving the found matches
	 */
	public void findMatches(CharSequence charSequence, final MatchConsumer consumer) {
		// Each search string scans the whole text on its own. Hits are therefore reported grouped
		// by search string, not in text order, and hits of different strings may overlap.
		for (int i = 0; i < searchStrings.length && !isCanceled(); i++) {
			searchLines(consumer, searchStrings[i], charSequence);
		}
	}

	private void searchLines(MatchConsumer consumer, String searchString, CharSequence charSequence) {
		Iterator<Match> tmpIt = new SearchIterator(charSequence, searchString, caseSensitive,
				wholeWordsOnly);
		while (!isCanceled() && tmpIt.hasNext()) {
			Match nextMatch = tmpIt.next();
			// Cancellation is checked before and after each report, so a cancel during next() or
			// inside the consumer stops further matches from being delivered.
			if (isCanceled()) {
				return;
			}
			consumer.match(nextMatch.getStartIndex(), nextMatch.getEndIndex());
			if (isCanceled()) {
				return;
			}
		}
	}

	private boolean isCanceled() {
		return canceled;
	}
}
