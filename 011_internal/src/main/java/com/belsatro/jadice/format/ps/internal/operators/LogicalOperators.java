/*
 * Implements PostScript comparison, boolean and bitwise operators in one class, with the Type
 * value selecting the operator. execute first handles the operators that take no operand (true,
 * false), then the one-operand not, and only then pops a second operand for the binary ones. The
 * top of the stack is therefore always the second operand, conj2, and the object below it the
 * first, conj1. Integer operands are combined bitwise on their long values and boolean operands
 * logically, while mixing kinds raises TYPECHECK. install registers one instance for each of the
 * 13 Type values under its lowercase name.
 */
package com.belsatro.jadice.format.ps.internal.operators;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSBooleanObject;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSIntegerObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNumberObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;

/**
 * Comparison, logical and bitwise operators
 */
public class LogicalOperators extends PSOperator {

  /**
   * Constant names double as operator names after lowercasing, so they must match the PostScript
   * spelling.
   */
  public enum Type {
    EQ, NE, GE, GT, LE, LT, AND, NOT, OR, XOR, TRUE, FALSE, BITSHIFT
  }

  private final Type type;

  /**
   * Creates a new operator of the given type.
   * 
   * @param type
   *          the operator type.
   */
  public LogicalOperators(final Type type) {
    this.type = type;
  }

