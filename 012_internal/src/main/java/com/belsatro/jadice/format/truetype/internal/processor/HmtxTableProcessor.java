package com.belsatro.jadice.format.truetype.internal.processor;

import com.belsatro.jadice.format.truetype.internal.structure.HmtxTable;
import com.belsatro.jadice.format.truetype.internal.structure.TrueTypeStructure;

/**
 * Only creates an empty hmtx table in the target; nothing is read from the source.
 */
public class HmtxTableProcessor implements	TrueTypeTableInitializer,
																						TrueTypeTableRepairAgent,
																						TrueTypeTableFinisher
{	
	@Override
	public void init(TrueTypeStructure source, TrueTypeStructure target)
	{
		target.addTable(new HmtxTable());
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
