/*
 * Reads and writes the TrueType post table as a fixed 32-byte header of version, italic angle,
 * underline position and thickness, fixed-pitch flag and four memory-usage words, plus whatever
 * bytes follow, kept unparsed. load fills the fields in the order write emits them, and getLength
 * reports the same 32-plus-tail size so the written table matches its declared length.
 * getGlyphName answers from the shared MAC_GLYPH_NAMES list for version 1.0, or for version 2.0 by
 * parsing the kept bytes on each call; any other version yields null.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A class representing the PostScript table: the italic angle, the pitch and the glyph names.
 * </p>
 */
public class PostTable extends TrueTypeTable {
	/** The standard Macintosh glyph order, named by post versions 1.0 and 2.0. */
	private static final String[] MAC_GLYPH_NAMES = {
			".notdef", ".null", "nonmarkingreturn", "space", "exclam", "quotedbl", "numbersign", "dollar",
			"percent", "ampersand", "quotesingle", "parenleft", "parenright", "asterisk", "plus", "comma",
			"hyphen", "period", "slash", "zero", "one", "two", "three", "four",
			"five", "six", "seven", "eight", "nine", "colon", "semicolon", "less",
			"equal", "greater", "question", "at", "A", "B", "C", "D",
			"E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T",
			"U", "V", "W", "X", "Y", "Z", "bracketleft", "backslash",
			"bracketright", "asciicircum", "underscore", "grave", "a", "b", "c", "d",
			"e", "f", "g", "h", "i", "j", "k", "l",
			"m", "n", "o", "p", "q", "r", "s", "t",
			"u", "v", "w", "x", "y", "z", "braceleft", "bar",
			"braceright", "asciitilde", "Adieresis", "Aring", "Ccedilla", "Eacute", "Ntilde", "Odieresis",
			"Udieresis", "aacute", "agrave", "acircumflex", "adieresis", "atilde", "aring", "ccedilla",
			"eacute", "egrave", "ecircumflex", "edieresis", "iacute", "igrave", "icircumflex", "idieresis",
			"ntilde", "oacute", "ograve", "ocircumflex", "odieresis", "otilde", "uacute", "ugrave",
			"ucircumflex", "udieresis", "dagger", "degree", "cent", "sterling", "section", "bullet",
			"paragraph", "germandbls", "registered", "copyright", "trademark", "acute", "dieresis", "notequal",
			"AE", "Oslash", "infinity", "plusminus", "lessequal", "greaterequal", "yen", "mu",
			"partialdiff", "summation", "product", "pi", "integral", "ordfeminine", "ordmasculine", "Omega",
			"ae", "oslash", "questiondown", "exclamdown", "logicalnot", "radical", "florin", "approxequal",
			"Delta", "guillemotleft", "guillemotright", "ellipsis", "nonbreakingspace", "Agrave", "Atilde", "Otilde",
			"OE", "oe", "endash", "emdash", "quotedblleft", "quotedblright", "quoteleft", "quoteright",
			"divide", "lozenge", "ydieresis", "Ydieresis", "fraction", "currency", "guilsinglleft", "guilsinglright",
			"fi", "fl", "daggerdbl", "periodcentered", "quotesinglbase", "quotedblbase", "perthousand", "Acircumflex",
			"Ecircumflex", "Aacute", "Edieresis", "Egrave", "Iacute", "Icircumflex", "Idieresis", "Igrave",
			"Oacute", "Ocircumflex", "apple", "Ograve", "Uacute", "Ucircumflex", "Ugrave", "dotlessi",
			"circumflex", "tilde", "macron", "breve", "dotaccent", "ring", "cedilla", "hungarumlaut",
			"ogonek", "caron", "Lslash", "lslash", "Scaron", "scaron", "Zcaron", "zcaron",
			"brokenbar", "Eth", "eth", "Yacute", "yacute", "Thorn", "thorn", "minus",
			"multiply", "onesuperior", "twosuperior", "threesuperior", "onehalf", "onequarter", "threequarters", "franc",
			"Gbreve", "gbreve", "Idotaccent", "Scedilla", "scedilla", "Cacute", "cacute", "Ccaron",
			"ccaron", "dcroat"	};

	/**
	 * The 32-byte header; the data after it (the glyph names of version 2.0) are kept as read.
	 */
	private int version;
	/**
	 * Signed 16.16 fixed point; for example -12 degrees is stored as -786432, and getItalicAngle
	 * divides by 65536 to get -12.0.
	 */
	private int italicAngle;
	private short underlinePosition;
	private short underlineThickness;
	/**
	 * An unsigned 32-bit value, held in a long so values above 2^31 stay positive when written
	 * back.
	 */
	private long isFixedPitch;
	/**
	 * The four unsigned words complete the 32-byte header (4+4+2+2+4+16) and are written back
	 * unchanged.
	 */
	private final long[] memoryUsage = new long[4];
	/**
	 * Starts empty so write and getLength give a bare 32-byte header for a table that was never
	 * loaded.
	 */
	private byte[] glyphNameData = new byte[0];

