/*
 * Implements the PostScript operators for types, attributes and conversions, plus the = and ==
 * print operators. Each instance is fixed to one Type constant, and install registers one instance
 * per constant. execute pops its operands from the interpreter's operand stack, switches on that
 * constant and pushes the result. Errors are raised as PostscriptException carrying the PostScript
 * error type. String operands of cvi and cvr are lexed through tokenizerGetNum, while cvs and cvrs
 * write into the caller's string and push a string over the written prefix.
 */
package com.belsatro.jadice.format.ps.internal.operators;

import com.belsatro.jadice.format.ps.internal.AbstractPostscriptBasedLexer;
import com.belsatro.jadice.format.ps.internal.DefaultPostscriptLexer;
import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.TokenPSObject;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSBooleanObject;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSIntegerObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNullObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNumberObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;
import com.belsatro.jadice.format.ps.internal.objects.PSRealObject;
import com.belsatro.jadice.format.ps.internal.objects.PSStringObject;

public class ConversionOperators extends PSOperator {

	/**
	 * Each constant is one operator, whose PostScript name is the constant's name in lowercase,
	 * except EQ_OUT and EQEQ_OUT, which getName maps to = and ==.
	 */
	enum Type {
		TYPE, CVLIT, CVX, XCHECK, CVI, CVR, CVRS, CVN, CVS, EQ_OUT, EQEQ_OUT//=,==
	}


	/**
	 * The operator this instance performs, fixed at construction.
	 */
	private Type type;

	public ConversionOperators(Type type)
	{
		this.type = type;
	}

