package com.belsatro.jadice.format.modca.internal;

/**
 * Captures the metrics of a single character. This class is intended to be used
 * internally by the FOCA font related classes.
 * 
 * @see FocaFont
 */
class FocaCharacterMetric {
	/** <em>[t1/67]</em> Distance from the character origin to its image origin */
	final int aSpace;

	/**
	 * <em>[t1/66]</em> Offset from the character image origin to the next character origin
	 **/
	final int bSpace;

	/** <em>[t1/65]</em> Distance behind the character */
	final int cSpace;

	/** Pattern Index is used to find the suitable raster */
	final int patternIndex;

	final int baselineOffset;

	final int charAsc;
	final int charDesc;

	FocaCharacterMetric(int aSpace, int bSpace, int cSpace, int patternIndex, int baselineOffset, int charAsc,
			int charDesc) {
		this.aSpace = aSpace;
		this.bSpace = bSpace;
		this.cSpace = cSpace;
		this.patternIndex = patternIndex;
		this.baselineOffset = baselineOffset;
		this.charAsc = charAsc;
		this.charDesc = charDesc;
	}
}