	public PostTable() {
		super(POST_TABLE);

		// A new table is version 3.0, which names no glyphs, so getGlyphName returns null until
		// load replaces the version.
		this.version = 0x00030000;
	}

	@Override
	protected void load(final TrueTypeDataInput dataInput, final long tableOffset, final long tableLength) throws RuntimeIOException {
		// Reads in sequence from the input's current position, so the caller must have positioned
		// it at the table start.
		this.version = dataInput.readSignedInt();
		this.italicAngle = dataInput.readSignedInt();
		this.underlinePosition = dataInput.readSignedShort();
		this.underlineThickness = dataInput.readSignedShort();
		this.isFixedPitch = dataInput.readUnsignedInt();
		for (int i = 0; i < memoryUsage.length; i++) {
			memoryUsage[i] = dataInput.readUnsignedInt();
		}
		// The tail is tableLength minus the header, clamped at zero; tableLength 500 keeps 468
		// bytes, while 20 keeps none instead of failing on a negative array size.
		this.glyphNameData = new byte[(int) Math.max(0, tableLength - 32)];
		dataInput.readFully(this.glyphNameData);
	}

	@Override
	protected void write(final TrueTypeDataOutput output) throws RuntimeIOException {
		// Field order and widths mirror load, which is what lets getLength's 32-byte header count
		// hold.
		output.writeSignedInt(this.version);
		output.writeSignedInt(this.italicAngle);
		output.writeSignedShort(this.underlinePosition);
		output.writeSignedShort(this.underlineThickness);
		output.writeUnsignedInt(this.isFixedPitch);
		for (long usage : memoryUsage) {
			output.writeUnsignedInt(usage);
		}
		for (byte b : this.glyphNameData) {
			output.writeSignedByte(b);
		}
	}

	@Override
	protected long getLength() {
		// Must equal the byte count write produces, as that is the size declared for the table.
		return 32 + this.glyphNameData.length;
	}

	/**
	 * @return the italic angle in degrees counter-clockwise from the vertical
	 */
	public float getItalicAngle() {
		return this.italicAngle / 65536f;
	}

	public boolean isFixedPitch() {
		// Any nonzero value counts as fixed pitch, not only 1.
		return this.isFixedPitch != 0;
	}

	/**
	 * @return the name of the glyph, or null if this table names none (version 3.0)
	 */
	public String getGlyphName(int gid) {
		// Version 1.0 maps a glyph ID straight into the 258 standard names, so gid 36 gives "A"
		// and gid 258 or above gives null.
		if (this.version == 0x00010000) {
			return gid >= 0 && gid < MAC_GLYPH_NAMES.length ? MAC_GLYPH_NAMES[gid] : null;
		}
		// Less than two bytes cannot hold the glyph count, so such data names nothing.
		if (this.version != 0x00020000 || this.glyphNameData.length < 2) {
			return null;
		}
		// numGlyphs, glyphNameIndex[numGlyphs], then the names beyond the standard ones as Pascal
		// strings
		ByteBuffer data = ByteBuffer.wrap(this.glyphNameData);
		// ByteBuffer reads big-endian as TrueType stores it; the mask makes the count unsigned, so
		// 0xFFFF means 65535 rather than -1.
		int numGlyphs = data.getShort(0) & 0xFFFF;
		if (gid < 0 || gid >= numGlyphs) {
			return null;
		}
		// Each glyph has a 16-bit name index after the count, so gid 134 reads offsets 270 and
		// 271.
		int index = data.getShort(2 + 2 * gid) & 0xFFFF;
		// Indices below 258 pick a standard name, for example index 36 gives "A".
		if (index < MAC_GLYPH_NAMES.length) {
			return MAC_GLYPH_NAMES[index];
		}
		// Higher indices count from 258 into the Pascal strings after the index array: index 260
		// needs the third string.
		List<String> names = new ArrayList<String>();
		// The loop stops once it holds index-258+1 names, so it never parses strings beyond the
		// one wanted.
		for (int pos = 2 + 2 * numGlyphs; pos < this.glyphNameData.length && names.size() <= index - MAC_GLYPH_NAMES.length;) {
			int length = this.glyphNameData[pos] & 0xFF;
			// A length byte that runs past the data is clamped to the remaining bytes, so a
			// truncated last name is cut short rather than throwing.
			names.add(new String(this.glyphNameData, pos + 1, Math.min(length, this.glyphNameData.length - pos - 1), StandardCharsets.ISO_8859_1));
			// The step uses the declared length, so after a truncated name pos passes the end and
			// the loop ends.
			pos += 1 + length;
		}
		// Too few strings for the index gives null.
		return index - MAC_GLYPH_NAMES.length < names.size() ? names.get(index - MAC_GLYPH_NAMES.length) : null;
	}
}
