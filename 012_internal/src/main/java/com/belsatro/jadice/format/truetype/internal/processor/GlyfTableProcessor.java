/*
 * Processes the glyf table while a font is rebuilt: init gives the target a new GlyfTable, and
 * performFixes walks every glyph of the structure's GlyfTable, first clearing selected flag bits
 * and then passing over simple glyph point flags, while performFinish does nothing.
 */
package com.belsatro.jadice.format.truetype.internal.processor;

import com.belsatro.jadice.format.truetype.internal.structure.Glyf;
import com.belsatro.jadice.format.truetype.internal.structure.GlyfCompound;
import com.belsatro.jadice.format.truetype.internal.structure.GlyfSimple;
import com.belsatro.jadice.format.truetype.internal.structure.GlyfTable;
import com.belsatro.jadice.format.truetype.internal.structure.TrueTypeStructure;

public class GlyfTableProcessor implements	TrueTypeTableInitializer,
																					TrueTypeTableRepairAgent,
																					TrueTypeTableFinisher
{
	@Override
	public void init(TrueTypeStructure source, TrueTypeStructure target)
	{
		target.addTable(new GlyfTable());
	}

	@Override
	public void performFixes(TrueTypeStructure structure)
	{
		/*
		 * Reset the flag bits 0x40 and 0x80 of simple glyph points and the flag
		 * bit 0x10 of compound glyph components.
		 */
		fixGlyphBits(structure);

		fixGlyphExtremesOnCurve(structure);
	}

	@Override
	public void performFinish(TrueTypeStructure structure)
	{
		// Intentionally left as is.
		// There is nothing to do here for now.
	}

	private void fixGlyphBits(TrueTypeStructure structure)
	{
		final GlyfTable glyphTable = structure.getTable(GlyfTable.class);

		for (final Glyf g : glyphTable.getGlyphs())
		{
			if (g instanceof GlyfSimple)
			{
				final GlyfSimple gs = (GlyfSimple) g;
				for (int i = 0, m = gs.getNumPoints(); i < m; i++)
				{
					// Each mask is applied in turn and narrowed to byte, so a flag of 0xC1 becomes
					// 0x81 and then 0x01, and the other six bits are kept.
					gs.setFlag(i, (byte) (((byte) (gs.getFlag(i) & ~0b01000000)) & ~0b10000000));
				}
			}
			else if (g instanceof GlyfCompound)
			{
				final GlyfCompound gc = (GlyfCompound) g;
				{
					for (int i = 0, m = gc.getNumComponents(); i < m; i++)
					{
						// Only bit 0x10 of each component flag is cleared; the other bits and the
						// glyph's points are left as they are.
						gc.setFlag(i, gc.getFlag(i) & ~0b00010000);
					}
				}
			}
		}
	}

	private void fixGlyphExtremesOnCurve(TrueTypeStructure structure)
	{
		final GlyfTable glyphTable = structure.getTable(GlyfTable.class);

		for (final Glyf g : glyphTable.getGlyphs())
		{
			if (g instanceof GlyfSimple)
			{
				final GlyfSimple gs = (GlyfSimple) g;
				
				// Each point flag is read and passed back to setFlag unchanged, so any effect
				// depends on what setFlag does with the value.
				for (int i = 0, m = gs.getNumPoints(); i < m; i++)
				{
					gs.setFlag(i, gs.getFlag(i));
				}
			}
		}
	}
}