  /**
   * Executes the operator.
   * 
   * @param interpreter
   *          the PostScript interpreter to use.
   */
  @Override
  public void execute(final IPostscriptInterpreter interpreter) throws PostscriptException {
    // true and false pop nothing and push the shared boolean constants.
    if (type == Type.TRUE) {
      interpreter.operandStackPush(PSBooleanObject.TRUE);
      return;
    }

    if (type == Type.FALSE) {
      interpreter.operandStackPush(PSBooleanObject.FALSE);
      return;
    }

    final PSObject conj2 = interpreter.operandStackPop();
    if (type == Type.NOT) {
      // Only PSIntegerObject instances are complemented bitwise on their long value, so 5 becomes
      // -6; a boolean is flipped, and anything else raises TYPECHECK.
      if (conj2 instanceof PSIntegerObject)
        interpreter.operandStackPush(new PSIntegerObject(~((PSIntegerObject) conj2).getLong()));
      else if (conj2.isBoolean())
        interpreter.operandStackPush(((PSBooleanObject) conj2).getValue() ? PSBooleanObject.FALSE : PSBooleanObject.TRUE);
      else
        throw new PostscriptException(PostscriptException.Type.TYPECHECK, "Incompatible conjunction types.");

      return;
    }

    // Popped after conj2, so conj1 is the operand that was pushed first.
    final PSObject conj1 = interpreter.operandStackPop();

    switch (type) {
    case EQ:
      // Two numbers go through PSNumberObject.compareTo, and any other pair goes through equals,
      // so eq and ne never raise a type error, even for a number against a string.
      if (conj2.isNumber() && conj1.isNumber())
        interpreter.operandStackPush(((PSNumberObject) conj1).compareTo(conj2) == 0 ? PSBooleanObject.TRUE : PSBooleanObject.FALSE);
      else
        interpreter.operandStackPush(conj2.equals(conj1) ? PSBooleanObject.TRUE : PSBooleanObject.FALSE);
      break;
    case NE:
      if (conj2.isNumber() && conj1.isNumber())
        interpreter.operandStackPush(((PSNumberObject) conj1).compareTo(conj2) == 0 ? PSBooleanObject.FALSE : PSBooleanObject.TRUE);
      else
        interpreter.operandStackPush(conj2.equals(conj1) ? PSBooleanObject.FALSE : PSBooleanObject.TRUE);
      break;
    case GE:
      // Only number/number or string/string pairs are ordered, and the result compares conj1 to
      // conj2, so 3 2 ge pushes true; any other pair, including a number with a string, raises
      // TYPECHECK.
      if ((conj2.isNumber() && conj1.isNumber()) || (conj2.isString() && conj1.isString()))
        interpreter.operandStackPush(((Comparable) conj1).compareTo(conj2) >= 0 ? PSBooleanObject.TRUE : PSBooleanObject.FALSE);
      else
        throw new PostscriptException(PostscriptException.Type.TYPECHECK, "Incompatible comparision types.");
      break;
    case GT:
      if ((conj2.isNumber() && conj1.isNumber()) || (conj2.isString() && conj1.isString()))
        interpreter.operandStackPush(((Comparable) conj1).compareTo(conj2) > 0 ? PSBooleanObject.TRUE : PSBooleanObject.FALSE);
      else
        throw new PostscriptException(PostscriptException.Type.TYPECHECK, "Incompatible comparision types.");
      break;
    case LE:
      if ((conj2.isNumber() && conj1.isNumber()) || (conj2.isString() && conj1.isString()))
        interpreter.operandStackPush(((Comparable) conj1).compareTo(conj2) <= 0 ? PSBooleanObject.TRUE : PSBooleanObject.FALSE);
      else
        throw new PostscriptException(PostscriptException.Type.TYPECHECK, "Incompatible comparision types.");
      break;
    case LT:
      if ((conj2.isNumber() && conj1.isNumber()) || (conj2.isString() && conj1.isString()))
        interpreter.operandStackPush(((Comparable) conj1).compareTo(conj2) < 0 ? PSBooleanObject.TRUE : PSBooleanObject.FALSE);
      else
        throw new PostscriptException(PostscriptException.Type.TYPECHECK, "Incompatible comparision types.");
      break;
    case AND:
      // Integers combine bitwise, so 12 10 and gives 8; booleans use the non-short-circuit & on
      // values that are already popped.
      if (conj2 instanceof PSIntegerObject && conj1 instanceof PSIntegerObject)
        interpreter.operandStackPush(new PSIntegerObject(((PSIntegerObject) conj2).getLong() & ((PSIntegerObject) conj1).getLong()));
      else if (conj2.isBoolean() && conj1.isBoolean())
        interpreter.operandStackPush(((PSBooleanObject) conj2).getValue() & ((PSBooleanObject) conj1).getValue() ? PSBooleanObject.TRUE
            : PSBooleanObject.FALSE);
      else
        throw new PostscriptException(PostscriptException.Type.TYPECHECK, "Incompatible conjunction types.");
      break;
    case OR:
      // For example, 12 10 or gives 14.
      if (conj2 instanceof PSIntegerObject && conj1 instanceof PSIntegerObject)
        interpreter.operandStackPush(new PSIntegerObject(((PSIntegerObject) conj2).getLong() | ((PSIntegerObject) conj1).getLong()));
      else if (conj2.isBoolean() && conj1.isBoolean())
        interpreter.operandStackPush(((PSBooleanObject) conj2).getValue() | ((PSBooleanObject) conj1).getValue() ? PSBooleanObject.TRUE
            : PSBooleanObject.FALSE);
      else
        throw new PostscriptException(PostscriptException.Type.TYPECHECK, "Incompatible disjunction types.");
      break;
    case XOR:
      // For example, 12 10 xor gives 6.
      if (conj2 instanceof PSIntegerObject && conj1 instanceof PSIntegerObject)
        interpreter.operandStackPush(new PSIntegerObject(((PSIntegerObject) conj2).getLong() ^ ((PSIntegerObject) conj1).getLong()));
      else if (conj2.isBoolean() && conj1.isBoolean())
        interpreter.operandStackPush(((PSBooleanObject) conj2).getValue() ^ ((PSBooleanObject) conj1).getValue() ? PSBooleanObject.TRUE
            : PSBooleanObject.FALSE);
      else
        throw new PostscriptException(PostscriptException.Type.TYPECHECK, "Incompatible disjunction types.");
      break;
    case BITSHIFT:
      if (conj2 instanceof PSIntegerObject && conj1 instanceof PSIntegerObject) {
        // The top operand is the shift distance and the operand below it is the value, as in num
        // shift bitshift.
        final long shift = ((PSNumberObject) conj2).getLong();
        final long num = ((PSNumberObject) conj1).getLong();

        // A non-negative shift moves left, so 1 3 bitshift gives 8; a negative shift moves right
        // with zero fill through >>>, so 16 -2 bitshift gives 4 and a negative value shifted by at
        // least one becomes non-negative.
        interpreter.operandStackPush(new PSIntegerObject(shift >= 0 ? num << (int) shift : num >>> (int) -shift));
      } else
        throw new PostscriptException(PostscriptException.Type.TYPECHECK, "Incompatible shift types.");
      break;
    default:
      break;
    }
  }

  /**
   * Returns the name of this operator as a PSNameObject instance.
   * 
   * @return a PSNameObject equals to the PostScript function name.
   */
  @Override
  public PSNameObject getName() {
    // For example, BITSHIFT yields the name bitshift.
    return PSUtils.getNameFromString(type.name().toLowerCase());
  }

  public static final void install(final PSDictionaryObject dict) {
    for (final Type t : Type.values()) {
      installOperator(dict, t);
    }
  }

  /**
   * Registers a single Type on its own; install calls it once for each value.
   */
  public static final void installOperator(final PSDictionaryObject dict, final Type type) {
    final LogicalOperators op = new LogicalOperators(type);
    dict.addEntry(op.getName(), op);
  }

}
