package com.belsatro.jadice.format.truetype.internal.processor;

import com.belsatro.jadice.format.truetype.internal.structure.Glyf;
import com.belsatro.jadice.format.truetype.internal.structure.GlyfTable;
import com.belsatro.jadice.format.truetype.internal.structure.LocaTable;
import com.belsatro.jadice.format.truetype.internal.structure.TrueTypeStructure;

/**
 * Only creates an empty loca table here. performFinish rebuilds all offsets from the current glyf
 * table.
 */
public class LocaTableProcessor implements	TrueTypeTableInitializer,
																						TrueTypeTableRepairAgent,
																						TrueTypeTableFinisher
{
	@Override
	public void init(TrueTypeStructure source, TrueTypeStructure target)
	{
		target.addTable(new LocaTable());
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
		final LocaTable locaTable = structure.getTable(LocaTable.class);
		
		final Glyf[] glyphs = glyfTable.getGlyphs();
		// One more entry than glyphs: offsets[i] is the start of glyph i and the last entry is the
		// end of the data.
		final long[] offsets = new long[glyphs.length + 1];

		long offset = 0;
		for (final Glyf g : glyphs)
		{
			// A null glyph adds no length, so its start equals the next glyph's start (an empty
			// slot).
			if (g != null)
			{
				// sum up the lengths of all glyphs
				offset += g.getLength();
			}
		}

		// now calculate the offsets going backwards, starting with the total length.
		for (int i = glyphs.length; i >= 0; i--)
		{
			if (i == 0)
			{
				offsets[i] = 0;
			}
			else
			{
				offsets[i] = offset;

				final Glyf g = glyfTable.getGlyph(i - 1);
				if (g != null)
				{
					offset -= g.getLength();
				}
			}
		}

		locaTable.setOffsets(offsets);
	}
}
