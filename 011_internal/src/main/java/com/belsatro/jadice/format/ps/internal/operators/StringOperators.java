/*
 * Implements the PostScript operators string, search, anchorsearch and token, each instance
 * handling one enum constant in execute. search and anchorsearch share one branch; anchorsearch
 * requires a match at offset 0 and leaves out the pre-match part. install registers every constant
 * under its lower-cased name.
 */
package com.belsatro.jadice.format.ps.internal.operators;

import com.belsatro.jadice.format.ps.internal.DefaultPostscriptLexer;
import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.TokenPSObject;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSBooleanObject;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSStringObject;

public class StringOperators extends PSOperator {

	public static enum Type {
		STRING, SEARCH, ANCHORSEARCH, TOKEN
	}

	private Type type = Type.STRING;

	public StringOperators (Type type) {
		super ();
		this.type = type;
	}

	@Override
	public void execute (IPostscriptInterpreter iinterp) throws PostscriptException {

		switch (this.type) {
		// string
			case STRING: {
				// Pops a number and passes its integer value to the string constructor.
				iinterp.operandStackPush (new PSStringObject (PSUtils.getNumber (iinterp.operandStackPop ()).getInteger ()));
			}
				break;
			// search
			case SEARCH:
			case ANCHORSEARCH: {
				// The pattern is on top of the stack, with the searched string beneath it.
				PSStringObject seekme = PSUtils.getString (iinterp.operandStackPop ());
				PSStringObject base = PSUtils.getString (iinterp.operandStackPop ());
				int pos = base.indexOf (seekme);

				// A match after offset 0 counts as a failure for anchorsearch, which leaves the
				// original string and false.
				if (pos < 0 || (pos > 0 && this.type == Type.ANCHORSEARCH)) {
					iinterp.operandStackPush (base);
					iinterp.operandStackPush (PSBooleanObject.FALSE);
				}
				else {
					// Pushes the post-match part, the match, then the pre-match part (search only)
					// and true, each built from base with an offset and length. Example base
					// abcde, seek cd: pos 2 and skip 2 give post at 4 length 1 (e), match at 2
					// length 2, and pre at 0 length 2.
					final int skip = seekme.length ();
					iinterp.operandStackPush (new PSStringObject (base, pos + skip, base.length () - pos - skip));
					iinterp.operandStackPush (new PSStringObject (base, pos, skip));

					if (this.type == Type.SEARCH) {
						iinterp.operandStackPush (new PSStringObject (base, 0, pos));
					}
					iinterp.operandStackPush (PSBooleanObject.TRUE);
				}
			}
				break;

			// token
			case TOKEN: {
				PSStringObject strOb = PSUtils.getString (iinterp.operandStackPop ());
				// Lexes only the first token of the string's bytes. On success it pushes a string
				// from the token's data, the scanned object and true; otherwise it pushes only
				// false.
				DefaultPostscriptLexer lexer = new DefaultPostscriptLexer (strOb.getBytes ());
				TokenPSObject tob = lexer.getNextTokenPSObject ();

				if (tob != null) {
					iinterp.operandStackPush (new PSStringObject (tob.getData ()));
					iinterp.operandStackPush (tob.getObj ());
					iinterp.operandStackPush (PSBooleanObject.TRUE);
				}
				else {
					iinterp.operandStackPush (PSBooleanObject.FALSE);
				}
			}
				break;

			default:
				throw new PostscriptException (PostscriptException.Type.UNREGISTERED, "operand \"" + this.type.name () + "\" not available");
		}
	}

	@Override
	public PSNameObject getName () {
		return PSUtils.getNameFromString (this.type.name ().toLowerCase ());
	}

	public static final void install (final PSDictionaryObject systemdict) {
		final Type[] types = Type.values ();
		for (int i = 0; i < types.length; ++i) {
			final StringOperators op = new StringOperators (types[i]);
			systemdict.addEntry (op.getName (), op);
		}
	}
}
