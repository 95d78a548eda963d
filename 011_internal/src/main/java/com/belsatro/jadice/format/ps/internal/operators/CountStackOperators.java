/*
 * Implements countexecstack and countdictstack. Each instance holds one StackType and pushes the
 * size of the interpreter's execution or dictionary stack as an integer. install registers one
 * instance per constant under its lowercase name.
 */
package com.belsatro.jadice.format.ps.internal.operators;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSIntegerObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;

public class CountStackOperators extends PSOperator {

	public enum StackType {
		COUNTEXECSTACK, COUNTDICTSTACK
	}

	private StackType type;

	public CountStackOperators(StackType type)
	{
		this.type = type;
	}


	@Override
	public void execute(IPostscriptInterpreter i) throws PostscriptException
	{
		PSIntegerObject result = null;
		int count = 0;
		switch (this.type) {
			case COUNTDICTSTACK:
				count = i.dictStackSize();
				break;
			case COUNTEXECSTACK:
				count = i.execStackSize();
				break;
			default:
				break;
		}
		result = new PSIntegerObject(count);
		i.operandStackPush(result);
	}

	@Override
	public PSNameObject getName() {
		// StackType does not override toString, so the names are countexecstack and
		// countdictstack.
		return PSUtils.getNameFromString(this.type.toString().toLowerCase());
	}

	public static final void install(PSDictionaryObject systemDict) {

		StackType[] typen = StackType.values();
		for (int i = 0; i < typen.length; i++) {
			CountStackOperators op = new CountStackOperators(typen[i]);
			systemDict.addEntry(op.getName(), op);
		}

	}
}
