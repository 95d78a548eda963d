/*
 * Lists the data types an ICC tag can carry. Each type has its four-character type signature, the
 * TagData class that parses it, and a minimum version number. byCode turns a type signature read
 * from a stream into a constant and falls back to UNKNOWN, so callers always get a non-null type.
 * Several types share one data class, such as Generic or LUT, so dataClass alone does not identify
 * the type.
 */
package com.belsatro.jadice.document.internal.cms.icc;

import com.belsatro.util.base.collections.IntHashtable;

/**
 * Utility and type descriptor.
 *
 * @see Tag
 */
public enum TagType {
	Chromaticity("chrm", Chromaticity.class, 32),
	ColorantOrder("clro", ColorantOrder.class, 64),
	ColorantTable("clrt", ColorantTable.class, 64),
	Curve("curv", SampledCurve.class, 32),
	Data("data", Data.class, 32),
	DateTime("dtim", DateTime.class, 32),
	LUT16("mft2", LUT.class, 32),
	LUT8("mft1", LUT.class, 32),
	LutAtoB("mAB ", LUTABBA.class, 32),
	LutBtoA("mBA ", LUTABBA.class, 32),
	Measurement("meas", Generic.class,  32),
	MultiLocalizedUnicode("mluc", Generic.class, 64),
	NamedColor2("ncl2", NamedColor2.class, 64),
	ParametricCurve("para", ParametricCurve.class, 64),
	ProfileSequenceDesc("pseq", Generic.class, 32),
	ResponseCurveSet16("rcs2", Generic.class, 32),
	S15Fixed16Array("sf32", Generic.class, 32),
	Signature("sig ", com.belsatro.jadice.document.internal.cms.icc.Signature.class, 32),
	Text("text", com.belsatro.jadice.document.internal.cms.icc.Text.class, 32),
	TextDescription("desc", com.belsatro.jadice.document.internal.cms.icc.TextDescription.class, 32),
	U16Fixed16Array("uf32", Generic.class, 32),
	UInt16Array("ui16", Generic.class, 32),
	UInt32Array("ui32", Generic.class, 32),
	UInt64Array("ui64", Generic.class, 32),
	UInt8Array("ui08", Generic.class, 32),
	ViewingConditions("view", Generic.class, 32),
	XYZ("XYZ ", com.belsatro.jadice.document.internal.cms.icc.XYZ.class, 32),

	/* undefined */
	UNKNOWN("????", Generic.class, 0);

	public final String name;
	public final int signature;
	public final Class<? extends TagData> dataClass;
	/**
	 * Zero for UNKNOWN, and 32 or 64 for every other constant.
	 */
	public final int minimumVersion;

	/**
	 * Built on the first byCode call. UNKNOWN is inserted too, so its own "????" signature also
	 * resolves to it.
	 */
	private static final IntHashtable<TagType> byCode = new IntHashtable<TagType>();

	private TagType(final String name, final Class<? extends TagData> dataClass, final int minimumVersion) {
		this.name = name;
		this.minimumVersion = minimumVersion;
		this.signature = ICC.signatureToInt(name);
		this.dataClass = dataClass;
	}

	/**
	 * Uses the same lazy fill as TagSignature.bySignature, synchronized on the class. A code with
	 * no entry maps to UNKNOWN rather than null.
	 */
	public static synchronized TagType byCode(final int code) {
		if (byCode.size() == 0) {
			for (final TagType type : values()) {
				byCode.put(type.signature, type);
			}
		}

		final TagType type = byCode.get(code);
		return type != null ? type : UNKNOWN;
	}

	@Override
	public String toString() {
		// super.toString() is the constant identifier. This gives for example "XYZ (XYZ )", which
		// keeps the signature's trailing space.
		return super.toString() + " (" + name + ")";
	}

}
