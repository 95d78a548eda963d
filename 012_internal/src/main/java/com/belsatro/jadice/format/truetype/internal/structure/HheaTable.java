/*
 * Holds the horizontal header fields of a TrueType font and moves them between a TrueType data
 * stream and typed fields. load reads a 32-bit version followed by a fixed sequence of 16-bit
 * values, skipping four reserved words, and write emits the same sequence in the same order. So a
 * loaded table written back reproduces its input, except that the reserved words come out as zero.
 * getLength reports the fixed byte count that write produces. HmtxTable's structure-based
 * constructor reads numOfLongHorMetrics from this table to size its advance-width array.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

/**
 * <p>
 * A class representing the Horizontal Header table.
 * </p>
 *
 */
public class HheaTable extends TrueTypeTable {
	private int version;
	private short ascent;
	private short descent;
	private short lineGap;
	/**
	 * Kept as int because it is read and written as an unsigned 16-bit value, so widths above
	 * 32767 stay positive.
	 */
	private int advanceWidthMax;
	private short minLeftSideBearing;
	private short minRightSideBearing;
	private short xMaxExtent;
	private short caretSlopeRise;
	private short caretSlopeRun;
	private short caretOffset;
	private short metricDataFormat;
	/**
	 * Unsigned 16-bit count held in an int; HmtxTable uses it as the number of advance-width
	 * entries.
	 */
	private int numOfLongHorMetrics;

	public HheaTable() {
		super(HHEA_TABLE);

		// A table that is never loaded writes this version unless setVersion replaces it.
		this.setVersion(0x00010000);
	}

	@Override
	protected void load(final TrueTypeDataInput dataInput, final long tableOffset, final long tableLength) throws RuntimeIOException {
		// The read order must match write field for field, because the stream has no tags and each
		// value is found only by its position.
		this.setVersion(dataInput.readSignedInt());
		this.setAscent(dataInput.readSignedShort());
		this.setDescent(dataInput.readSignedShort());
		this.setLineGap(dataInput.readSignedShort());
		// Read unsigned so that a stored 0xFFFF becomes 65535 rather than -1.
		this.setAdvanceWidthMax(dataInput.readUnsignedShort());
		this.setMinLeftSideBearing(dataInput.readSignedShort());
		this.setMinRightSideBearing(dataInput.readSignedShort());
		this.setXMaxExtent(dataInput.readSignedShort());
		this.setCaretSlopeRise(dataInput.readSignedShort());
		this.setCaretSlopeRun(dataInput.readSignedShort());
		this.setCaretOffset(dataInput.readSignedShort());
		// The four reserved words are read only to move past them, so metricDataFormat is taken
		// from the correct offset; their values are discarded.
		dataInput.readSignedShort();  //reserved
		dataInput.readSignedShort();  //reserved
		dataInput.readSignedShort();  //reserved
		dataInput.readSignedShort();  //reserved
		this.setMetricDataFormat(dataInput.readSignedShort());
		this.setNumOfLongHorMetrics(dataInput.readUnsignedShort());
	}

	@Override
	protected void write(TrueTypeDataOutput output) throws RuntimeIOException {
		// Mirrors load exactly; reordering either method alone would make written tables
		// unreadable by the other.
		output.writeSignedInt(this.version);
		output.writeSignedShort(this.ascent);
		output.writeSignedShort(this.descent);
		output.writeSignedShort(this.lineGap);
		output.writeUnsignedShort(this.advanceWidthMax);
		output.writeSignedShort(this.minLeftSideBearing);
		output.writeSignedShort(this.minRightSideBearing);
		output.writeSignedShort(this.xMaxExtent);
		output.writeSignedShort(this.caretSlopeRise);
		output.writeSignedShort(this.caretSlopeRun);
		output.writeSignedShort(this.caretOffset);
		// Zeros are written here no matter what the loaded reserved words held.
		output.writeSignedShort((short)0); //Reserved
		output.writeSignedShort((short)0); //Reserved
		output.writeSignedShort((short)0); //Reserved
		output.writeSignedShort((short)0); //Reserved
		output.writeSignedShort(this.metricDataFormat);
		output.writeUnsignedShort(this.numOfLongHorMetrics);
	}