	@Override
	public void execute(IPostscriptInterpreter i) throws PostscriptException
	{
		PSObject pso1 = null;
		PSObject pso = null;
		int anzahl = 0;
		int remain = 0;

		switch (this.type) {


			case TYPE:
				pso1 = i.operandStackPop();
				// The pushed name is built from whatever typeName returns for the popped object.
				i.operandStackPush(new PSNameObject(pso1.typeName().getBytes())); 
				break;

			case CVLIT:
				pso1 = i.operandStackPop();
				// A copy is switched to literal and pushed, so the popped object, which may sit in a
				// dictionary, keeps its attribute. A null becomes the shared literal null, and the
				// shared booleans and marks, whose clone is the object itself, are pushed unchanged.
				pso = pso1.clone();
				if(pso1.isNull()) {
					pso = PSNullObject.getInstance();
				} else if(pso != pso1) {
					pso.makeLiteral();
				}
				i.operandStackPush(pso); 
				break;

			case CVX:
				pso1 = i.operandStackPop();
				pso = pso1.clone();
				if(pso1.isNull()) {
					pso = PSNullObject.getExecutableInstance();
				} else if(pso != pso1) {
					// As in cvlit, only a copy is made executable.
					pso.makeExecutable();
				}
				i.operandStackPush(pso);
				break;

			case XCHECK:
				pso1 = i.operandStackPop();
				PSBooleanObject res = PSBooleanObject.TRUE;
				// Any object that is not literal counts as executable, so the result is true
				// unless isLiteral holds.
				if(pso1.isLiteral()) {
					res = PSBooleanObject.FALSE;
				}
				i.operandStackPush(res);
				break;

			case CVI:
				pso1 = i.operandStackPop();
				int typ = pso1.getType();
				// A string is lexed and its first token must be a number, which then goes through
				// the same integer and real cases as a direct number, so the string "3.5" behaves
				// like 3.5.
				if (typ == PSObject.TYPE_STRING) { 
					PSStringObject pssob = PSUtils.getString(pso1);
					AbstractPostscriptBasedLexer tb = new DefaultPostscriptLexer(pssob.getBytes());
					pso1 = tokenizerGetNum(tb);
					typ = pso1.getType();
				}
				switch (typ) {
					case PSObject.TYPE_INTEGER:
						i.operandStackPush(pso1);
						return;
					case PSObject.TYPE_REAL:
						PSRealObject prealo = PSUtils.getReal(pso1);
						double d = prealo.getDouble();
						// A real outside int range, for example 3.0e10, gives rangecheck before
						// any conversion is attempted.
						if (d > Integer.MAX_VALUE || d < Integer.MIN_VALUE)
						{
							throw new PostscriptException(PostscriptException.Type.RANGECHECK);
						} else
						{
							PSIntegerObject intobj = new PSIntegerObject(prealo.getLong());
							i.operandStackPush(intobj);
							return;
						}
					default:
						throw new PostscriptException(PostscriptException.Type.TYPECHECK);
				}

			case CVN:
				PSStringObject pstro = PSUtils.getString(i.operandStackPop());
				// The name is built from the string's bytes, and it is executable exactly when the
				// string is not literal.
				PSNameObject pno = new PSNameObject(pstro.getBytes());
				if(!pstro.isLiteral()) {
					pno.makeExecutable();  
				}
				i.operandStackPush(pno);
				break;

			case CVR:
				pso1 = i.operandStackPop();
				int typ_cvr = pso1.getType();
				if (typ_cvr == PSObject.TYPE_STRING) { 
					PSStringObject pssob_cvr = PSUtils.getString(pso1);
					AbstractPostscriptBasedLexer tb_cvr = new DefaultPostscriptLexer(pssob_cvr.getBytes());
					pso1 = tokenizerGetNum(tb_cvr);
					typ_cvr = pso1.getType();
				}
				switch (typ_cvr) {
					case PSObject.TYPE_INTEGER:
						PSIntegerObject intobj = PSUtils.getInteger(pso1);
						PSRealObject rslt = new PSRealObject(intobj.getDouble()); 
						i.operandStackPush(rslt);
						return;
					case PSObject.TYPE_REAL:
						i.operandStackPush(pso1);
						return;
					default:
						throw new PostscriptException(PostscriptException.Type.TYPECHECK);
				}

			case CVRS:
				// Operands come off in reverse order: string first, then radix, then number, so
				// the stack reads number radix string.
				PSStringObject num_head = PSUtils.getString(i.operandStackPop()); //num-head...
				PSIntegerObject base = PSUtils.getInteger(i.operandStackPop());
				PSNumberObject num = null;
				num = PSUtils.getNumber(i.operandStackPop());

				int base_val = base.getInteger();

				byte[] retbuf = null;

				if (base_val < 2 || base_val > 36)
				{
					throw new PostscriptException(PostscriptException.Type.RANGECHECK);
				}
				// Base 10 goes through cvs, so a real keeps its text form there, while every other
				// base truncates it to an int first.
				if (base_val == 10) //put in a String in base 10, as defined for cvs
				{
					PSStringObject pstrobj = cvs(num, num_head);
					i.operandStackPush(pstrobj);
					break;
				}
				int itemp;
				if (num.isReal()) {
					double d = num.getDouble();
					if (d > Integer.MAX_VALUE || d < Integer.MIN_VALUE)
					{
						throw new PostscriptException(PostscriptException.Type.RANGECHECK);
					} else
					{
						// The cast truncates toward zero, so 7.9 becomes 7 and -7.9 becomes -7.
						itemp = (int) d;
					}
				} else {
					itemp = num.getInteger();
				}
				retbuf = cvrs(itemp, base_val);
				int numlen = retbuf.length;
				// The string must hold every digit; for example, 255 in base 16 yields two digits
				// and needs a string of length 2 or more.
				if (numlen > num_head.length()) //Number too long for the output paramter
				{
					throw new PostscriptException(PostscriptException.Type.RANGECHECK);
				}
				num_head.setValuesAt(0, retbuf);
				// The pushed string covers only the written digits, not the rest of num_head.
				PSStringObject pstrobj = new PSStringObject(num_head, 0, numlen);
				i.operandStackPush(pstrobj);
				break;

			case CVS: 
				// Any object is accepted and converted through its text representation in cvs.
				num_head = PSUtils.getString(i.operandStackPop());
				PSObject pso_cvs = i.operandStackPop();
				pstrobj = cvs(pso_cvs, num_head);
				i.operandStackPush(pstrobj);
				break;

			case EQ_OUT: 
				pso1 = i.operandStackPop();
				// = writes the text form to standard output, while == writes the syntactic form.
				System.out.println(pso1.textRepesentation());
				break;

			case EQEQ_OUT:
				pso1 = i.operandStackPop();
				System.out.println(pso1.syntacticRepresentation());
				break;

			default:
				throw new PostscriptException(PostscriptException.Type.UNREGISTERED,"operand \"" + this.type.name()+"\" not available");
		}
	}

