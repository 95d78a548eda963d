/*
 * Fills the given dictionary with the built-in operators. The shared mark instance goes in first
 * under its own name. Then each operator family's install adds its entries, keyed by their
 * PostScript names.
 */
package com.belsatro.jadice.format.ps.internal.operators;

import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSMark;

public class DefaultPostscriptOperators
{

	public final static void installDefaultOps(PSDictionaryObject dict)
	{
		dict.addEntry(PSMark.getInstance().getName(), PSMark.getInstance());

		ArithmeticOperators.install(dict);
		ConditionalOperators.install(dict);
		CountStackOperators.install(dict);
		ConversionOperators.install(dict);
		LoopOperators.install(dict);
		DictionaryOperators.install(dict);
		EXECOperator.install(dict);
		FileOperators.install(dict);
		LogicalOperators.install(dict);
		RandomNumberOperators.install(dict);
		StackOperationOperators.install(dict);
		LengthOperators.install(dict);
		ControlOperators.install(dict);
		ResourceOperators.install(dict);
		MultipleTypeOperators.install(dict);
		StringOperators.install(dict);
		NullOperators.install(dict);
		ArrayOperators.install(dict);
	}


}
