package com.belsatro.jadice.format.truetype.internal.structure;

/**
 * TrueType fonts are built up out of "tables", which is what this class represents.
 * 
 */
public abstract class TrueTypeTable {
	/**
	 * Each tag packs four tag characters into one int, first character in the highest byte,
	 * matching tagToString and stringToTag; the resolver keys on these values.
	 */
	public static final int HEAD_TABLE = 0x68656164;
	public static final int HHEA_TABLE = 0x68686561;
	public static final int MAXP_TABLE = 0x6D617870;
	public static final int HMTX_TABLE = 0x686D7478;
	public static final int CMAP_TABLE = 0x636D6170;
	public static final int FPGM_TABLE = 0x6670676D;
	public static final int PREP_TABLE = 0x70726570;
	public static final int CVT__TABLE = 0x63767420;
	public static final int LOCA_TABLE = 0x6C6F6361;
	public static final int GLYF_TABLE = 0x676C7966;
	public static final int NAME_TABLE = 0x6E616D65;
	public static final int OS_2_TABLE = 0x4F532F32;
	public static final int POST_TABLE = 0x706F7374;

	private int tag;

	public TrueTypeTable(int tag) {
		this.tag = tag;
	}

	/**
	 * Returns the table tag of this table. The result is a raw <tt>int</tt>,
	 * which must be converted to a string calling {@link #tagToString(int)} if
	 * a human wants to read it.
	 * 
	 * @return A TrueType table tag, as set during construction.
	 */
	public int getTag() {
		return tag;
	}

	/**
	 * Converts a table tag value into the four-letter string that it stands for.
	 * 
	 * @param tag The table tag, four bytes, as signed <tt>int</tt>.
	 * 
	 * @return The corresponding four-letter string.
	 */
	public static String tagToString(final int tag) {
		final char[] tagChars = new char[4];
		// Masking with 0xFF keeps one byte, so sign extension from a negative tag never leaks into
		// the char.
		tagChars[0] = (char)(0xFF & (tag >> 24));
		tagChars[1] = (char)(0xFF & (tag >> 16));
		tagChars[2] = (char)(0xFF & (tag >> 8));
		tagChars[3] = (char)(0xFF & tag);
		return new String(tagChars);
	}

	/**
	 * Converts a four-letter string into the table tag value it stands for.
	 * 
	 * @param value The four-letter tag string.
	 * 
	 * @return The corresponding table tag, four bytes, as signed <tt>int</tt>.
	 * @throws IllegalArgumentException If the string is not exactly four characters long.
	 */
	public static int stringToTag(final String value) {
		final char[] tagChars = value.toCharArray();
		if (tagChars.length != 4) {
			throw new IllegalArgumentException("Bad tag length: " + value);
		}
		// Only chars up to 0xFF round-trip through tagToString; a wider char would spill into the
		// neighbouring byte.
		return tagChars[0] << 24 |
				tagChars[1] << 16 | tagChars[2] << 8 | tagChars[3];
	}

	/**
	 * Loads the given {@link TrueTypeTable} object from the given input.
	 * 
	 * @param in The input to load from.
	 * @param lengthInBytes The length of this table, in bytes.
	 * @throws RuntimeIOException If I/O problems hit this table.
	 */
	protected abstract void load(final TrueTypeDataInput in, final long offset, final long lengthInBytes)
			throws RuntimeIOException;

	/**
	 * Writes a raw representation of this abstract TrueType table to the given receiver.
	 * 
	 * @param out The output to write to.
	 * @throws RuntimeIOException If I/O problems occur.
	 */
	protected abstract void write(final TrueTypeDataOutput out) throws RuntimeIOException;

	/**
	 * Returns the overall length of this table, in bytes.
	 * 
	 * @return The length of this table's data.
	 */
	protected abstract long getLength();

}
