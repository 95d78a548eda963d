package com.belsatro.jadice.format.truetype.internal.processor;

import com.belsatro.jadice.format.truetype.internal.structure.FpgmTable;
import com.belsatro.jadice.format.truetype.internal.structure.TrueTypeStructure;

/**
 * Carries the font program of the source over to the target unchanged.
 */
public class FpgmTableProcessor implements	TrueTypeTableInitializer,
																					TrueTypeTableRepairAgent,
																					TrueTypeTableFinisher
{
	@Override
	public void init(TrueTypeStructure source, TrueTypeStructure target)
	{
		// Precondition: source holds an fpgm table; it is dereferenced without a null check.
		final FpgmTable in = source.getTable(FpgmTable.class);
		final FpgmTable out = new FpgmTable();
		out.setInstructions(in.getInstructions());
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
		// Intentionally left as is.
		// There is nothing to do here for now.
	}
}
