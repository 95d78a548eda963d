/*
 * Lists the ICC profile tags this package knows. Each tag has a four-character signature text, the
 * int form of that text from ICC.signatureToInt, and an ordered list of the TagType encodings the
 * tag may use. bySignature maps an int read from a profile back to a constant through a table that
 * is filled on first use. getPreferredType picks an encoding from the types a caller can handle.
 */
package com.belsatro.jadice.document.internal.cms.icc;

import com.belsatro.util.base.collections.IntHashtable;

/**
 * Utility and type descriptor.
 *
 * @see Tag
 */
public enum TagSignature {
	AToB0("A2B0", TagType.LUT8, TagType.LUT16, TagType.LutAtoB),
	AToB1("A2B1", TagType.LUT8, TagType.LUT16, TagType.LutAtoB),
	AToB2("A2B2", TagType.LUT8, TagType.LUT16, TagType.LutAtoB),
	BlueXYZ("bXYZ", TagType.XYZ),
	BlueTRC("bTRC", TagType.Curve, TagType.ParametricCurve),
	BToA0("B2A0", TagType.LUT8, TagType.LUT16, TagType.LutBtoA),
	BToA1("B2A1", TagType.LUT8, TagType.LUT16, TagType.LutBtoA),
	BToA2("B2A2", TagType.LUT8, TagType.LUT16, TagType.LutBtoA),
	CalibDateTime("calt", TagType.DateTime),
	CharTarget("targ", TagType.Text),
	ChromaticAdaption("chad", TagType.S15Fixed16Array),
	Chromaticity("chrm", TagType.Chromaticity),
	ColorantOrder("clro", TagType.ColorantOrder),
	ColorantTable("clrt", TagType.ColorantTable),
	ColorantTableOut("clot", TagType.ColorantTable),
	Copyright("cprt", TagType.Text, TagType.MultiLocalizedUnicode),
	DeviceMfgDesc("dmnd", TagType.TextDescription, TagType.MultiLocalizedUnicode),
	DeviceModel("dmdd", TagType.TextDescription, TagType.MultiLocalizedUnicode),
	Gamut("gamt", TagType.LUT8, TagType.LUT16, TagType.LutBtoA),
	GrayTRC("kTRC", TagType.Curve, TagType.ParametricCurve),
	GreenXYZ("gXYZ", TagType.XYZ),
	GreenTRC("gTRC", TagType.Curve, TagType.ParametricCurve),
	Luminance("lumi", TagType.XYZ),
	Measurement("meas", TagType.Measurement),
	MediaBlackPoint("bkpt", TagType.XYZ),
	MediaWhitePoint("wtpt", TagType.XYZ),
	NamedColor2("ncl2", TagType.NamedColor2),
	OutputResp("resp", TagType.ResponseCurveSet16),
	Preview0("pre0", TagType.LUT8, TagType.LUT16, TagType.LutBtoA),
	Preview1("pre1", TagType.LUT8, TagType.LUT16, TagType.LutBtoA),
	Preview2("pre2", TagType.LUT8, TagType.LUT16, TagType.LutBtoA),
	ProfileDesc("desc", TagType.TextDescription, TagType.MultiLocalizedUnicode),
	ProfileSeqDesc("pseq", TagType.ProfileSequenceDesc),
	RedXYZ("rXYZ", TagType.XYZ),
	RedTRC("rTRC", TagType.Curve, TagType.ParametricCurve),
	Technology("tech", TagType.Signature),
	ViewingCondDesc("vued", TagType.TextDescription, TagType.MultiLocalizedUnicode),
	ViewingCond("view", TagType.ViewingConditions);

	/**
	 * The four-character signature text. This field hides Enum.name(), so name() still returns the
	 * constant's identifier.
	 */
	public final String name;
	public final int signature;
	/**
	 * Order matters: getPreferredType returns the earliest entry that the caller also supports.
	 */
	public final TagType[] allowedTypes;

	/**
	 * Filled lazily by bySignature and empty until the first lookup.
	 */
	private static final IntHashtable<TagSignature> bySignature = new IntHashtable<TagSignature>();

	private TagSignature(final String name, final TagType... allowedTypes) {
		this.name = name;
		this.allowedTypes = allowedTypes;
		signature = ICC.signatureToInt(name);
	}

	/**
	 * Synchronized on the class, so the one-time fill and later lookups cannot interleave. The
	 * size check runs the loop only while the table is empty. Unlike TagType.byCode there is no
	 * UNKNOWN fallback: an unmatched code yields whatever the table returns for a missing key.
	 */
	public static synchronized TagSignature bySignature(final int code) {
		if (bySignature.size() == 0) {
			for (final TagSignature sig : values()) {
				bySignature.put(sig.signature, sig);
			}
		}

		return bySignature.get(code);
	}

	/**
	 * The outer loop decides the preference. For example, AToB0.getPreferredType(TagType.LutAtoB,
	 * TagType.LUT16) returns LUT16, because LUT16 comes before LutAtoB in allowedTypes. The result
	 * is null when no type overlaps or no types are passed.
	 */
	public TagType getPreferredType(final TagType... supportedTagTypes) {
		for (final TagType allowed : allowedTypes)
			for (final TagType supported : supportedTagTypes)
				if (allowed == supported)
					return allowed;
		return null;
	}

	@Override
	public String toString() {
		// Gives for example "AToB0 (A2B0)".
		return name() + " (" + name + ")";
	}
}
