/*
 * Maps four-character ICC color space signatures to enum constants: each constant turns its name
 * into an int signature when constructed, and bySignature fills a shared lookup table from all
 * constants on first use.
 */
package com.belsatro.jadice.document.internal.cms.icc;

import com.belsatro.util.base.collections.IntHashtable;

/**
 * The data color space and profile connection space fields of the header.
 */
public enum ColorSpace {

	/**
	 * Names are padded with spaces to four characters; CLR10 to CLR15 use the digits A to F.
	 */
	XYZ( "XYZ " ), Lab( "Lab " ), Luv( "Luv " ), YCbCr( "YCbr" ), Yxy( "Yxy " ), RGB( "RGB " ),
	GRAY( "GRAY" ), HSV( "HSV " ), HLS( "HLS " ), CMYK( "CMYK" ), CMY( "CMY " ),
	CLR2( "2CLR" ), CLR3( "3CLR" ), CLR4( "4CLR" ), CLR5( "5CLR" ), CLR6( "6CLR" ), CLR7( "7CLR" ),
	CLR8( "8CLR" ), CLR9( "9CLR" ), CLR10( "ACLR" ), CLR11( "BCLR" ), CLR12( "CCLR" ),
	CLR13( "DCLR" ), CLR14( "ECLR" ), CLR15( "FCLR" );

	private static final IntHashtable<ColorSpace> bySignature = new IntHashtable<ColorSpace>();

	public final String name;

	public final int signature;

	ColorSpace( String name ) {
		this.name = name;
		this.signature = ICC.signatureToInt(name);
	}

	/**
	 * Unknown signatures give null.
	 */
	public static synchronized ColorSpace bySignature(int signature) {
		// The table is filled lazily on the first call; the method is synchronized so that
		// concurrent first calls never see a half-filled table.
		if (bySignature.size() == 0)
			for (ColorSpace cs : values())
				bySignature.put(cs.signature, cs);
		return bySignature.get(signature);
	}
}
