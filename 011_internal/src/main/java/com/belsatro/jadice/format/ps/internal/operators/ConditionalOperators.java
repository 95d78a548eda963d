/*
 * Implements if and ifelse: it pops procedures and a boolean from the operand stack and passes the
 * chosen procedure to the interpreter's execute. The ifelse case falls through into the if case,
 * so both share the boolean pop and the dispatch.
 */
package com.belsatro.jadice.format.ps.internal.operators;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSArrayObject;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;

public class ConditionalOperators extends PSOperator {

    public static enum Type {
        IF, IFELSE;
    }

    private Type type;

    public ConditionalOperators(Type type) {
        this.type = type;
    }

    @Override
    public void execute(IPostscriptInterpreter state) throws PostscriptException {
        PSObject obj1 = null;
        PSObject obj2 = null;
        switch (type) {
            case IFELSE:
                // For ifelse the top item is the false branch, e.g. b {A} {B} ifelse pops {B} into
                // obj1 and {A} into obj2.
                obj1 = PSUtils.getArray(state.operandStackPop());
                // A literal array is not accepted as a procedure and raises typecheck, as for obj2
                // below.
                if(obj1.isLiteral()) {
                    throw new PostscriptException(PostscriptException.Type.TYPECHECK);
                }
            case IF:
                obj2 = PSUtils.getArray(state.operandStackPop());
                if(obj2.isLiteral()) {
                    throw new PostscriptException(PostscriptException.Type.TYPECHECK);
                }
                
                // The boolean lies below the procedures, so it is popped last. For if, obj1 stays
                // null, so a false boolean selects null and nothing runs.
                PSArrayObject toExecute = PSUtils.getBoolean(state.operandStackPop()).getValue()
                        ? (PSArrayObject) obj2 : (PSArrayObject) obj1;
                if (toExecute != null) {
                    state.execute(toExecute);
                }
                break;
        }
    }

    @Override
    public PSNameObject getName() {
        return PSUtils.getNameFromString((type == Type.IF) ? "if" : "ifelse");
    }

    /**
     * Registers both if and ifelse in the given dictionary.
     */
    public final static void install(PSDictionaryObject dict) {
        for (Type type : Type.values()) {
            ConditionalOperators op = new ConditionalOperators(type);
            dict.addEntry(op.getName(), op);
        }
    }

}
