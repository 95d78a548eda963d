package com.belsatro.jadice.format.truetype.internal.processor;

import com.belsatro.jadice.format.truetype.internal.structure.CmapTable;
import com.belsatro.jadice.format.truetype.internal.structure.TrueTypeStructure;

/**
 * Only the cmap table is created here, empty; no cmap data is taken from the source structure.
 */
public class CmapTableProcessor implements	TrueTypeTableInitializer,
																					TrueTypeTableRepairAgent,
																					TrueTypeTableFinisher
{
	@Override
	public void init(TrueTypeStructure source, TrueTypeStructure target)
	{
		// A new empty table is added on every call, so init must run once per target.
		target.addTable(new CmapTable());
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
		// Intentionally left as is.
		// There is nothing to do here for now.
	}
}
