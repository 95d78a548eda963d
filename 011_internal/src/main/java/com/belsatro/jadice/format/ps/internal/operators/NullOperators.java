/*
 * Implements the PostScript null operator, which pushes the shared PSNullObject instance each time
 * it runs.
 */
package com.belsatro.jadice.format.ps.internal.operators;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNullObject;

public class NullOperators extends PSOperator {

	public enum Type {
		NULL
	}

	@Override
	public void execute(IPostscriptInterpreter interpreter)
		throws PostscriptException {
		interpreter.operandStackPush(PSNullObject.getInstance());
	}

	@Override
	public PSNameObject getName() {
		// The name is always null, taken from the only enum constant.
		return PSUtils.getNameFromString(Type.NULL.name().toLowerCase());
	}

	/**
	 * Registers the single instance under that name.
	 */
	public static final void install(PSDictionaryObject systemDict) {
		NullOperators operation=new NullOperators();
		systemDict.addEntry(operation.getName(),operation);
	}

}
