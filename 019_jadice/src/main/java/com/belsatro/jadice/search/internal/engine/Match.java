package com.belsatro.jadice.search.internal.engine;

/**
 * A match of a search string within a text: its start index (inclusive) and end index
 * (exclusive).
 */
public class Match {
	private final int startIndex;
	private final int endIndex;

	public Match(int startIndex, int endIndex) {
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}
}