	/**
	 * Copies the object's text representation into the start of num_head and returns a string over
	 * just those bytes; if the text is longer than num_head, rangecheck is raised and nothing is
	 * written.
	 */
	private PSStringObject cvs(PSObject pso_cvs, PSStringObject num_head)
	{
		PSStringObject pstro_cvs = pso_cvs.textRepesentation();
		int length = pstro_cvs.length();
		if(length > PSUtils.getString(num_head).length())
		{
			throw new PostscriptException(PostscriptException.Type.RANGECHECK);
		}
		num_head.setValuesAt(0, pstro_cvs.getBytes());
		return new PSStringObject(num_head, 0, length);

	}

	/**
	 * Lookup table indexed by digit value 0 to 35, used by cvrs to turn each digit into a byte.
	 */
	final static byte[] digits = {
			(byte) 0x30, (byte) 0x31, (byte) 0x32, (byte) 0x33, (byte) 0x34,
			(byte) 0x35, (byte) 0x36, (byte) 0x37, (byte) 0x38, (byte) 0x39,
			(byte) 0x41, (byte) 0x42, (byte) 0x43, (byte) 0x44, (byte) 0x45,
			(byte) 0x46, (byte) 0x47, (byte) 0x48, (byte) 0x49, (byte) 0x4a,
			(byte) 0x4b, (byte) 0x4c, (byte) 0x4d, (byte) 0x4e, (byte) 0x4f,
			(byte) 0x50, (byte) 0x51, (byte) 0x52, (byte) 0x53, (byte) 0x54,
			(byte) 0x55, (byte) 0x56, (byte) 0x57, (byte) 0x58, (byte) 0x59,
			(byte) 0x5a,};

	/**
	 * The int's 32 bits are read as unsigned, so -1 converts as 4294967295. Digits are written
	 * from the right end of a 33-byte buffer, which is enough for 32 binary digits. For example,
	 * 255 in radix 16 becomes -255; -255 % 16 gives -15, so index 15 is stored. The number becomes
	 * -15, which ends the loop because -15 > -16, and index 15 is stored again, giving two bytes.
	 */
	private byte[] cvrs(int val, int radix)
	{
		long number = val & 0xFFFFFFFFL;
		if (radix < 2 || radix > 36)
		{
			radix = 10;
		}
		byte[] buf = new byte[33];
		int charPos = 32;
		// After the mask the value is never negative, so it is always negated here, and the loop
		// below works on the negative value.
		if (number >= 0)
		{
			number = (-number);
		}
		while (number <= (-radix))
		{
			buf[charPos--] = digits[(int) (-(number % radix))];
			number /= radix;
		}
		buf[charPos] = digits[(int) (-number)];
		// Only the bytes from charPos to the end hold digits, and these are copied out.
		byte[] needed = new byte[33 - charPos];
		System.arraycopy(buf, charPos, needed, 0, (33 - charPos));

		return needed;
	}

	@Override
	public PSNameObject getName()
	{
		//internally = can not be used as a String --> help solving the problem
		if (this.type == Type.EQ_OUT)
		{
			return PSUtils.getNameFromString("=");
		} else if (this.type == Type.EQEQ_OUT)
		{
			return PSUtils.getNameFromString("==");
		} else
		{
			return PSUtils.getNameFromString(this.type.name().toLowerCase());
		}
	}

	public static final void install(PSDictionaryObject systemDict)
	{
		// Adds one entry per Type constant, keyed by getName.
		Type[] typen = Type.values();
		for (int i = 0; i < typen.length; i++)
		{
			ConversionOperators op = new ConversionOperators(typen[i]);
			systemDict.addEntry(op.getName(), op);
		}
	}

	/**
	 * Only the first token is examined. No token at all gives syntaxerror, and a first token that
	 * is not a number gives typecheck.
	 */
	public PSObject tokenizerGetNum(AbstractPostscriptBasedLexer tb)
	{
		TokenPSObject next = tb.getNextTokenPSObject();

		if (next != null)
		{
			PSObject tkpso = next.getObj();
			if (tkpso.isNumber()) {
				return tkpso;
			}
			else {
				throw new PostscriptException(PostscriptException.Type.TYPECHECK);
			}
		}
		else {
			throw new PostscriptException(PostscriptException.Type.SYNTAXERROR);
		}
	}
}
