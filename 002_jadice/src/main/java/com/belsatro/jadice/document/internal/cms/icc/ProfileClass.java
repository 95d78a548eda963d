package com.belsatro.jadice.document.internal.cms.icc;

import com.belsatro.util.base.collections.IntHashtable;

/**
 * The profile class field of the header. signature is the four-character code packed into an int.
 */
public enum ProfileClass {

	/**
	 * Input device profiles contain data to convert the data space of an input
	 * device (for example, a scanner) into the profile connection space.
	 */
	InputDevice( "scnr" ),
	/**
	 * Display device profiles contain data to convert between the device space
	 * of a display device and the profile connection space.
	 */
	DisplayDevice( "mntr" ),
	/**
	 * Output device profiles contain data to convert between the device space of
	 * an output device (CMYK, CMY, RGB, 3CLR, etc.) and the profile connection
	 * space.
	 */
	OutputDevice( "prtr" ),
	/**
	 * Device-link profiles contain data that convert a device data space to
	 * another device data space.
	 */
	DeviceLink( "link" ),
	/**
	 * Color space conversion profiles contain data to convert between color
	 * spaces, (for example, CIELAB to CMYK) or from the same color space to
	 * itself (for example, CMYK to CMYK).
	 */
	ColorSpaceConversion( "spac" ),
	/**
	 * Abstract profiles contain data to convert color data from one PCS to
	 * another.
	 */
	Abstract( "abst" ),
	/**
	 * Named color profiles contain named colors. The header fields, other than
	 * the profile class field, do not have any meaning for these profiles.
	 */
	NamedColor( "nmcl" );

	private static final IntHashtable<ProfileClass> bySignature = new IntHashtable<ProfileClass>();
	/**
	 * The four-character code, not the constant name.
	 */
	public final String name;

	public final int signature;
	
	ProfileClass( String name ) {
		this.name = name;
		this.signature = ICC.signatureToInt(name);
	}

	/**
	 * The table is filled on the first call, while it is empty. Unknown signatures give null.
	 */
	public static synchronized ProfileClass bySignature(int signature) {
		if (bySignature.size() == 0)
			for (ProfileClass pc : values())
				bySignature.put(pc.signature, pc);
		return bySignature.get(signature);
	}
}
