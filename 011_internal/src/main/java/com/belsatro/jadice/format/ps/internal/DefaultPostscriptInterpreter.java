/*
 * Runs PostScript read from a seekable source by pulling whole objects from a
 * DefaultPostscriptLexer. Literal objects, including complete procedures, go onto the operand
 * stack, and each executable name is passed to executeString.
 */
package com.belsatro.jadice.format.ps.internal;

import com.belsatro.jadice.document.io.RandomAccessFileInputStream;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.ps.internal.objects.PSFileObject;
import com.belsatro.jadice.format.ps.internal.objects.PSStringObject;

import java.io.File;
import java.io.IOException;

public class DefaultPostscriptInterpreter extends AbstractPostScriptInterpreterBase {

	protected AbstractPostscriptBasedLexer lexer;

	public DefaultPostscriptInterpreter(SeekableInputStream source) {
		lexer = new DefaultPostscriptLexer(source);
		// The exec stack starts with a file object that wraps the same lexer process reads from.
		execStackPush(new PSFileObject(lexer));
	}

	/**
	 * <em>this operation does nothing.</em>
	 */
	@Override
	public void quit() {
		/* do nothing */ }

	public void process() {
		TokenPSObject obj;
		// Stops when the lexer returns null at end of input; the cast holds because this lexer
		// creates only string objects as non-literal.
		while ((obj = lexer.getNextTokenPSObject()) != null) {
			if (obj.isLiteral()) {
				operandStackPush(obj.getObj());
			} else {
				executeString((PSStringObject) obj.getObj());
			}
		}

	}

	/**
	 * Expects exactly one argument, the path of the file to interpret; any other count exits with
	 * -1.
	 */
	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("com.belsatro.jadice.format.ps.DefaultPostscriptInterpreter <ps file>");
			System.exit(-1);
		}
		try {
			DefaultPostscriptInterpreter i = new DefaultPostscriptInterpreter(
					new RandomAccessFileInputStream(new File(args[0])));
			i.process();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

}
