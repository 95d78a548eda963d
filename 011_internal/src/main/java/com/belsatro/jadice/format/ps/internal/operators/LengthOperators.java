package com.belsatro.jadice.format.ps.internal.operators;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSIntegerObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;

/**
 * Length operator. Pushes the number of items in an array, string or dict
 */
public class LengthOperators extends PSOperator {

  public enum Type {
    LENGTH, MAXLENGTH
  }

  private Type type;

  /**
   * Creates a new LengthOperator
   */
  public LengthOperators(final Type type) {
    this.type = type;
  }

  /**
   * Executes the operator. Pops the object from the interpreters operand stack and pushes its length onto the stack.
   * 
   * @param interpreter
   *          the PostScript interpreter to use.
   */
  @Override
  public void execute(final IPostscriptInterpreter interpreter) throws PostscriptException {
    final PSObject arg = interpreter.operandStackPop();
    // only object types with a length are accepted
    if (arg == null || (arg.getType() & 0x107) == 0)
      throw new PostscriptException(PostscriptException.Type.TYPECHECK);

    if (type == Type.LENGTH)
      interpreter.operandStackPush(new PSIntegerObject(arg.length()));
    else {
      // Only dictionaries have a maxlength. The mask above also lets other types through, so
      // PSUtils.getDictionary decides whether the argument qualifies.
      final PSDictionaryObject dict = PSUtils.getDictionary(arg);
      interpreter.operandStackPush(new PSIntegerObject(dict.maxLength()));
    }
  }

  /**
   * Returns the name of this operator as a PSNameObject instance.
   * 
   * @return a PSNameObject equals to the PostScript function name.
   */
  @Override
  public PSNameObject getName() {
    // These names carry a leading slash, unlike the lowercased enum names used by the other
    // operator classes.
    if (type == Type.LENGTH)
      return PSUtils.getNameFromString("/length");
    else
      return PSUtils.getNameFromString("/maxlength");
  }

  public static final void install(final PSDictionaryObject dict) {
    LengthOperators op = new LengthOperators(Type.LENGTH);
    dict.addEntry(op.getName(), op);
    op = new LengthOperators(Type.MAXLENGTH);
    dict.addEntry(op.getName(), op);
  }

}
