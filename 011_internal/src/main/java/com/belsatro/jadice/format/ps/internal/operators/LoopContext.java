package com.belsatro.jadice.format.ps.internal.operators;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSArrayObject;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSIntegerObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;
import com.belsatro.jadice.format.ps.internal.objects.PSRealObject;
import com.belsatro.jadice.format.ps.internal.objects.PSStringObject;

import java.util.Iterator;
import java.util.Map;

/**
 * Execution context of a PostScript loop
 */
public class LoopContext extends PSOperator {
  /**
   * Run once per iteration. The factories reject null and literal arrays, so it is always an
   * executable procedure.
   */
  protected PSArrayObject procedure;

  /**
   * A plain loop. It has no counter and runs until this context is no longer the top of the exec
   * stack.
   */
  public static final LoopContext getLoopContext(final PSArrayObject procedure) {
    if (procedure == null || procedure.isLiteral())
      throw new PostscriptException(PostscriptException.Type.TYPECHECK);

    return new LoopContext(procedure);
  }

  public static final LoopContext getLoopContext(final PSArrayObject procedure, final long repeats) {
    if (procedure == null || procedure.isLiteral())
      throw new PostscriptException(PostscriptException.Type.TYPECHECK);
    // A negative count is a rangecheck. A count of zero yields a context that never runs the
    // procedure.
    if (repeats < 0)
      throw new PostscriptException(PostscriptException.Type.RANGECHECK);

    return new RepeatContext(procedure, repeats);
  }

  /**
   * Integer variant: every control value is pushed as an integer.
   */
  public static final LoopContext getLoopContext(final PSArrayObject procedure, final long control, final long increment, final long limit) {
    if (procedure == null || procedure.isLiteral())
      throw new PostscriptException(PostscriptException.Type.TYPECHECK);

    return new ForContext(procedure, control, increment, limit);
  }

  /**
   * Real variant: every control value is pushed as a real.
   */
  public static final LoopContext getLoopContext(final PSArrayObject procedure, final double control, final double increment, final double limit) {
    if (procedure == null || procedure.isLiteral())
      throw new PostscriptException(PostscriptException.Type.TYPECHECK);

    return new ForContext(procedure, control, increment, limit);
  }

  public static final LoopContext getLoopContext(final PSArrayObject procedure, final PSArrayObject array) {
    if (procedure == null || procedure.isLiteral())
      throw new PostscriptException(PostscriptException.Type.TYPECHECK);

    return new ForallArrayContext(procedure, array);
  }

  public static final LoopContext getLoopContext(final PSArrayObject procedure, final PSDictionaryObject dict) {
    if (procedure == null || procedure.isLiteral())
      throw new PostscriptException(PostscriptException.Type.TYPECHECK);

    return new ForallDictContext(procedure, dict);
  }

  public static final LoopContext getLoopContext(final PSArrayObject procedure, final PSStringObject string) {
    if (procedure == null || procedure.isLiteral())
      throw new PostscriptException(PostscriptException.Type.TYPECHECK);

    return new ForallStringContext(procedure, string);
  }

  /**
   * Repeat Context
   * 
   */
  private static final class RepeatContext extends LoopContext {

    /** Number of repeats left to go */
    protected long repeats;

    /**
     * Creates a new {@code RepeatContext} for a PostScript loop from an array.
     * 
     * @param procedure
     *          the procedure to use.
     */
    private RepeatContext(final PSArrayObject procedure, final long repeats) {
      super(procedure);
      this.repeats = repeats;
    }

    @Override
    public PSNameObject getName() {
      return PSUtils.getNameFromString("RepeatContext");
    }

    @Override
    protected boolean continueLoop(final IPostscriptInterpreter interpreter) {
      // The stack check runs first, so repeats is only decremented while this context is still on
      // top. With post-decrement, a count of 3 runs the procedure exactly 3 times.
      return super.continueLoop(interpreter) && repeats-- > 0;
    }
  }

  /**
   * For Context
   * 
   */
  private static final class ForContext extends LoopContext {

    /** the limit */
    protected double limit;

    /** the increment */
    protected double increment;

    /** control variable */
    protected double control;

    /** flag to indicate if control var is real or not */
    protected boolean isReal;

    /**
     * Creates a new {@code ForContext} for a PostScript loop from an array.
     * 
     * @param procedure
     *          the procedure to use.
     */
    private ForContext(final PSArrayObject procedure, final long control, final long increment, final long limit) {
      super(procedure);
      this.control = control;
      this.increment = increment;
      this.limit = limit;
      isReal = false;
    }

    private ForContext(final PSArrayObject procedure, final double control, final double increment, final double limit) {
      super(procedure);
      this.control = control;
      this.increment = increment;
      this.limit = limit;
      isReal = true;
    }

