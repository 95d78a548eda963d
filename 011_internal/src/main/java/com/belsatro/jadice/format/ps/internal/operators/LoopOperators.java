/*
 * Implements the PostScript looping operators for, repeat and loop. Each execute call pops the
 * procedure and its control operands and checks them. It then hands a LoopContext to the
 * interpreter, which runs the iterations, so the Java call itself does not loop. install registers
 * one instance per Type constant in the system dictionary under its lowercase name.
 */
package com.belsatro.jadice.format.ps.internal.operators;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSArrayObject;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNumberObject;

public class LoopOperators extends PSOperator {
  public enum Type {
    FOR,REPEAT,LOOP
  }
  
  private Type type;
  
  public LoopOperators(Type type) {
    this.type=type;
  }

  @Override
  public void execute(IPostscriptInterpreter interpreter) throws PostscriptException {
    long limit;
    
    PSArrayObject proc=null;
    
    switch (type) {
    case REPEAT:
      
      // The procedure is on top of the operand stack, so it is popped before the count beneath it.
      proc=PSUtils.getArray(interpreter.operandStackPop());
      // Only executable arrays are run as procedures; a literal array is a typecheck error.
      if (proc.isLiteral()) throw new PostscriptException(PostscriptException.Type.TYPECHECK);
      
      limit=PSUtils.getInteger(interpreter.operandStackPop()).getLong();
      // A zero count still builds a context; only negative counts are rejected.
      if (limit < 0) throw new PostscriptException(PostscriptException.Type.RANGECHECK);
      
      interpreter.execute(LoopContext.getLoopContext(proc,limit));
      
      break;

    case FOR:
      
      proc=PSUtils.getArray(interpreter.operandStackPop());
      if (proc.isLiteral()) throw new PostscriptException(PostscriptException.Type.TYPECHECK);
      
      PSNumberObject limitNumber=PSUtils.getNumber(interpreter.operandStackPop());
      
      PSNumberObject incrementNumber=PSUtils.getNumber(interpreter.operandStackPop());
      
      // The operands are popped in reverse of the order they were pushed: init, increment, limit,
      // procedure. A real limit in an integer loop is rounded toward the direction of travel:
      // increment 1 with limit 3.7 gives 3, and increment -1 with limit -2.5 gives -2.
      PSNumberObject initNumber=PSUtils.getNumber(interpreter.operandStackPop());
      
      // integer loop only if both the initial value and the increment are integers
      if (!initNumber.isReal() && !incrementNumber.isReal())
        interpreter.execute(LoopContext.getLoopContext(proc,initNumber.getLong(),incrementNumber.getLong(),
            !limitNumber.isReal() ? limitNumber.getLong()
                : (long) (incrementNumber.getLong() < 0 ? Math.ceil(limitNumber.getDouble()) : Math.floor(limitNumber.getDouble()))));
      else
        interpreter.execute(LoopContext.getLoopContext(proc,initNumber.getDouble(),incrementNumber.getDouble(),limitNumber.getDouble()));
      
      break;

    case LOOP:
      
      proc=PSUtils.getArray(interpreter.operandStackPop());
      if (proc.isLiteral()) throw new PostscriptException(PostscriptException.Type.TYPECHECK);
      
      interpreter.execute(LoopContext.getLoopContext(proc));
      
      break;

    default:
      throw new PostscriptException(PostscriptException.Type.UNREGISTERED,"operand \""+type.name()+"\" not available");
    }
  }

  @Override
  public PSNameObject getName() {
    // The lowercased constant name is the operator name, for example REPEAT becomes repeat.
    return PSUtils.getNameFromString(type.name().toLowerCase());
  }

  public static final void install(PSDictionaryObject systemDict) {
    Type[] types=Type.values();
    
    for (int i=0; i<types.length; i++) {
      LoopOperators operation=new LoopOperators(types[i]);
      systemDict.addEntry(operation.getName(), operation);
    }
    
  }

}
