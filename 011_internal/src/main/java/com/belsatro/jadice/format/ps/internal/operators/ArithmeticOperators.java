/*
 * Implements the numeric operators of a PostScript interpreter, one instance per operation type.
 * The constructor fixes how many operands an operation takes; execute pops them from the operand
 * stack through PSUtils.getNumber, computes the result and pushes a single number back; install
 * registers one instance of each type in a dictionary under its lowercase enum name. Integer-only
 * inputs to add, sub and mul stay integers while the result fits the int range and become reals
 * otherwise. Domain errors raise PostscriptException with undefinedresult or rangecheck, and in
 * that case no result is pushed.
 */
package com.belsatro.jadice.format.ps.internal.operators;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSIntegerObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNumberObject;
import com.belsatro.jadice.format.ps.internal.objects.PSRealObject;

/**
 * Class to handle generic operand stuff.
 */
public final class ArithmeticOperators extends PSOperator {
    /**
     * Selects the branch taken in execute and, lowercased, the operator name.
     */
    private final OperationType type;

    public static enum OperationType {
        ADD,
        DIV,
        IDIV, MOD, MUL, SUB, ABS,
        NEG,
        CEILING, FLOOR, ROUND, TRUNCATE, SQRT,
        ATAN, COS, SIN, EXP, LN, LOG
    }

    /**
     * Operand count read by execute: 2 for add, div, idiv, mod, mul, sub, atan and exp, and 1 for
     * every other type; the constructor sets it once.
     */
    private int numOperandsNeeded = 1;

    // ln(10)
    private final double lnBaseExp10 = Math.log(10);

    @Override
    public PSNameObject getName() {
        // The name is the enum constant lowercased, e.g. IDIV is registered as idiv.
        return PSUtils.getNameFromString(type.name().toLowerCase());
    }

    public ArithmeticOperators(OperationType type) {
        this.type = type;
        switch (type) {
            case ADD:
            case DIV:
            case IDIV:
            case MOD:
            case MUL:
            case SUB:
            case ATAN:
            case EXP:
                numOperandsNeeded = 2;
                break;
            default:
                numOperandsNeeded = 1;
        }
    }

