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
		// The table is optional; without it in the source, the target gets none either.
		final FpgmTable in = source.getTable(FpgmTable.class);
		if (in == null) {
			return;
		}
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
