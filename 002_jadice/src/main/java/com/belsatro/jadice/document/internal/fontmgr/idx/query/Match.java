/*
 * Pairs a font handle with a mutable score; queries raise or add to the score in place when they
 * combine results.
 */
package com.belsatro.jadice.document.internal.fontmgr.idx.query;

public class Match {
	public final int fontHandle;
	public float score;

	public Match(int fontHandle, float score) {
		super();
		this.fontHandle = fontHandle;
		this.score = score;
	}

	@Override
	public String toString() {
		return "Match" +//
				" [fontHandle=" + fontHandle + //
				", score=" + score + "]";
	}
}