    @Override
    public void execute(IPostscriptInterpreter state) throws PostscriptException {
        // The top operand is popped first. For two-operand types it is the right-hand operand, so
        // it moves to operand2 and the item below becomes operand1, e.g. 7 2 sub pops 2, then 7,
        // and computes 7 - 2.
        PSNumberObject operand1 = PSUtils.getNumber(state.operandStackPop());
        PSNumberObject operand2 = null;
        PSNumberObject result = null;
        double value = 0;

        if (numOperandsNeeded > 1) {
            operand2 = operand1;
            operand1 = PSUtils.getNumber(state.operandStackPop());
        }

        switch (type) {
            case ADD:
                if (operand1 instanceof PSIntegerObject && operand2 instanceof PSIntegerObject) {
                    // The sum is taken in long so that a result beyond the int range can be
                    // detected; the range check then picks the type, e.g. 2147483647 1 add gives
                    // the real 2147483648.0.
                    long sum = operand1.getLong() + operand2.getLong();

                    if (sum <= Integer.MAX_VALUE && sum >= Integer.MIN_VALUE) {
                        result = new PSIntegerObject(sum);
                    } else {
                        result = new PSRealObject(sum);
                    }
                } else {
                    result = new PSRealObject(operand1.getDouble() + operand2.getDouble());
                }
                break;

            case DIV:
                // Division by zero is rejected as undefinedresult for both integers and reals;
                // otherwise div always yields a real, e.g. 4 2 div gives 2.0.
                if (operand2.getDouble() == 0) {
                    throw new PostscriptException(PostscriptException.Type.UNDEFINEDRESULT);
                }

                result = new PSRealObject(operand1.getDouble() / operand2.getDouble());
                break;

            case IDIV:
                // Works on the long values, and Java division truncates toward zero, e.g. -7 2
                // idiv gives -3.
                if (operand2.getLong() == 0) {
                    throw new PostscriptException(PostscriptException.Type.UNDEFINEDRESULT);
                }

                long quo = operand1.getLong() / operand2.getLong();
                result = new PSIntegerObject(quo);
                break;

            case MOD:
                if (operand2.getLong() == 0) {
                    throw new PostscriptException(PostscriptException.Type.UNDEFINEDRESULT);
                }

                // Java % keeps the sign of the dividend, e.g. -7 3 mod gives -1 and 7 -3 mod gives
                // 1.
                long mod = operand1.getLong() % operand2.getLong();
                result = new PSIntegerObject(mod);
                break;

            case MUL:
                if (operand1 instanceof PSIntegerObject && operand2 instanceof PSIntegerObject) {
                    // When the product leaves the int range it is recomputed from the double
                    // values, e.g. 65536 65536 mul becomes the real 4294967296.0.
                    long prod = operand1.getLong() * operand2.getLong();

                    if (prod <= Integer.MAX_VALUE && prod >= Integer.MIN_VALUE) {
                        result = new PSIntegerObject(prod);
                    } else {
                        result = new PSRealObject(operand1.getDouble() * operand2.getDouble());
                    }
                } else {
                    result = new PSRealObject(operand1.getDouble() * operand2.getDouble());
                }
                break;

            case SUB:
                if (operand1 instanceof PSIntegerObject && operand2 instanceof PSIntegerObject) {

                    // Follows the same int-or-real rule as add, e.g. -2147483648 1 sub gives a
                    // real.
                    long dif = operand1.getLong() - operand2.getLong();

                    if (dif <= Integer.MAX_VALUE && dif >= Integer.MIN_VALUE) {
                        result = new PSIntegerObject(dif);
                    } else {
                        result = new PSRealObject(dif);
                    }
                } else {
                    result = new PSRealObject(operand1.getDouble() - operand2.getDouble());
                }
                break;

            case ATAN:
                // operand1 is the numerator and operand2 the denominator of atan2; when both are
                // zero no angle exists.
                if (operand2.getDouble() == 0 && operand1.getDouble() == 0) {
                    throw new PostscriptException(PostscriptException.Type.UNDEFINEDRESULT);
                }

                // angle in degrees, normalized to [0, 360)
                value = Math.toDegrees(Math.atan2(operand1.getDouble(), operand2.getDouble()));
                // atan2 returns between -180 and 180 degrees, so negative angles are shifted up,
                // e.g. -1 1 atan gives -45, which is stored as 315.
                if (value < 0) {
                    value = 360 + value;
                }
                result = new PSRealObject(value);
                break;

            case EXP:
                // operand1 is raised to the power operand2. pow gives NaN for a negative base with
                // a non-integer exponent, e.g. -8 0.5 exp, and that is reported as
                // undefinedresult; infinite results are pushed as they are.
                value = Math.pow(operand1.getDouble(), operand2.getDouble());
                if (Double.isNaN(value)) {
                    throw new PostscriptException(PostscriptException.Type.UNDEFINEDRESULT);
                }
                result = new PSRealObject(value);
                break;

            case ABS:
                if (operand1 instanceof PSIntegerObject) {
                    // abs and neg keep integers as integers and reals as reals.
                    result = new PSIntegerObject(Math.abs(operand1.getLong()));
                } else {
                    result = new PSRealObject(Math.abs(operand1.getDouble()));
                }
                break;

            case NEG:
                if (operand1 instanceof PSIntegerObject) {
                    result = new PSIntegerObject(-operand1.getLong());
                } else {
                    result = new PSRealObject(-operand1.getDouble());
                }
                break;

            case CEILING:
                if (operand1 instanceof PSIntegerObject) {
                    // ceiling, floor, round and truncate pass integers through unchanged and turn
                    // a real into a whole-valued real by way of a long, e.g. 2.3 ceiling gives 3.0
                    // and -2.3 floor gives -3.0.
                    result = new PSIntegerObject((long) Math.ceil(operand1.getLong()));
                } else {
                    result = new PSRealObject((long) Math.ceil(operand1.getDouble()));
                }
                break;

            case FLOOR:
                if (operand1 instanceof PSIntegerObject) {
                    result = new PSIntegerObject(operand1.getLong());
                } else {
                    result = new PSRealObject((long) Math.floor(operand1.getDouble()));
                }
                break;

            case ROUND:
                if (operand1 instanceof PSIntegerObject) {
                    result = new PSIntegerObject(operand1.getLong());
                } else {
                    // Math.round rounds halves toward positive infinity, e.g. 2.5 gives 3.0 and
                    // -2.5 gives -2.0.
                    result = new PSRealObject(Math.round(operand1.getDouble()));
                }
                break;
            case TRUNCATE:
                if (operand1 instanceof PSIntegerObject) {
                    result = new PSIntegerObject(operand1.getLong());
                } else {
                    value = operand1.getDouble();
                    // value % 1 is the fractional part and carries the sign of value, so
                    // subtracting it cuts toward zero, e.g. -3.7 becomes -3.0.
                    value = value - (value % 1);
                    result = new PSRealObject(Math.round(value));
                }
                break;

            case SQRT:
                value = operand1.getDouble();
                // A negative input raises rangecheck; otherwise sqrt always yields a real.
                if (value < 0) {
                    throw new PostscriptException(PostscriptException.Type.RANGECHECK);
                }
                result = new PSRealObject(Math.sqrt(value));
                break;

            case COS:
                // cos and sin take degrees and convert them to radians first, e.g. 90 sin gives
                // 1.0.
                result = new PSRealObject(Math.cos(Math.toRadians(operand1.getDouble())));
                break;

            case SIN:
                result = new PSRealObject(Math.sin(Math.toRadians(operand1.getDouble())));
                break;

            case LN:
                value = Math.log(operand1.getDouble());
                // Math.log gives negative infinity for 0 and NaN for negative input, and both
                // become rangecheck.
                if (Double.isInfinite(value) || Double.isNaN(value)) {
                    throw new PostscriptException(PostscriptException.Type.RANGECHECK);
                }
                result = new PSRealObject(value);
                break;

            case LOG:
                // Change of base, e.g. 100 log is ln(100) / ln(10) = 2.0; 0 and negative inputs
                // fail the same check as ln.
                value = Math.log(operand1.getDouble()) / lnBaseExp10;
                if (Double.isInfinite(value) || Double.isNaN(value)) {
                    throw new PostscriptException(PostscriptException.Type.RANGECHECK);
                }
                result = new PSRealObject(value);
                break;

            default:
                // Every enum constant has a case above, so this is reached only if a constant is
                // added without one.
                throw new PostscriptException(PostscriptException.Type.UNREGISTERED, "operand \""
                        + type.name() + "\" not available");
        }
        // Exactly one result is pushed for each operation that did not throw.
        state.operandStackPush(result);
    }

    /**
     * Installs all available arithmetic operations in the given dictionary.
     */
    public final static void install(PSDictionaryObject dict) {
        // Registers every constant, each under its getName key.
        for (OperationType type : ArithmeticOperators.OperationType.values()) {
            ArithmeticOperators op = new ArithmeticOperators(type);
            dict.addEntry(op.getName(), op);
        }
    }
}
