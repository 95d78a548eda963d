/*
 * Stores per-glyph horizontal metrics: one advance width for each of the first entries and a left
 * side bearing for every glyph. The structure-based constructor sizes both arrays from the glyph
 * count in MaxpTable and the long-metric count in HheaTable, so those tables must already be in
 * the structure. load then adjusts the arrays to the real table length and reads interleaved
 * width/bearing pairs followed by bearing-only entries. write emits the same layout. The lookup
 * methods return the last entry for glyph ids past the end of an array.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

import com.belsatro.jadice.format.truetype.internal.msg.TTFMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

/**
 * <p>
 * A class representing the Horizontal Metrics table.
 * </p>
 * 
 */
public class HmtxTable extends TrueTypeTable {
	private final QualifiedLogger log = LoggerFactory.getQualifiedLogger(HmtxTable.class);

	/**
	 * Advance widths are unsigned 16-bit values held as int; this array is never longer than
	 * leftSideBearings once load has sized them.
	 */
	int []   advanceWidths;
	short [] leftSideBearings;

	public HmtxTable() {
		super(HMTX_TABLE);

		advanceWidths = new int[0];
		leftSideBearings = new short[0];
	}

	/**
	 * Throws if either table is absent from ttfStructure, because its getters are called without a
	 * null check.
	 */
	protected HmtxTable(final TrueTypeStructure ttfStructure) {
		super(HMTX_TABLE);

		final MaxpTable maxp = ttfStructure.getTable(MaxpTable.class);
		final HheaTable hhea = ttfStructure.getTable(HheaTable.class);

		final int numberOfGlyphs = maxp.getNumGlyphs();
		final int numberOfLongHorMetrics = hhea.getNumOfLongHorMetrics();

		this.advanceWidths = new int[numberOfLongHorMetrics];
		this.leftSideBearings = new short[numberOfGlyphs];
	}

	public int getAdvance(final int gid) {
		// Glyphs beyond the long-metric entries reuse the last width; for example, with 3 widths,
		// gid 10 returns advanceWidths[2].
		if (gid < advanceWidths.length) {
			return advanceWidths[gid];
		}
		return advanceWidths[advanceWidths.length - 1];
	}

	public int[] getAdvanceWidths() {
		return advanceWidths;
	}

	public void setAdvanceWidths(final int[] advanceWidths) {
		this.advanceWidths = advanceWidths;
	}

	public short getLeftSideBearing(final int gid) {
		if (gid < leftSideBearings.length) {
			return leftSideBearings[gid];
		}
		return leftSideBearings[leftSideBearings.length - 1];
	}

	public short[] getLeftSideBearings() {
		return leftSideBearings;
	}

	public void setLeftSideBearings(final short[] leftSideBearings) {
		this.leftSideBearings = leftSideBearings;
	}

	@Override
	protected void load(final TrueTypeDataInput dataInput, final long tableOffset, final long tableLength) throws RuntimeIOException {

		// Each long metric takes 4 bytes, and each remaining 2 bytes is one bearing-only entry.
		// For example, 2 widths and tableLength 14 give (14 - 8) / 2 = 3; if 8 were expected, the
		// bearings shrink to 2 + 3 = 5. When both arrays are empty, as after the no-argument
		// constructor, nothing is resized and the loop reads nothing.
		if (tableLength > advanceWidths.length * 4L) {
			final int leftSideBearingCount = (int) (tableLength - advanceWidths.length * 4L) / 2;

			if (leftSideBearingCount < (leftSideBearings.length - advanceWidths.length)) {
				//This shrinks the side bearings to match the table length
				this.leftSideBearings = new short[advanceWidths.length + leftSideBearingCount];
				log.warn(TTFMessages.HMTX_TABLE_LENGTH_INCORRECT);
			}
		}
		else {
			// The table cannot even hold the expected pairs, so both arrays are rebuilt from the
			// length; tableLength 6 gives one pair.
			advanceWidths = new int[(int) (tableLength / 4)];
			leftSideBearings = new short[advanceWidths.length];
		}


		// A read failure is logged rather than rethrown, and the entries read before it stay in
		// the arrays.
		try {
			for (int i = 0; i < leftSideBearings.length; ++i) {

				if (i < advanceWidths.length) {
					advanceWidths[i] = dataInput.readUnsignedShort();
				}
				leftSideBearings[i] = dataInput.readSignedShort();
			}
		}
		catch (RuntimeException e) {
			log.fatal(TTFMessages.HMTX_TABLE_INIT_FAILED, e);
		}
	}

	@Override
	protected void write(TrueTypeDataOutput output) throws RuntimeIOException {
		for (int i = 0; i < leftSideBearings.length; ++i) {
			if (i < advanceWidths.length) {
				output.writeUnsignedShort(advanceWidths[i]);
			}
			output.writeSignedShort(leftSideBearings[i]);
		}
	}

	@Override
	protected long getLength() {
		long length = 0;
		// Every entry, whether a width or a bearing, takes 2 bytes; 2 widths and 5 bearings give
		// 14.
		if (advanceWidths != null) {
			length += advanceWidths.length * 2;
		}
		if (leftSideBearings != null) {
			length += leftSideBearings.length * 2;
		}
		return length;
	}
}
