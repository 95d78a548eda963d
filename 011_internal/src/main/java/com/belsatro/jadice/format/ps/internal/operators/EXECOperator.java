/*
 * Implements exec: pops one object and hands it to the interpreter's execute, which decides how to
 * run it. The Type enum only supplies the lowercase operator name, and install adds a single
 * instance to the given dictionary under that name.
 */
package com.belsatro.jadice.format.ps.internal.operators;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;

public class EXECOperator extends PSOperator {

	public enum Type {EXEC}



	public EXECOperator() {

	}

	@Override
	public void execute(IPostscriptInterpreter i) throws PostscriptException
	{
		PSObject exParam = i.operandStackPop();
		i.execute(exParam);
	}

	@Override
	public PSNameObject getName() {
		return PSUtils.getNameFromString(Type.EXEC.name().toLowerCase());
	}

	public final static void install(PSDictionaryObject dict)
	{
		EXECOperator eo = new EXECOperator();
		dict.addEntry(eo.getName(), eo);
	}
}
