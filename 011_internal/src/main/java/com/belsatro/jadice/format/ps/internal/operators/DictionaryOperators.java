/*
 * Implements the PostScript dictionary operators, including << and >> and internaldict. Each
 * instance is fixed to one Type and registered by install under getName. execute reads the top of
 * the dictionary stack before popping anything, so def, currentdict and store's fallback all use
 * the dictionary that was current when the operator started. Operands come off the operand stack
 * in reverse order, and failures surface as a PostscriptException of the matching PostScript error
 * type.
 */
package com.belsatro.jadice.format.ps.internal.operators;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSArrayObject;
import com.belsatro.jadice.format.ps.internal.objects.PSBooleanObject;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSMark;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNumberObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;

public class DictionaryOperators extends PSOperator
{

	public enum Type
	{
		DICT, BEGIN, END,
		DEF, LOAD, STORE,
		UNDEF, KNOWN, WHERE,
		START_DICT, END_DICT,
		CURRENTDICT, CLEARDICTSTACK,
		DICTSTACK, INTERNALDICT
	}

	private final Type type;

	public DictionaryOperators(Type type)
	{
		this.type = type;
	}

	@Override
	public void execute(IPostscriptInterpreter i) throws PostscriptException
	{

		// The current dictionary at entry; begin overwrites this local only after pushing the new
		// dictionary.
		PSDictionaryObject dict = i.dictStackPeek();
		int capacity = 0;

		switch (this.type)
		{

			case START_DICT:
				i.operandStackPush(PSMark.getInstance());
				break;

			case END_DICT:
				PSDictionaryObject newDict = new PSDictionaryObject();
				try
				{
					PSObject pso_1;
					PSObject pso_2;
					while (true)
					{
						// Pairs come off value first, then key, until the mark. With an odd count
						// above the mark, rangecheck is raised.
						pso_1 = i.operandStackPop();
						if (pso_1.equals(PSMark.getInstance()))
						{
							break;
						}
						pso_2 = i.operandStackPop();
						if (pso_2.equals(PSMark.getInstance()))
						{
							throw new PostscriptException(PostscriptException.Type.RANGECHECK);
						}
						newDict.addEntry(pso_2, pso_1);
					}
				}
				catch (PostscriptException e)
				{
					// Running off the bottom of the operand stack without finding a mark is
					// reported as unmatchedmark, with the underflow kept as the cause.
					if (e.getType() == PostscriptException.Type.STACKUNDERFLOW)
					{
						throw new PostscriptException(PostscriptException.Type.UNMATCHEDMARK, e);
					} else
					{
						throw e;
					}
				}
				newDict.setCurrentLengthAsMax();
				i.operandStackPush(newDict);
				break;

			case BEGIN:
				dict = PSUtils.getDictionary(i.operandStackPop());
				i.dictStackPush(dict);
				break;

			case DICT:
				PSObject intob = i.operandStackPop(); //size capacity 
				PSNumberObject number = PSUtils.getNumber(intob);
				// A real count is reduced through getInteger. A negative count gives rangecheck,
				// and zero is allowed.
				capacity = number.getInteger();
				if (capacity < 0)
				{
					throw new PostscriptException(PostscriptException.Type.RANGECHECK);
				}
				dict = new PSDictionaryObject(capacity);
				i.operandStackPush(dict);
				break;

			case DEF:
				PSObject pso = i.operandStackPop(); //Value
				// The key sits below the value, so for /k 5 def the 5 is popped first and then /k.
				PSObject key = i.operandStackPop(); //Key
				dict.addEntry(key, pso); // to the dics on top of the dict stack
				break;

			case CURRENTDICT:
				i.operandStackPush(dict);
				break;

			case END:
				i.dictStackPop();
				break;

			case CLEARDICTSTACK:
				// Any PostscriptException from dictStackPop ends the loop, not only an underflow.
				try
				{
					while (true)
					{
						i.dictStackPop();
					}
				}
				catch (PostscriptException e)
				{
					// pop until the dictionary stack underflows
				}
				break;

			case UNDEF:
				key = i.operandStackPop();
				PSDictionaryObject dictU = PSUtils.getDictionary(i.operandStackPop());
				dictU.removeKey(key);
				break;

			case KNOWN:
				pso = i.operandStackPop(); //key
				dictU = PSUtils.getDictionary(i.operandStackPop());
				// key is reused here to hold the looked-up value; null means the key is absent.
				key = dictU.getValue(pso);
				if (key == null)
				{
					i.operandStackPush(PSBooleanObject.FALSE);
				} else
				{
					i.operandStackPush(PSBooleanObject.TRUE);
				}
				break;

			case WHERE:
				pso = i.operandStackPop(); //key
				PSDictionaryObject pos = i.getDictionaryForKey(pso);
				// A found dictionary is pushed below true; otherwise only false is pushed.
				if (pos != null)
				{
					i.operandStackPush(pos);
					i.operandStackPush(PSBooleanObject.TRUE);
				} else
				{
					i.operandStackPush(PSBooleanObject.FALSE);
				}
				break;

			case LOAD:
				PSObject psObject = i.operandStackPop();
				PSObject retObject = i.getObjectForKey(psObject);
				if (retObject != null)
				{
					i.operandStackPush(retObject);
				} else
				{
					throw new PostscriptException(PostscriptException.Type.UNDEFINED);
				}
				break;

			case STORE:
				PSObject value = i.operandStackPop();
				key = i.operandStackPop();

				PSDictionaryObject dobjkey = i.getDictionaryForKey(key);
				// A key that no dictionary on the stack defines is added to the dictionary that
				// was current at entry.
				if (dobjkey == null)
				{
					dobjkey = dict;
				}

				dobjkey.addEntry(key, value);
				break;

			case DICTSTACK:
				PSArrayObject pat = PSUtils.getArray(i.operandStackPop());
				PSArrayObject dictstackArray = i.getArrayFromDictStack();
				int length = dictstackArray.length();
				// The operand array must be at least as long as the dictionary stack. The stack's
				// elements are copied in from index 0, and the pushed array covers only that many
				// elements.
				if (length > pat.length())
				{
					throw new PostscriptException(PostscriptException.Type.RANGECHECK);
				}
				for (int j = 0; j < length; j++)
				{
					PSObject element = dictstackArray.getObject(j);
					pat.setObject(j, element);
				}
				dictstackArray = new PSArrayObject(pat, 0, length);
				i.operandStackPush(dictstackArray);
				break;

			case INTERNALDICT:
				PSNumberObject pno = PSUtils.getNumber(i.operandStackPop());
				// Only this one numeric key is accepted; any other number gives invalidaccess.
				if (pno.getLong() != 1183615869L)
				{
					throw new PostscriptException(PostscriptException.Type.INVALIDACCESS, "operand \"" + this.type.name() + "\" no access to interdict. Dict key is wrong.");
				}
				// The dictionary is looked up under a name spelled as the number's text.
				PSNameObject nameKey = PSUtils.getNameFromString(pno.toString());

				retObject = null;
				PSDictionaryObject dictinternD = i.getDictionaryForKey(nameKey);
				if (dictinternD != null)
				{
					retObject = dictinternD.getValue(nameKey);
					i.operandStackPush(retObject);
				} else
				{
					throw new PostscriptException(PostscriptException.Type.UNDEFINED);
				}
				break;

			default:
				throw new PostscriptException(PostscriptException.Type.UNREGISTERED, "operand \"" + this.type.name() + "\" not available");
		}
	}

	@Override
	public PSNameObject getName()
	{
		//internally << and >> can not be used as enum names
		if (this.type == Type.START_DICT)
		{
			return PSUtils.getNameFromString("<<");
		} else if (this.type == Type.END_DICT)
		{
			return PSUtils.getNameFromString(">>");
		} else
		{
			return PSUtils.getNameFromString(this.type.name().toLowerCase());
		}
	}

	public final static void install(PSDictionaryObject systemDict)
	{

		// Adds one entry per Type constant, keyed by getName, so << and >> are registered under
		// those symbols.
		for (Type type : Type.values())
		{
			DictionaryOperators op = new DictionaryOperators(type);
			systemDict.addEntry(op.getName(), op);
		}

	}
}
