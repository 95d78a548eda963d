package com.belsatro.jadice.format.truetype.internal.processor;

import com.belsatro.jadice.format.truetype.internal.structure.OS_2Table;
import com.belsatro.jadice.format.truetype.internal.structure.TrueTypeStructure;

/**
 * A source without an OS/2 table passes this check; only a present table that forbids subsetting
 * stops it.
 */
public class OS_2TableInitializer implements TrueTypeTableInitializer
{
	@Override
	public void init(TrueTypeStructure source, TrueTypeStructure target)
	{
		final OS_2Table os2Table = source.getTable(OS_2Table.class);

		/*
		 * Because of the font license, we can only build subset when it's
		 * allowed by the OS_2 fsType.
		 */
		if (os2Table != null && !os2Table.subsettingAllowed())
		{
			// Throwing here aborts building the subset target.
			throw new IllegalArgumentException("Subsetting of this font isn't allowed! (see license)");
		}
	}
}
