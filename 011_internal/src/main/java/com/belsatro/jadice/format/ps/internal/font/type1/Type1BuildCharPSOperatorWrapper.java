/*
 * Lets an ordinary PostScript operator run during glyph building, taking its operands from and
 * leaving its results on the build char stack, by handing it a proxy in place of the interpreter.
 */
package com.belsatro.jadice.format.ps.internal.font.type1;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.operators.PSOperator;

/**
 * Executes the wrapped operator against the build char stack instead of the
 * operand stack.
 */
public class Type1BuildCharPSOperatorWrapper extends PSOperator {

    private final PSOperator operator;

    public Type1BuildCharPSOperatorWrapper(PSOperator operator) {
        this.operator = operator;
    }

    @Override
    public void execute(IPostscriptInterpreter interpreter) throws PostscriptException {
        // A fresh proxy is made on each call; it has no state, so nothing carries over between
        // executions.
        operator.execute(new Type1BuildCharInterpreterProxy(interpreter));

    }

    @Override
    public PSNameObject getName() {
        return operator.getName();
    }

}