    @Override
    protected boolean continueLoop(final IPostscriptInterpreter interpreter) {
      if (!super.continueLoop(interpreter))
        return false;
      // The sign of the increment picks the direction. A negative increment runs while control >=
      // limit; otherwise it runs while control <= limit. For example, 0 1 3 pushes 0, 1, 2, 3. A
      // zero increment counts as upward and only stops once the context leaves the top of the exec
      // stack.
      if (!(increment < 0 ? control >= limit : control <= limit))
        return false;

      // Values are held as doubles in both variants. The integer variant casts back to long before
      // pushing.
      if (isReal)
        interpreter.operandStackPush(new PSRealObject(control));
      else
        interpreter.operandStackPush(new PSIntegerObject((long) control));

      // Advanced after the push, so the next check sees the new value and the procedure sees the
      // current one.
      control += increment;

      return true;
    }

    @Override
    public PSNameObject getName() {
      return PSUtils.getNameFromString("ForContext");
    }
  }

  /**
   * Forall Array Context
   * 
   */
  private static final class ForallArrayContext extends LoopContext {

    /** the array to iterate */
    PSArrayObject array;

    /** Array iterator */
    Iterator<PSObject> iter;

    /**
     * Creates a new {@code ForallArrayContext} for a PostScript loop from an array.
     * 
     * @param procedure
     *          the procedure to use.
     */
    public ForallArrayContext(final PSArrayObject procedure, final PSArrayObject array) {
      super(procedure);
      this.array = array;
      // The iterator is created once, so each loop walks the array from its first element exactly
      // once.
      this.iter = this.array.iterator();
    }

    @Override
    protected boolean continueLoop(final IPostscriptInterpreter interpreter) {
      if (!super.continueLoop(interpreter) || !iter.hasNext())
        return false;

      interpreter.operandStackPush(iter.next());
      return true;
    }

    @Override
    public PSNameObject getName() {
      return PSUtils.getNameFromString("ForallArrayContext");
    }
  }

  /**
   * Forall String Context
   * 
   */
  private static final class ForallStringContext extends LoopContext {

    /** the string to iterate */
    PSStringObject string;

    /** current position in the string */
    int pos;

    /**
     * Creates a new {@code ForallStringContext} for a PostScript loop from an array.
     * 
     * @param procedure
     *          the procedure to use.
     */
    public ForallStringContext(final PSArrayObject procedure, final PSStringObject string) {
      super(procedure);
      this.string = string;
      this.pos = 0;
    }

    @Override
    protected boolean continueLoop(final IPostscriptInterpreter interpreter) {
      if (!super.continueLoop(interpreter) || pos >= string.length())
        return false;

      // Each character is pushed as its integer code, and pos moves to the next position.
      interpreter.operandStackPush(new PSIntegerObject(string.getValueAt(pos++)));
      return true;
    }

    @Override
    public PSNameObject getName() {
      return PSUtils.getNameFromString("ForallStringContext");
    }
  }

  /**
   * Forall Dictionary Context
   * 
   */
  private static final class ForallDictContext extends LoopContext {

    /** the dict to iterate */
    PSDictionaryObject dict;

    /** Iterator */
    Iterator<Map.Entry<PSObject, PSObject>> iter;

    /**
     * Creates a new {@code ForallDictContext} for a PostScript loop from an array.
     * 
     * @param procedure
     *          the procedure to use.
     */
    public ForallDictContext(final PSArrayObject procedure, final PSDictionaryObject dict) {
      super(procedure);
      this.dict = dict;
      iter = this.dict.iterator();
    }

    @Override
    protected boolean continueLoop(final IPostscriptInterpreter interpreter) {
      if (!super.continueLoop(interpreter) || !iter.hasNext())
        return false;

      Map.Entry<PSObject, PSObject> ent = iter.next();
      // The key goes first, so the procedure finds the value on top and the key beneath it.
      interpreter.operandStackPush(ent.getKey());
      interpreter.operandStackPush(ent.getValue());
      return true;
    }

    @Override
    public PSNameObject getName() {
      return PSUtils.getNameFromString("ForallDictContext");
    }
  }

  /**
   * Creates a new {@code LoopContext} for a PostScript loop from an array.
   * 
   * @param procedure
   *          the procedure to use.
   */
  private LoopContext(final PSArrayObject procedure) {
    // Private, so instances come only from the static factories and the nested subclasses.
    this.procedure = procedure;
  }

  /**
   * Returns an identifying name.
   * 
   * @return "LoopStep"
   */
  @Override
  public PSNameObject getName() {
    return PSUtils.getNameFromString("LoopStep");
  }

  /**
   * Executes the loop.
   * 
   * @param interpreter
   *          the PostScript interpreter to use.
   */
  @Override
  public void execute(final IPostscriptInterpreter interpreter) throws PostscriptException {
    // The whole loop runs inside this one call. continueLoop both decides whether to go on and
    // pushes the next loop value before the procedure runs.
    while (continueLoop(interpreter)) {
      interpreter.execute(procedure);
    }
  }

  /**
   * Returns true if the loop should be executed once more, false if it should be quit. Checks if this context is on top of the exec stack.
   *
   * @return whether the loop continues.
   */
  protected boolean continueLoop(final IPostscriptInterpreter interpreter) {
    // An identity comparison. The loop goes on only while this very context is the top of the exec
    // stack. Anything that removes it, or leaves another object above it, ends the loop at the
    // next check.
    return interpreter.execStackPeek() == this;
  }
}
