/*
 * Builds the hhea table: init copies the source's version, line gap, caret and metric data format
 * fields, and performFinish derives the remaining metrics from the structure's glyf, head and hmtx
 * tables. Ascent and descent are clamped by the head table's yMax and yMin, so the head table's
 * bounding box must be set before this finisher runs.
 */
package com.belsatro.jadice.format.truetype.internal.processor;

import com.belsatro.jadice.format.truetype.internal.structure.Glyf;
import com.belsatro.jadice.format.truetype.internal.structure.GlyfTable;
import com.belsatro.jadice.format.truetype.internal.structure.HeadTable;
import com.belsatro.jadice.format.truetype.internal.structure.HheaTable;
import com.belsatro.jadice.format.truetype.internal.structure.HmtxTable;
import com.belsatro.jadice.format.truetype.internal.structure.TrueTypeStructure;

import java.awt.Rectangle;

public class HheaTableProcessor implements	TrueTypeTableInitializer,
																					TrueTypeTableRepairAgent,
																					TrueTypeTableFinisher
{
	@Override
	public void init(TrueTypeStructure source, TrueTypeStructure target)
	{
		final HheaTable in = source.getTable(HheaTable.class);
		final HheaTable out = new HheaTable();
		out.setVersion(in.getVersion());
		out.setLineGap(in.getLineGap());
		out.setCaretSlopeRise(in.getCaretSlopeRise());
		out.setCaretSlopeRun(in.getCaretSlopeRun());
		out.setCaretOffset(in.getCaretOffset());
		out.setMetricDataFormat(in.getMetricDataFormat());
		target.addTable(out);
	}

	@Override
	public void performFixes(TrueTypeStructure structure)
	{
		// Intentionally left as is.
		// There is nothing to do here for now.
	}

	@Override
	public void performFinish(TrueTypeStructure structure)
	{
		final GlyfTable glyfTable = structure.getTable(GlyfTable.class);
		final HeadTable headTable = structure.getTable(HeadTable.class);
		final HheaTable hheaTable = structure.getTable(HheaTable.class);
		final HmtxTable hmtxTable = structure.getTable(HmtxTable.class);

		// A new Rectangle sits at (0,0) with zero size, and Rectangle.add takes the plain min and
		// max with it, so the collected bounds always include the origin.
		final Rectangle glyphBounds = new Rectangle();
		for (final Glyf g : glyfTable.getGlyphs())
		{
			if (g != null)
			{
				glyphBounds.add(g.getBounds());
			}
		}

		// Ascent is the lower of head yMax and the rounded-up top of the bounds; descent below is
		// the higher of head yMin and the rounded-down bottom.
		hheaTable.setAscent((short) Math.min(headTable.getYMax(), Math.ceil(glyphBounds.getMaxY())));
		hheaTable.setDescent((short) Math.max(headTable.getYMin(), Math.floor(glyphBounds.getMinY())));

		int advanceWidthMax = Integer.MIN_VALUE;
		short minLeftSideBearing = Short.MAX_VALUE;
		short minRightSideBearing = Short.MAX_VALUE;
		short xMaxExtent = Short.MIN_VALUE;

		final int[] advanceWidths = hmtxTable.getAdvanceWidths();
		for (final int advanceWidth : advanceWidths)
		{
			advanceWidthMax = Math.max(advanceWidthMax, advanceWidth);
		}

		for (int glyphId = 0, m = glyfTable.getGlyphs().length; glyphId < m; glyphId++)
		{
			final Glyf g = glyfTable.getGlyph(glyphId);
			if (g != null)
			{
				final int advance = hmtxTable.getAdvance(glyphId);
				final short lsb = hmtxTable.getLeftSideBearing(glyphId);
				final short maxX = g.getMaxX();
				final short minX = g.getMinX();
				// With advance 600, lsb 50, minX 50 and maxX 450, the glyph is 400 wide, so rsb is
				// 600 - 50 - 400 = 150 and the extent is 50 + 400 = 450.
				final int rsb = advance - lsb - (maxX - minX);
				final int ex = lsb + (maxX - minX);

				minLeftSideBearing = (short) Math.min(minLeftSideBearing, lsb);
				minRightSideBearing = (short) Math.min(minRightSideBearing, rsb);
				xMaxExtent = (short) Math.max(xMaxExtent, ex);
			}
		}

		hheaTable.setAdvanceWidthMax(advanceWidthMax);
		hheaTable.setMinLeftSideBearing(minLeftSideBearing);
		hheaTable.setMinRightSideBearing(minRightSideBearing);
		hheaTable.setXMaxExtent(xMaxExtent);
		// The long metrics count is the number of stored advance widths, not the glyph count; with
		// no widths at all, advanceWidthMax stays Integer.MIN_VALUE.
		hheaTable.setNumOfLongHorMetrics(hmtxTable.getAdvanceWidths().length);
	}
}
