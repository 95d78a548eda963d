package com.belsatro.jadice.format.modca.internal;

/**
 * The structure of this part is a series of repeated sets of parameters, one set per CodePoint in the code
 * page.
 */
public class CodePageIndex {

	/**
	 * The character identifier (GCGID) of this Code Point. It is stored with a fixed length of 8 bytes.
	 */
	String gcgid;

	/**
	 * This parameter provides additional information about the 1 or 2 byte base font, host medium maps, and
	 * code page mapping resources. This byte contains a set of flags that define the use of Code Points for
	 * pattern construction. The following bits are supported:
	 * <ul>
	 * <li>0 - Pattern
	 * <ul>
	 * <li>0 - This GCGID is NOT the pattern.
	 * <li>1 - This GCGID is a pattern.
	 * </ul>
	 * <li>1 - Rotation
	 * <ul>
	 * <li>0 - Do Not Rotate.
	 * <li>1 - Rotate pattern 90 degrees clockwise.
	 * </ul>
	 * <li>2 thru 7 - Reserved - must be zero
	 * </ul>
	 */
	int prtFlags;

	/**
	 * The Code Point value that is associated with the character ID (GCGID).
	 */
	int codePoint;

	/**
	 * The number of GCGIDs that are contained in the sequence with the preceding X’9B’ Code Point. When a
	 * Repeat GCGID length is present, this parameter indicates the number of times to repeat a GCGID.
	 */
	int count;

	/**
	 * The 4-byte Unicode scalar value of the character represented by this Code Point value. If this field is
	 * not present, a table at http://www.unicode.org/Public/MAPPINGS/ should be used to map to Unicode
	 * Scalar values. If a value of FFFFFFFF is specified, there is no corresponding Unicode Scalar value.
	 */
	int unicodeScalarValue;
}
