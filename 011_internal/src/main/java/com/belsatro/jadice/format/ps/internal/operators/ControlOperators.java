/*
 * Implements quit and exit. quit hands off to the interpreter. exit pops the execution stack down
 * to and including the nearest LoopContext, so execution resumes after that loop; if no such entry
 * exists, it runs quit by name.
 */
package com.belsatro.jadice.format.ps.internal.operators;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;

public class ControlOperators extends PSOperator {

    enum Type {
        QUIT, EXIT;
    }

    private Type type;

    public ControlOperators(Type type) {
        this.type = type;
    }

    @Override
    public void execute(IPostscriptInterpreter state) throws PostscriptException {
        switch (type) {
            case QUIT:
                state.quit();
                break;
            case EXIT:
                // unwind the execution stack up to the enclosing LoopContext
                PSObject o = null;
                // Every popped entry is discarded, the LoopContext included; an empty execution
                // stack leaves o null.
                if (state.execStackSize() > 0) {
                    o = state.execStackPop();
                    while ((o != null) && !(o instanceof LoopContext)) {
                        o = (state.execStackSize() > 0) ? state.execStackPop() : null;
                    }
                }
                if (o == null) {
                    // no enclosing loop found: behave like quit
                    state.executeString(PSUtils.getNameFromString(Type.QUIT.name().toLowerCase()));
                }
                break;
            default:
                throw new PostscriptException(PostscriptException.Type.UNREGISTERED, "operand \""
                        + type.name() + "\" not available");
        }
    }

    @Override
    public PSNameObject getName() {
        // The name is the lowercase enum name, so EXIT registers as exit.
        return PSUtils.getNameFromString(type.name().toLowerCase());
    }

    /**
     * Registers both quit and exit in the given dictionary.
     */
    public final static void install(PSDictionaryObject dict) {
        for (Type type : Type.values()) {
            ControlOperators op = new ControlOperators(type);
            dict.addEntry(op.getName(), op);
        }
    }

}
