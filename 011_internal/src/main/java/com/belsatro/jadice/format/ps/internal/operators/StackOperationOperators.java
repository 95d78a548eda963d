/*
 * Implements the PostScript operand-stack operators, one instance per enum constant, each running
 * its own switch branch against the interpreter's operand stack. install registers every constant
 * under the lower-cased name from getName. operandStackGet positions count from the bottom, so
 * size minus one is the top.
 */
package com.belsatro.jadice.format.ps.internal.operators;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSIntegerObject;
import com.belsatro.jadice.format.ps.internal.objects.PSMark;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;

final public class StackOperationOperators extends PSOperator {

	public static enum OperationType {
		POP, EXCH, DUP, INDEX, ROLL, CLEAR, COUNT, CLEARTOMARK, COUNTTOMARK
	}

	private OperationType type = null;

	public StackOperationOperators (OperationType type) {
		this.type = type;
	}

	public PSNameObject getName () {
		return PSUtils.getNameFromString (this.type.toString ().toLowerCase ());
	}

	public void execute (IPostscriptInterpreter interpreter) throws PostscriptException {
		switch (this.type) {
			case POP:
				interpreter.operandStackPop ();
				break;

			case DUP: {
				// The original goes back first and a clone goes on top, giving two separate
				// entries.
				final PSObject inOb = interpreter.operandStackPop ();
				interpreter.operandStackPush (inOb);
				interpreter.operandStackPush (inOb.clone ());
			}
				break;

			case EXCH: {
				final PSObject firstOb = interpreter.operandStackPop ();
				final PSObject secondOb = interpreter.operandStackPop ();
				interpreter.operandStackPush (firstOb);
				interpreter.operandStackPush (secondOb);
			}
				break;

			case ROLL: {
				// Shift is on top and count is below it. Both are popped before the range check,
				// so the check sees the remaining size.
				final int shift = PSUtils.getNumber (interpreter.operandStackPop ()).getInteger ();
				final int pos = PSUtils.getNumber (interpreter.operandStackPop ()).getInteger ();

				if (pos < 0 || pos > interpreter.operandStackSize ()) {
					throw new PostscriptException (PostscriptException.Type.STACKUNDERFLOW);
				}

				final int shiftBack = shift * (-1);

				final PSObject[] obj = new PSObject[pos];

				// Elements popped from the top (i = n-1 downward) land in slot (i + shift) mod n,
				// wrapped into range when the remainder is negative. Example a b c 3 1 roll: c
				// goes to slot 0, b to 2 and a to 1, pushed back as c a b; shift -1 gives b c a.
				for (int i = obj.length - 1; i >= 0; --i) {
					int newPos = (i - shiftBack) % pos;
					if (newPos < 0) {
						newPos = obj.length + newPos;
					}
					obj[newPos] = interpreter.operandStackPop ();
				}

				for (int i = 0; i < obj.length; ++i) {
					interpreter.operandStackPush (obj[i]);
				}
			}
				break;

			case INDEX: {
				final PSIntegerObject topNum = PSUtils.getInteger (interpreter.operandStackPop ());

				// Position counts from the bottom: for a b c 0 index, after the 0 is popped, size
				// 3 minus 1 gives c.
				final int topIndex = interpreter.operandStackSize () - (topNum.getInteger () + 1);
				PSObject elem = interpreter.operandStackGet (topIndex);

				interpreter.operandStackPush (elem.clone ());
			}
				break;

			case COUNT: {
				final int count = interpreter.operandStackSize ();
				final PSIntegerObject num = new PSIntegerObject (count);
				interpreter.operandStackPush (num);
			}
				break;

			case CLEAR:
				interpreter.operandStackClear ();
				break;

			case CLEARTOMARK: {
				try {
					PSObject obj = null;
					// Pops until the mark itself is removed, skipping nulls. An underflow on the
					// way means no mark existed and becomes UNMATCHEDMARK.
					while ((obj = interpreter.operandStackPop ()) == null || !obj.equals (PSMark.getInstance ())) {
						;
					}
				}
				catch (PostscriptException e) {
					if (e.getType () == PostscriptException.Type.STACKUNDERFLOW) {
						throw new PostscriptException (PostscriptException.Type.UNMATCHEDMARK);
					}

					throw e;
				}
			}
				break;

			case COUNTTOMARK: {
				PSObject obj = null;
				int count = 0;
				int index = interpreter.operandStackSize () - 1;
				final PSMark mark = PSMark.getInstance ();

				// Scans downward without popping, counting entries above the mark. Falling below
				// index 0 means the stack holds no mark.
				while (index >= 0 && ((obj = interpreter.operandStackGet (index)) == null || !obj.equals (mark))) {
					++count;
					--index;
				}

				if (index < 0) {
					throw new PostscriptException (PostscriptException.Type.UNMATCHEDMARK);
				}

				interpreter.operandStackPush (new PSIntegerObject (count));

			}
				break;
		}
	}

	public static final void install (final PSDictionaryObject systemdict) {
		final OperationType[] types = OperationType.values ();
		for (int i = 0; i < types.length; ++i) {
			final StackOperationOperators op = new StackOperationOperators (types[i]);
			systemdict.addEntry (op.getName (), op);
		}
	}
}
