/*
 * An operator that pushes the object given at construction each time it runs, so it can stand in
 * for a constant inside executable code.
 */
package com.belsatro.jadice.format.ps.internal.operators;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;

public class PushOperator extends PSOperator {

	private PSObject value;
	
	public PushOperator(PSObject value) {
		this.value=value;
	}

	@Override
	public void execute(IPostscriptInterpreter interpreter) throws PostscriptException {
		interpreter.operandStackPush(value);
	}

	@Override
	public PSNameObject getName() {
		// The name is always push, whatever value is held.
		return PSUtils.getNameFromString("push");
	}

}
