package com.belsatro.jadice.format.modca.internal;

/**
 * Code page descriptor contains information about a code page resource.
 */
public class CodePageDescriptor {

	/**
	 * The name of the code page.
	 */
	String cpDesc;

	/**
	 * The length, in bytes, of the GCGID structure in the Code Page Index record.
	 */
	int gcgidLen;

	/**
	 * The number of Code Points represented in the coded font or map.
	 */
	int numCdPts;

	/**
	 * For the 1-byte fonts that uses the coded character set, this field specifies the unique 23-bit CCSID
	 * of the code page against which the font or raster pattern character set is designed. This CCSID is
	 * associated with a specific code page and represents a specific set of characters and code point
	 * assignments. Note that for a given 1-byte coded graphic character set used in a given country or
	 * region, only one CCSID is assigned by CCITT or IBM. This CCSID value can be used by an external device
	 * to uniquely identify the character set.
	 */
	int gcsgid;

	/**
	 * Unique code page identifier that follows the CCITT conventions.
	 */
	int cpgid;

	/**
	 * Encoding scheme field (2 bytes). This field is to be reserved and will be 0.
	 */
	int encScheme;
}
