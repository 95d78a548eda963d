package com.belsatro.jadice.search.internal.engine;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator that iterates over all matches of a search string within a text page.
 * 
 * 
 */
public class SearchIterator implements Iterator<Match> {
	private final char[] searchString;
	private final CharSequence pageText;
	private final boolean wholeWordsOnly;
	private Match nextMatch;
	private boolean noMoreMatches;
	private int lastIndex;
	private final boolean caseSensitive;

	/**
	 * @param pageText
	 *            the text to search
	 * @param searchString
	 *            the string to search within the page text
	 * @param caseSensitive
	 *            true, if the matching process should distinguish between uppercase and lowercase
	 *            characters.
	 * @param wholeWordsOnly
	 *            true, if only matches that match whole words should be considered.
	 */
	public SearchIterator(CharSequence pageText, String searchString,
			boolean caseSensitive, boolean wholeWordsOnly) {
		super();
		this.pageText = pageText;
		if (caseSensitive) {
			this.searchString = searchString.toCharArray();
		} else {
			// The pattern is lowercased once here, and each text character is lowercased in the
			// loop, so both sides compare in lower case.
			this.searchString = searchString.toLowerCase().toCharArray();
		}
		this.caseSensitive = caseSensitive;

		this.wholeWordsOnly = wholeWordsOnly;
	}

	private Match getNextMatch() {

		final int startIndex = nextStartIndex();
		final int endIndex = startIndex + searchString.length;
		if (startIndex == -1) {
			return null;
		} else {
			return new Match(startIndex, endIndex);
		}
	}

	private int nextStartIndex() {

		final int length = pageText.length();

		int searchIndex = lastIndex;
		while (length > searchIndex) {
			// For whole words, a candidate must start at index 0 or right after a boundary
			// character.
			if (wholeWordsOnly && searchIndex != 0
					&& !isWordBoundary(pageText.charAt(searchIndex - 1))) {
				searchIndex++;
				continue;
			}
			// A candidate must fit entirely within the text.
			if (searchIndex + searchString.length <= length) {
				boolean match = true;
				for (int i = 0; i < searchString.length
						&& i + searchIndex < length; i++) {
					char c1 = caseSensitive ? pageText.charAt(searchIndex + i)
							: Character
									.toLowerCase(pageText
											.charAt(searchIndex + i));

					if (c1 != searchString[i]) {
						match = false;
						break;
					}
				}

				// For whole words the match must be followed by a word boundary
				if (match
						&& wholeWordsOnly
						&& searchIndex + searchString.length < length
						&& !isWordBoundary(pageText.charAt(searchIndex
								+ searchString.length))) {
					match = false;
				}
				if (match) {
					if (wholeWordsOnly && pageText.length() > searchIndex + searchString.length) {
						match = isWordBoundary(pageText.charAt(searchIndex
								+ searchString.length));
					}
					if (match){
						// Searching resumes after the end of this hit, so matches never overlap.
						// For example, "aa" in "aaa" yields only index 0.
						lastIndex = searchIndex + Math.max(searchString.length, 1);
						return searchIndex;
					} 
				} 
			}
			searchIndex++;
		}
		return -1;
	}

	/**
	 * Utility method that decides if a character marks the border of a word or not.
	 * <p>
	 * This implementation simply checks whether isLetterOrDigit() of {@link Character} returns
	 * false.
	 * 
	 * @param c
	 *            the character to check
	 * 
	 * @return True, if c is not part of a word
	 */
	protected boolean isWordBoundary(char c) {
		// Letters and digits form words. Everything else, including '_' and punctuation, is a
		// boundary.
		return !Character.isLetterOrDigit(c);
	}

	public boolean hasNext() {
		// One match is cached in nextMatch. Once the scan has failed, noMoreMatches prevents
		// scanning again.
		if (nextMatch == null && noMoreMatches) {
			return false;
		}
		
		if (nextMatch == null) {
			Match tmpMatch = getNextMatch();
			if (tmpMatch == null) {
				noMoreMatches = true;
				return false;
			} else {
				this.nextMatch = tmpMatch;
				return true;
			}
		}
		return true;
	}


	public Match next() {
		// next works without a preceding call to hasNext.
		if (nextMatch != null || hasNext()) {
			Match result = nextMatch;
			nextMatch = null;
			return result;
		} else {
			throw new NoSuchElementException("no more elements available");
		}
	}

	/**
	 * Unsupported
	 * @throws UnsupportedOperationException
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
