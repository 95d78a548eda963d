/*
 * Reads and writes the font header record field by field, always writing a zero checksum
 * adjustment and the fixed magic number in place of whatever was read. load ignores its offset and
 * length arguments and relies on the input already being positioned at the start of the record.
 * The version starts at 1.0 in 16.16 form when the table is built rather than loaded.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

/**
 * <p>
 * A class representing the Font Header table.
 * </p>
 */
public class HeadTable extends TrueTypeTable {
	/** The fixed value of the magicNumber field. */
	private static final long MAGIC_NUMBER = 0x5F0F3CF5L;

	/**
	 * Fields follow the on-disk head record. The checkSumAdjustment is not kept: it is written as 0
	 * and filled in by the TrueTypeFontWriter. created and modified count seconds since 1904-01-01.
	 */
	private int version;
	private int fontRevision;
	private short flags;
	private int unitsPerEm;
	private long created;
	private long modified;
	private short xMin;
	private short yMin;
	private short xMax;
	private short yMax;
	private short macStyle;
	private int lowestRecPPem;
	private short fontDirectionHint;
	private short indexToLocFormat;
	private short glyphDataFormat;

	public HeadTable() {
		super(HEAD_TABLE);

		// 0x00010000 is version 1.0 in 16.16 fixed point; load overwrites it.
		this.setVersion(0x00010000);
	}

	@Override
	protected void load(final TrueTypeDataInput dataInput, final long tableOffset, final long tableLength) throws RuntimeIOException {
		// Each read consumes the next field, so this sequence must match both the record layout
		// and the order in write.
		this.setVersion(dataInput.readSignedInt());
		this.setFontRevision(dataInput.readSignedInt());
		// Both values are read only to move past them; write regenerates them, so what was read
		// here has no effect.
		dataInput.readUnsignedInt(); // checkSumAdjustment
		dataInput.readUnsignedInt(); // magicNumber
		this.setFlags(dataInput.readSignedShort());
		// Read unsigned into an int, so values above 32767 survive a round trip.
		this.setUnitsPerEm(dataInput.readUnsignedShort());
		// The dates are 64-bit and kept as raw seconds, with no conversion in either direction.
		this.setCreated(dataInput.readSignedLong());
		this.setModified(dataInput.readSignedLong());
		this.setXMin(dataInput.readSignedShort());
		this.setYMin(dataInput.readSignedShort());
		this.setXMax(dataInput.readSignedShort());
		this.setYMax(dataInput.readSignedShort());
		this.setMacStyle(dataInput.readSignedShort());
		this.setLowestRecPPem(dataInput.readUnsignedShort());
		this.setFontDirectionHint(dataInput.readSignedShort());
		this.setIndexToLocFormat(dataInput.readSignedShort());
		this.setGlyphDataFormat(dataInput.readSignedShort());
	}

	@Override
	protected void write(final TrueTypeDataOutput output) throws RuntimeIOException {
		// Mirrors load() field for field.
		output.writeSignedInt(this.version);
		output.writeSignedInt(this.fontRevision);
		// The zero makes this record's bytes the same on every write, whatever the adjustment held
		// when loaded.
		output.writeUnsignedInt(0); // checkSumAdjustment
		output.writeUnsignedInt(MAGIC_NUMBER);
		output.writeSignedShort(this.flags);
		output.writeUnsignedShort(this.unitsPerEm);
		output.writeSignedLong(this.created);
		output.writeSignedLong(this.modified);
		output.writeSignedShort(this.xMin);
		output.writeSignedShort(this.yMin);
		output.writeSignedShort(this.xMax);
		output.writeSignedShort(this.yMax);
		output.writeSignedShort(this.macStyle);
		output.writeUnsignedShort(this.lowestRecPPem);
		output.writeSignedShort(this.fontDirectionHint);
		output.writeSignedShort(this.indexToLocFormat);
		output.writeSignedShort(this.glyphDataFormat);
	}

	@Override
	protected long getLength() {
		// 54 bytes: four 4-byte fields, flags and unitsPerEm, two 8-byte dates, the bounding box and
		// five more shorts.
		return 4 * 4 + 2 * 2 + 2 * 8 + 4 * 2 + 5 * 2;
	}

	public int getVersion() {
		return this.version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getFontRevision() {
		return this.fontRevision;
	}

	public void setFontRevision(int fontRevision) {
		this.fontRevision = fontRevision;
	}

	public short getFlags() {
		return this.flags;
	}

	public void setFlags(short flags) {
		this.flags = flags;
	}

	public int getUnitsPerEm() {
		return this.unitsPerEm;
	}

	public void setUnitsPerEm(int unitsPerEm) {
		this.unitsPerEm = unitsPerEm;
	}

	public long getCreated() {
		return this.created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public void setModified(long modified) {
		this.modified = modified;
	}

	public void setXMin(short xMin) {
		this.xMin = xMin;
	}

	public short getYMin() {
		return this.yMin;
	}

	public void setYMin(short yMin) {
		this.yMin = yMin;
	}

	public void setXMax(short xMax) {
		this.xMax = xMax;
	}

	public short getYMax() {
		return this.yMax;
	}

	public void setYMax(short yMax) {
		this.yMax = yMax;
	}

	public short getMacStyle() {
		return this.macStyle;
	}

	public void setMacStyle(short macStyle) {
		this.macStyle = macStyle;
	}

	public int getLowestRecPPem() {
		return this.lowestRecPPem;
	}

	public void setLowestRecPPem(int lowestRecPPem) {
		this.lowestRecPPem = lowestRecPPem;
	}

	public short getFontDirectionHint() {
		return this.fontDirectionHint;
	}

	public void setFontDirectionHint(short fontDirectionHint) {
		this.fontDirectionHint = fontDirectionHint;
	}

	public short getIndexToLocFormat() {
		return this.indexToLocFormat;
	}

	public void setIndexToLocFormat(short indexToLocFormat) {
		this.indexToLocFormat = indexToLocFormat;
	}

	public short getGlyphDataFormat() {
		return this.glyphDataFormat;
	}

	public void setGlyphDataFormat(short glyphDataFormat) {
		this.glyphDataFormat = glyphDataFormat;
	}
}
