package com.belsatro.jadice.format.modca.internal;

/**
 * Code page control contains specification information about coded fonts and code pages supported by a font
 * resource.
 */
public class CodePageControl {

	/**
	 * The default character identifier (GCGID) for the Code Points represented by this MDR or the Default
	 * Character. This is the “SP” (Space) character of the T1 repertoire for the code page in use and has a
	 * codepoint value of X’40’.
	 **/
	String defCharID;

	/**
	 * This parameter gives additional information about the previous parameters. This byte contains a set of
	 * flags that define various options for rendering the font. The following bits are supported:
	 * <ul>
	 * <li>0 - Abstract font specification flag
	 * <ul>
	 * <li>0 - This font includes information that specifies font design increments
	 * <li>1 - This font does not include information that specifies font design increments
	 * </ul>
	 * <li>1 - Vertical rendering
	 * <ul>
	 * <li>0 - Do Not Rotate 90 degrees clockwise
	 * <li>1 - Rotate 90 degrees clockwise
	 * </ul>
	 * <li>2 or 3 - Rotation
	 * <ul>
	 * <li>00 - Rotate 0 degrees
	 * <li>01 - Rotate 90 degrees
	 * <li>10 - Rotate 180 degrees
	 * <li>11 - Rotate 270 degrees
	 * </ul>
	 * <li>4 - Ideographic rendering flag
	 * <ul>
	 * <li>0 - Do Not Rotate Ideographic Character
	 * <li>1 - Rotate Ideographic Character 45 degrees clockwise from the baseline direction.
	 * </ul>
	 * <li>5 - Reserved - must be zero
	 * <li>6 - Reserved - must be zero
	 * <li>7 - Reserved - must be zero
	 * </ul>
	 */
	int prtFlags;

	/**
	 * The length of a Code Page Index entry.
	 */
	int cpiRGLen;

	/**
	 * The substitute character identifier (GCGID) for the Code Points represented by this MDR. This parameter
	 * will be the same as the Default Character Identifier if multiple substitutions for missing character
	 * rasters are not required. If a Variable Space repertoire is used, each character contains S1 as the
	 * Variable Space Substitute Character Identifier.
	 */
	int vsCharSN;

	/**
	 * The value (X’00’–X’FF’) of the Variable Space Character. The Group of Characters (GCGID) containing one
	 * or more characters of variable width.
	 */
	int vsChar;

	/**
	 * This parameter gives additional information about the VSCharSN. A value of 00 means the Variable Space
	 * Substitute Character is a space. A value of X’01’ means it is a space of reduced width.
	 * 
	 */
	int vsFlags;

	/**
	 * Specifies the first (unicode) scalar value that corresponds to code point 0 of the code page. This
	 * parameter is only read if the Code Page Index Record Length (CPIRGLen) is X'FE'.
	 */
	int unicodeScalarValue;

}
