/*
 * Implements PostScript operators that accept several operand types: copy, get, put, getinterval,
 * putinterval, forall and readonly. execute pops the operands and switches on the type of the
 * container operand, reaching arrays, strings and dictionaries through PSUtils. The helpers for
 * the forms of copy each pop their second operand themselves and push the result. forall, like the
 * loop operators, hands a LoopContext to the interpreter instead of iterating here.
 */
package com.belsatro.jadice.format.ps.internal.operators;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSArrayObject;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSIntegerObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;
import com.belsatro.jadice.format.ps.internal.objects.PSStringObject;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class MultipleTypeOperators extends PSOperator {
	private static final Logger LOG = LoggerFactory
			.getLogger(MultipleTypeOperators.class);

	public enum Type {
		COPY,
		GET,
		PUT,
		GETINTERVAL,
		PUTINTERVAL,
		FORALL,
		READONLY
	}

	private Type type;

	public MultipleTypeOperators(Type type) {
		this.type=type;
	}

	@Override
	public void execute(IPostscriptInterpreter interpreter)
			throws PostscriptException {
		int value=0;
		int index;
		int length;

		PSObject op1=null;
		PSObject op2=null;
		PSObject op3=null;

		switch (type) {
		case COPY:
			op1=interpreter.operandStackPop();

			// The top operand selects the form of copy: a container is the destination, and an
			// integer is a count of stack entries to duplicate.
			switch (op1.getType()) {
			case PSObject.TYPE_DICTIONARY:
				copyDictionary(interpreter,op1);
				break;
			case PSObject.TYPE_ARRAY:
				copyArray(interpreter,op1);
				break;
			case PSObject.TYPE_STRING:
				copyString(interpreter,op1);
				break;
			case PSObject.TYPE_INTEGER: // count of stack objects
				copyObjects(interpreter,op1);
				break;
			default:
				throw new PostscriptException(PostscriptException.Type.TYPECHECK);
			}

			break;

		case GET:

			op1=interpreter.operandStackPop();
			op2=interpreter.operandStackPop();

			// op1 is the key or index on top; op2 is the container beneath it.
			switch (op2.getType()) {
			case PSObject.TYPE_STRING:
				index=PSUtils.getNumber(op1).getInteger();
				value=PSUtils.getString(op2).getValueAt(index);
				interpreter.operandStackPush(new PSIntegerObject(value));
				break;
			case PSObject.TYPE_ARRAY:
				index=PSUtils.getNumber(op1).getInteger();
				interpreter.operandStackPush(PSUtils.getArray(op2).getObject(index));
				break;
			case PSObject.TYPE_DICTIONARY:
				PSDictionaryObject dict=PSUtils.getDictionary(op2);
				PSObject result=dict.getValue(op1);
				// A missing dictionary key does not raise an error; the name of the UNDEFINED
				// error type is pushed as a string and logged instead.
				if(result==null) {
					result=PSUtils.getPSStringFromString(""+PostscriptException.Type.UNDEFINED);
					LOG.error("Missing "+op1+" in "+dict);
				}
				interpreter.operandStackPush(result);
				break;
			default:
				
				throw new PostscriptException(PostscriptException.Type.TYPECHECK);
			}

			break;

		case PUT:

			op1=interpreter.operandStackPop();
			op2=interpreter.operandStackPop();
			op3=interpreter.operandStackPop();

			// Stack order is container, key, value, so the value is popped first and the container
			// last.
			switch (op3.getType()) {
			case PSObject.TYPE_ARRAY:

				index=PSUtils.getNumber(op2).getInteger();
				PSUtils.getArray(op3).setObject(index,op1);

				break;
			case PSObject.TYPE_STRING:

				value=PSUtils.getNumber(op1).getInteger();
				index=PSUtils.getNumber(op2).getInteger();

				// Only string stores are range-checked here; array and dictionary stores rely on
				// setObject and addEntry.
				if (index >= 0 && index < PSUtils.getString(op3).length())
					PSUtils.getString(op3).setValueAt(index,value);
				else
					throw new PostscriptException(PostscriptException.Type.RANGECHECK);
				break;

			case PSObject.TYPE_DICTIONARY:

				PSUtils.getDictionary(op3).addEntry(op2,op1);

				break;

			default:
				throw new PostscriptException(PostscriptException.Type.TYPECHECK);
			}

			break;

		case GETINTERVAL:

			op1=interpreter.operandStackPop(); // count
			op2=interpreter.operandStackPop(); // index
			op3=interpreter.operandStackPop(); // object

			switch (op3.getType()) {
			case PSObject.TYPE_ARRAY:

				length=PSUtils.getInteger(op1).getInteger();
				index=PSUtils.getInteger(op2).getInteger();
				PSArrayObject arrayObj=PSUtils.getArray(op3);
				// The interval must lie inside the source: for an array of length 5, index 3 with
				// count 2 passes (5 <= 5), and count 3 fails.
				if (index >= 0 && (index+length) <= arrayObj.length())
					interpreter.operandStackPush(new PSArrayObject(arrayObj,index,
							length));
				else
					throw new PostscriptException(PostscriptException.Type.RANGECHECK);
				break;
			case PSObject.TYPE_STRING:

				length=PSUtils.getInteger(op1).getInteger();
				index=PSUtils.getInteger(op2).getInteger();

				if (index >= 0 && (index+length) <= PSUtils.getString(op3).length()) {
					PSStringObject strObj=PSUtils.getString(op3);
					interpreter.operandStackPush(new PSStringObject(strObj,index,length));
				} else
					throw new PostscriptException(PostscriptException.Type.RANGECHECK);
				break;
			default:

				throw new PostscriptException(PostscriptException.Type.TYPECHECK);

			}

			break;

		case PUTINTERVAL:

			op1=interpreter.operandStackPop(); // any
			op2=interpreter.operandStackPop(); // int
			op3=interpreter.operandStackPop(); // any

			// op3, the deepest operand, is the destination that is written into; op1, on top,
			// supplies the elements, despite the names target and srcArray below.
			switch (op3.getType()) {
			case PSObject.TYPE_ARRAY:

				PSArrayObject target=PSUtils.getArray(op1);
				length=target.length();
				index=PSUtils.getInteger(op2).getInteger();
				PSArrayObject srcArray=PSUtils.getArray(op3);

				if (srcArray.isPackedArray())
					throw new PostscriptException(PostscriptException.Type.INVALIDACCESS,"packed arrays are read only");

				// Each element of op1 is written to op3 starting at index; a source of length 2 at
				// index 3 fills positions 3 and 4.
				if (index >= 0 && (index+length) <= srcArray.length()) {
					for (int i=0; i<length; i++) {
						srcArray.setObject(index+i,target.getObject(i));
					}
				} else {
					throw new PostscriptException(PostscriptException.Type.RANGECHECK);
				}

				break;
			case PSObject.TYPE_STRING:
				PSStringObject sub=PSUtils.getString(op1);
				length=sub.length();
				index=PSUtils.getInteger(op2).getInteger();
				PSStringObject strObj=PSUtils.getString(op3);

				// The string form copies all bytes of op1 into op3 at index, under the same bounds
				// check.
				if (index >= 0 && (index+length) <= strObj.length())
					strObj.setValuesAt(index,PSUtils.getString(op1).getBytes());
				else {
					throw new PostscriptException(PostscriptException.Type.RANGECHECK);
				}

				break;

			default:
				throw new PostscriptException(PostscriptException.Type.TYPECHECK);

			}

			break;

		case FORALL:

			// The procedure is popped before the collection it will be applied to.
			PSArrayObject proc=PSUtils.getArray(interpreter.operandStackPop());

			if (proc.isLiteral())
				throw new PostscriptException(PostscriptException.Type.TYPECHECK);

			op1=interpreter.operandStackPop();

			switch (op1.getType()) {
			case PSObject.TYPE_DICTIONARY:

				interpreter.execute(LoopContext.getLoopContext(proc,PSUtils.getDictionary(op1)));

				break;
			case PSObject.TYPE_ARRAY:

				interpreter.execute(LoopContext.getLoopContext(proc,PSUtils.getArray(op1)));

				break;
			case PSObject.TYPE_STRING:

				interpreter.execute(LoopContext.getLoopContext(proc,PSUtils.getString(op1)));

				break;
			default:
				throw new PostscriptException(PostscriptException.Type.TYPECHECK);
			}

			break;

		case READONLY:

			op1=interpreter.operandStackPop();

			switch (op1.getType()) {
			case PSObject.TYPE_ARRAY:
			case PSObject.TYPE_DICTIONARY:
			case PSObject.TYPE_STRING:

				// The same object is marked read-only and pushed back onto the stack.
				op1.makeReadonly();

				interpreter.operandStackPush(op1);
				break;
			default:
				throw new PostscriptException(PostscriptException.Type.TYPECHECK);

			}

			break;

		default:
			throw new PostscriptException(PostscriptException.Type.UNREGISTERED,
					"operand \""+type.name()+"\" not available");
		}

	}

	/**
	 * op1 is the destination dictionary. Each entry of the dictionary beneath it is added to the
	 * destination, which is then pushed back.
	 */
	private void copyDictionary(IPostscriptInterpreter interpreter, PSObject op1) {
		PSDictionaryObject targetDict=PSUtils.getDictionary(op1);
		PSDictionaryObject sourceDict=PSUtils.getDictionary(interpreter.operandStackPop());

		Iterator iterator=sourceDict.iterator();

		while (iterator.hasNext()) {
			Map.Entry entry=(Map.Entry)iterator.next();
			targetDict.addEntry((PSObject)entry.getKey(),(PSObject)entry.getValue());
		}
		interpreter.operandStackPush(targetDict);
	}

	/**
	 * Copies the elements of the array beneath op1 into the start of op1 and pushes a
	 * length-limited array over the destination. A destination of 10 and a source of 3 fill
	 * indices 0 to 2 and push a 3-element array.
	 */
	private void copyArray(IPostscriptInterpreter interpreter, PSObject op1) {
		PSArrayObject targetArr=PSUtils.getArray(op1);
		PSArrayObject srcArr=PSUtils.getArray(interpreter.operandStackPop());
		int length=srcArr.length();

		if (length > targetArr.length())
			throw new PostscriptException(PostscriptException.Type.RANGECHECK);

		for (int i=0; i<length; i++) {
			targetArr.setObject(i,srcArr.getObject(i));
		}

		interpreter.operandStackPush(new PSArrayObject(targetArr,0,length));
	}

	/**
	 * Duplicates the top n entries without popping them. With a b c on the stack and n = 2, b and
	 * then c are read, cloned and pushed, leaving a b c b c; n = 0 pushes nothing.
	 */
	private void copyObjects(IPostscriptInterpreter interpreter, PSObject op1) {
		int length=PSUtils.getInteger(op1).getInteger();
		if (length < 0) throw new PostscriptException(PostscriptException.Type.RANGECHECK);

		Vector<PSObject> v=new Vector<PSObject>(Math.max(1,length));

		for (int i=length; i>0; i--)
			v.add(interpreter.operandStackGet(interpreter.operandStackSize()-i).clone());

		for (int i=0; i<v.size(); i++)
			interpreter.operandStackPush(v.get(i));
	}

	/**
	 * Writes the source bytes at the start of the destination string, then pushes a string of the
	 * source's length built on the destination; a longer source is a rangecheck.
	 */
	private void copyString(IPostscriptInterpreter interpreter, PSObject op1) {
		PSStringObject strObj=PSUtils.getString(op1);
		PSStringObject srcStr=PSUtils.getString(interpreter.operandStackPop());

		if (srcStr.length() > strObj.length())
			throw new PostscriptException(PostscriptException.Type.RANGECHECK);

		strObj.setValuesAt(0,srcStr.getBytes());

		interpreter.operandStackPush(new PSStringObject(strObj,0,srcStr.length()));
	}

	@Override
	public PSNameObject getName() {
		return PSUtils.getNameFromString(type.name().toLowerCase());
	}

	/**
	 * Every Type constant gets its own instance, keyed by its lowercase name.
	 */
	public static final void install(PSDictionaryObject systemDict) {
		Type[] types=Type.values();

		for (int i=0; i<types.length; i++) {
			MultipleTypeOperators operation=new MultipleTypeOperators(types[i]);
			systemDict.addEntry(operation.getName(),operation);
		}
	}
}
