/*
 * Builds the target font's head table: init copies header fields from the source, and
 * performFinish recomputes what depends on the finished glyphs. performFinish clears the flags,
 * checks the creation time, stamps a fresh modification time, sets the bounding box over all
 * glyphs and picks the loca format from the last loca offset. It therefore needs filled glyf and
 * loca tables, and the box it sets feeds HheaTableProcessor's ascent and descent.
 */
package com.belsatro.jadice.format.truetype.internal.processor;

import com.belsatro.jadice.format.truetype.internal.structure.Glyf;
import com.belsatro.jadice.format.truetype.internal.structure.GlyfTable;
import com.belsatro.jadice.format.truetype.internal.structure.HeadTable;
import com.belsatro.jadice.format.truetype.internal.structure.LocaTable;
import com.belsatro.jadice.format.truetype.internal.structure.TrueTypeStructure;

import java.util.Calendar;
import java.util.Date;

public class HeadTableProcessor implements	TrueTypeTableInitializer, 
																						TrueTypeTableRepairAgent,
																						TrueTypeTableFinisher
{

	private static final long OFFSET_1970_TO_1904_IN_SECONDS = 2082844800L;

	@Override
	public void init(TrueTypeStructure a_source, TrueTypeStructure a_target)
	{
		// The bounding box, modification time and loca format are not copied here because
		// performFinish computes them.
		final HeadTable in = a_source.getTable(HeadTable.class);
		final HeadTable out = new HeadTable();
		out.setVersion(in.getVersion());
		out.setFontRevision(in.getFontRevision());
		out.setFlags(in.getFlags());
		out.setUnitsPerEm(in.getUnitsPerEm());
		out.setCreated(in.getCreated());
		out.setMacStyle(in.getMacStyle());
		out.setLowestRecPPem(in.getLowestRecPPem());
		out.setFontDirectionHint(in.getFontDirectionHint());
		out.setIndexToLocFormat(in.getIndexToLocFormat());
		out.setGlyphDataFormat(in.getGlyphDataFormat());
		a_target.addTable(out);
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
		final LocaTable locaTable = structure.getTable(LocaTable.class);

		// Masking with 0 clears every bit, so the flags always end as 0 whatever the source held.
		headTable.setFlags((short) (headTable.getFlags() & 0));

		if (!isValidDateTime(headTable.getCreated()))
		{
			headTable.setCreated(millisToDateTime(System.currentTimeMillis()));
		}

		headTable.setModified(millisToDateTime(System.currentTimeMillis()));

		int maxX = Integer.MIN_VALUE;
		int minX = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;

		for (final Glyf g : glyfTable.getGlyphs())
		{
			if (g != null)
			{
				minX = Math.min(minX, g.getMinX());
				maxX = Math.max(maxX, g.getMaxX());

				minY = Math.min(minY, g.getMinY());
				maxY = Math.max(maxY, g.getMaxY());
			}
		}

		// If every glyph is null, the untouched sentinels reach the casts, giving -1 for the
		// minima and 0 for the maxima.
		headTable.setXMin((short) minX);
		headTable.setXMax((short) maxX);
		headTable.setYMin((short) minY);
		headTable.setYMax((short) maxY);

		// The last offset is the total glyph data length as LocaTableProcessor computes it; 70000
		// bytes exceeds 65535 and selects the long format 1, while 40000 keeps the short format 0.
		if (locaTable.getOffset(locaTable.getOffsetCount() - 1) > 65535)
		{
			// Set long loca - refreshing short / long loca
			locaTable.setLong(true);
			headTable.setIndexToLocFormat((short) 1);
		}
		else
		{
			// Set short loca format
			locaTable.setLong(false);
			headTable.setIndexToLocFormat((short) 0);
		}
	}

	private long millisToDateTime(long a_millis)
	{
		return (a_millis / 1000) + OFFSET_1970_TO_1904_IN_SECONDS;
	}

	private long dateTimeToMillis(long a_datetime)
	{
		return (a_datetime - OFFSET_1970_TO_1904_IN_SECONDS) * 1000;
	}

	private boolean isValidDateTime(long a_datetime)
	{
		final Calendar calendar = Calendar.getInstance();

		// calculate the oldest possible date
		calendar.set(1970, 0, 1);
		final Date low = calendar.getTime();

		// calculate the newest possible date.
		calendar.set(2100, 11, 31);
		final Date high = calendar.getTime();

		final Date date = new Date(dateTimeToMillis(a_datetime));
		// Calendar months count from 0, so the bounds are 1 January 1970 and 31 December 2100 at
		// the current time of day, and both ends are exclusive.
		return date.after(low) && date.before(high);
	}
}
