package com.belsatro.jadice.format.truetype.internal.processor;

import com.belsatro.jadice.format.truetype.internal.structure.CvtTable;
import com.belsatro.jadice.format.truetype.internal.structure.TrueTypeStructure;

/**
 * Carries the control value table of the source over to the target unchanged.
 */
public class CvtTableProcessor implements	TrueTypeTableInitializer,
																					TrueTypeTableRepairAgent,
																					TrueTypeTableFinisher
{
	@Override
	public void init(TrueTypeStructure source, TrueTypeStructure target)
	{
		// Precondition: source holds a cvt table; it is dereferenced without a null check.
		final CvtTable in = source.getTable(CvtTable.class);
		final CvtTable out = new CvtTable();
		out.setControlValues(in.getControlValues());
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
