/*
 * Implements the PostScript random-number operators rand, srand and rrand on top of the
 * interpreter's random generator. rand pushes the next number, srand sets the generator state and
 * rrand pushes the current state. The switch covers all three Type constants.
 */
package com.belsatro.jadice.format.ps.internal.operators;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSIntegerObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;

public class RandomNumberOperators extends PSOperator {
	public enum Type {
		RAND,SRAND,RRAND
	}
	
	private Type type;
	
	public RandomNumberOperators(Type type) {
		this.type=type;
	}

	@Override
	public void execute(IPostscriptInterpreter interpreter)
		throws PostscriptException {
		switch(type) {
		case RAND:
			interpreter.operandStackPush(new PSIntegerObject(interpreter.getRandomGenerator().getRandomNumber()));
			break;
		case SRAND:
			// A real operand is accepted and passed on through getLong.
			long value=PSUtils.getNumber(interpreter.operandStackPop()).getLong();
			interpreter.getRandomGenerator().setCurrentRandomNumberState(value);
			
			break;
		case RRAND:
			interpreter.operandStackPush(new PSIntegerObject(interpreter.getRandomGenerator().getCurrentRandomNumberState()));
			break;
		}
	}

	@Override
	public PSNameObject getName() {
		return PSUtils.getNameFromString(type.name().toLowerCase());
	}
	
	/**
	 * One instance per constant, registered under its lowercase name.
	 */
	public static final void install(PSDictionaryObject systemDict) {
		Type[] types=Type.values();
		
		for(int i=0;i<types.length;i++) {
			RandomNumberOperators operation=new RandomNumberOperators(types[i]);
			systemDict.addEntry(operation.getName(),operation);
		}
	}
}
