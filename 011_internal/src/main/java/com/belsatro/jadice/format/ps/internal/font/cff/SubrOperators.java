package com.belsatro.jadice.format.ps.internal.font.cff;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSIntegerObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.operators.PSOperator;

/**
 * <p>This Operator/Operator-Wrapper is used to represent the PostScript Operators callgsubr and callsubr.
 * These operators are used to execute subroutines('inline procedures') during the execution of a charstring.
 * The index of the subroutine is given in the operandstack. 
 * The index used for accessing the Subroutine is calculated with a special bias value 
 * defined in the Context of the CFF.
 */
public class SubrOperators extends PSOperator {

	private final SubrIndex subrIndex;
	private final int bias;
	private final PSNameObject name;

	private SubrOperators(PSNameObject n, SubrIndex subrIndex, int charStringType) {
		this.name = n;
		this.subrIndex = subrIndex;
		this.bias=subrIndex.getBias(charStringType);
	}

	public void execute(IPostscriptInterpreter pi) throws PostscriptException {
		final PSIntegerObject val = PSUtils.getInteger(pi.operandStackPop());
		final int index = val.getInteger()+this.bias;
		final byte[] data = this.subrIndex.getSubroutine(index);
		if (data == null) {
			return;
		}
		final Type2CharStringInterpreter intp = (Type2CharStringInterpreter) pi;
		final Type2CharStringParser oldParser = intp.getType2Parser();
		final Type2CharStringParser parser = new Type2CharStringParser(data, oldParser.getSingleByteOps(),
				oldParser.getDoubleByteOps());
		intp.process(parser);
	}

	/**
	 * Returns the <code>PSNameObject</code> for this operator.
	 * 
	 * @return The name of this operator
	 */
	public PSNameObject getName() {
		return this.name;
	}

	public static final SubrOperators CALLGSUBR(SubrIndex aSgi, int charStringType) {
		return new SubrOperators(PSUtils.getNameFromString("callgsubr"), aSgi, charStringType);
	}

	public static final SubrOperators CALLSUBR(SubrIndex aGi, int charStringType) {
		return new SubrOperators(PSUtils.getNameFromString("callsubr"), aGi, charStringType);
	}
}
