/*
 * Looks up the fonts registered under exactly one name in the index's name map and gives each
 * handle the same score, which is 1.0 unless changed.
 */
package com.belsatro.jadice.document.internal.fontmgr.idx.query;

import com.belsatro.jadice.document.internal.fontmgr.idx.FontIndex;
import com.belsatro.jadice.document.internal.fontmgr.idx.InternalFontIndex;
import com.belsatro.jadice.document.internal.fontmgr.idx.name.RegisteredFonts;

public class FontNameQuery extends Query {
	private final String name;
	private final FontIndex.FontNameType fontNameType;
	/**
	 * Read when find runs, so setScore only affects later calls.
	 */
	private float score = 1.0f;

	public FontNameQuery(String name) {
		this(name, null);
	}

	public FontNameQuery(String name, FontIndex.FontNameType fontNameType) {
		if (name == null) {
			throw new IllegalArgumentException("name must not be null");
		}
		this.name = name;
		this.fontNameType = fontNameType;
	}

	public float getScore() {
		return score;
	}

	public void setScore(final float score) {
		this.score = score;
	}

	@Override
	Match[] find(InternalFontIndex index) {
		final RegisteredFonts registeredFonts = index.getFontNameIndex().get(name);
		if (registeredFonts != null) {
			// With a name type set, only the handles registered for that type are returned; with
			// null, all handles for the name are.
			if (fontNameType != null) {
				return Matches.toMatchArray(registeredFonts.get(fontNameType), score);
			}

			return Matches.toMatchArray(registeredFonts.all(), score);
		}

		// An unknown name yields the shared empty array.
		return Matches.NO_MATCHES;
	}
	
	@Override
	public String toString() {
		return "FontNameQuery " //
				+ "[name=" + name //
				+ (fontNameType != null ? ", fontNameType=" + fontNameType : "") //
				+ ", score=" + score + "]";
	}
}