	public int getVersion() {
		return this.version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public String toString() {
		final StringBuffer ret = new StringBuffer();

		final String pad = "    ";

		// The version is shown in hex without leading zeros, so a version of 0x00010000 prints as
		// 10000.
		ret.append(pad + "Version             : " + Integer.toHexString(this.getVersion()) + "\n");
		ret.append(pad + "Ascent              : " + this.getAscent() + "\n");
		ret.append(pad + "Descent             : " + this.getDescent() + "\n");
		ret.append(pad + "LineGap             : " + this.getLineGap() + "\n");
		ret.append(pad + "AdvanceWidthMax     : " + this.getAdvanceWidthMax() + "\n");
		ret.append(pad + "MinLSB              : " + this.getMinLeftSideBearing() + "\n");
		ret.append(pad + "MinRSB              : " + this.getMinRightSideBearing() + "\n");
		ret.append(pad + "MaxExtent           : " + this.getXMaxExtent() + "\n");
		ret.append(pad + "CaretSlopeRise      : " + this.getCaretSlopeRise() + "\n");
		ret.append(pad + "CaretSlopeRun       : " + this.getCaretSlopeRun() + "\n");
		ret.append(pad + "CaretOffset         : " + this.getCaretOffset() + "\n");
		ret.append(pad + "MetricDataFormat    : " + this.getMetricDataFormat() + "\n");
		ret.append(pad + "NumOfLongHorMetrics : " + this.getNumOfLongHorMetrics() + "\n");

		return ret.toString();
	}

	public short getAscent() {
		return this.ascent;
	}

	public void setAscent(short ascent) {
		this.ascent = ascent;
	}

	public short getDescent() {
		return this.descent;
	}

	public void setDescent(short descent) {
		this.descent = descent;
	}

	public short getLineGap() {
		return this.lineGap;
	}

	public void setLineGap(short lineGap) {
		this.lineGap = lineGap;
	}

	public int getAdvanceWidthMax() {
		return this.advanceWidthMax;
	}

	public void setAdvanceWidthMax(int advanceWidthMax) {
		this.advanceWidthMax = advanceWidthMax;
	}

	public short getMinLeftSideBearing() {
		return this.minLeftSideBearing;
	}

	public void setMinLeftSideBearing(short minLeftSideBearing) {
		this.minLeftSideBearing = minLeftSideBearing;
	}

	public short getMinRightSideBearing() {
		return this.minRightSideBearing;
	}

	public void setMinRightSideBearing(short minRightSideBearing) {
		this.minRightSideBearing = minRightSideBearing;
	}

	public short getXMaxExtent() {
		return this.xMaxExtent;
	}

	public void setXMaxExtent(short maxExtent) {
		this.xMaxExtent = maxExtent;
	}

	public short getCaretSlopeRise() {
		return this.caretSlopeRise;
	}

	public void setCaretSlopeRise(short caretSlopeRise) {
		this.caretSlopeRise = caretSlopeRise;
	}

	public short getCaretSlopeRun() {
		return this.caretSlopeRun;
	}

	public void setCaretSlopeRun(short caretSlopeRun) {
		this.caretSlopeRun = caretSlopeRun;
	}

	public short getCaretOffset() {
		return this.caretOffset;
	}

	public void setCaretOffset(short caretOffset) {
		this.caretOffset = caretOffset;
	}

	public short getMetricDataFormat() {
		return this.metricDataFormat;
	}

	public void setMetricDataFormat(short metricDataFormat) {
		this.metricDataFormat = metricDataFormat;
	}

	public int getNumOfLongHorMetrics() {
		return this.numOfLongHorMetrics;
	}

	public void setNumOfLongHorMetrics(int numOfLongHorMetrics) {
		this.numOfLongHorMetrics = numOfLongHorMetrics;
	}

	@Override
	protected long getLength() {
		// 4 bytes of version, 10 shorts from ascent through caretOffset, 4 reserved shorts and 2
		// trailing shorts give 4 + 20 + 8 + 4 = 36 bytes, which is the amount write produces.
		return 4 + 10 * 2 + 4 * 2 + 2 * 2;
	}
}
