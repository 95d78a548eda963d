package com.belsatro.jadice.format.modca.internal;

public class CodedFontIndex {

	/**
	 * The character set name.
	 */
	String fcsName;

	/**
	 * The code page name
	 */
	String cpName;

	/**
	 * The font size in twips.
	 */
	int svSize;

	/**
	 * The font scale in 1/1440 of an inch.
	 */
	int shScale;

	/**
	 * This byte contains a set of flags plus two 3-bit parameters of higher precision drawing scale. The
	 * scale (in bits 5 - 7) is used for additional magnification of font raster's REAL-SIZE in order to
	 * achieve a more precise size. Note, the scale (bits 5 - 7) has priority over the 'D' flag. The
	 * following bits are supported:
	 * <ul>
	 * <li>0 - Type B flag
	 * <ul>
	 * <li>0 - This font has a depth characteristic - usually it is a hollow font rendering. Depth
	 * characteristic behind the character is the zero step in a depth line (This is a TYPE A depth).
	 * <li>1 - This font has a depth characteristic - usually it is a shadow font rendering. The depth
	 * direction and step is determined by the CFI section-1 recode-depth, depth-step-code, depth-repeat, and
	 * the rest of the values (This is a TYPE B depth).
	 * </ul>
	 * <li>1 - Reserved for future use
	 * <li>2 - As an indicator for the need of depth characteristic rendering.
	 * <ul>
	 * <li>0 - Do NOT do depth charactwer rendering.
	 * <li>1 - This resource information must be used to render the characters with depth.
	 * </ul>
	 * <li>3 - Write direction. Indication of the character advance, according to the degree of deviation from
	 * the baseline writing direction of a 1- or 2-byte character set when rotation is specified in the
	 * Print-Type-Flags. This only applies only if rotation is specified.
	 * <ul>
	 * <li>0 - Do NOT applay Print-type-flag Rotation to character advance.
	 * <li>1 - Apply Print-Type-Flag Rotation (DoubleWord) for this character advance.
	 * </ul>
	 * <li>4 - Scale up
	 * <ul>
	 * <li>0 - This coded font can be NOT used for scaling up rendition.
	 * <li>1 - This coded font can be used for scaling up rendition.
	 * </ul>
	 * <li>5 - Scale magnification factor 1-7 to multiply REAL-SIZE for more precise rendition. 1 to 7 - range
	 * is legal. If '000' then ignore this value and use the 'D' bit value.
	 * <li>8 - 23 - Reserved for future use.
	 * </ul>
	 */
	int section;
}
