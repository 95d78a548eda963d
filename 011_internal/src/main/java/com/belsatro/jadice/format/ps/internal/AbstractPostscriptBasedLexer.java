/*
 * Turns PostScript-syntax bytes into tokens, reading them through a seekable lookahead stream that
 * wraps the source. parsePostScriptToken looks at the next byte and passes control to a parser for
 * that kind of token: numbers, names, keywords, literal and hex strings, brackets, braces, '<<'
 * and '>>'. It skips whitespace and comments on the way. Subclasses implement parseNextToken, and
 * the inner token provider calls it on demand, queuing tokens that are peeked ahead so
 * getNextToken still returns them in order. The character-class predicates can be overridden, and
 * isDelimiter combines them, so changing one moves where numbers and keywords end.
 */
package com.belsatro.jadice.format.ps.internal;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.io.SeekableLookaheadStream;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedList;

public abstract class AbstractPostscriptBasedLexer extends Lexer implements TokenPSObjectProvider {
	/**
	 * Carries a parsed Long or Double; getStringToken returns null, so callers check the token
	 * type before choosing an accessor.
	 */
	protected static class NumberToken extends Token {
		Number num;

		public NumberToken(long base, Number num) {
			super(base);
			this.num = num;
		}

		@Override
		public Number getNumberToken() {
			return num;
		}

		@Override
		public byte[] getStringToken() {
			return null;
		}
	}

	/**
	 * Carries raw bytes for names, keywords, literal and hex strings and the bracket tokens;
	 * getNumberToken returns null.
	 */
	protected static class StringToken extends Token {
		byte[] string;

		public StringToken(long base, byte[] string) {
			super(base);
			this.string = string;
		}

		@Override
		public Number getNumberToken() {
			return null;
		}

		@Override
		public byte[] getStringToken() {
			return string;
		}
	}

	/**
	 * Token provider that wraps internal token parsing
	 */
	private class PostscriptTokenProvider implements StatefulTokenProvider {
		/**
		 * Holds tokens that peekToken has already parsed but getNextToken has not yet handed out,
		 * oldest first.
		 */
		private final LinkedList<Token> tokenQueue = new LinkedList<>();

		@Override
		public Token getNextToken() throws IOException {
			if (tokenQueue.size() > 0) {
				return tokenQueue.removeFirst();
			} else {
				return parseNextToken();
			}
		}

		@Override
		public Token peekToken(int offset) throws IOException {
                    // Parses only as many tokens as are needed to reach the offset, so with an
                    // empty queue peekToken(2) parses three tokens and later getNextToken calls
                    // return those three before parsing more.
                    if (tokenQueue.size() <= offset) {
				for (int i = tokenQueue.size(); i <= offset; i++) {
					tokenQueue.addLast(parseNextToken());
				}
			}
			return tokenQueue.get(offset);
		}

		@Override
		public boolean isValid() {
			return true;
		}
	};

	/**
	 * These are shared single instances returned every time a bracket or brace is read, so no
	 * caller may modify them.
	 */
	protected final static Token arrayBeginToken = new StringToken(132L, new byte[] { '[' });
	protected final static Token arrayEndToken = new StringToken(260L, new byte[] { ']' });
	protected final static Token execArrayBeginToken = new StringToken(4100L,
			new byte[] { '{' });
	protected final static Token execArrayEndToken = new StringToken(8196L, new byte[] { '}' });

	protected SeekableLookaheadStream lookaheadStream;

	protected boolean provideEOLToken;

	private PostscriptTokenProvider tokenProviderInstance;

	protected SeekableInputStream source;

	public AbstractPostscriptBasedLexer(SeekableInputStream source, boolean provideEOLToken) {
		this(source, provideEOLToken, 4096);
	}

	public AbstractPostscriptBasedLexer(SeekableInputStream source, boolean provideEOLToken, int streamBufferSize) {
		super(true);
		this.source = source;
		this.provideEOLToken = provideEOLToken;
		// All parsing reads through lookaheadStream; seek and the read position also refer to it
		// rather than directly to source.
		lookaheadStream = new SeekableLookaheadStream(source, streamBufferSize);
	}

	protected boolean isArrayBegin(int c) {
		return c == '[';
	}

	protected boolean isArrayEnd(int c) {
		return c == ']';
	}

	protected boolean isCommentChar(int c) {
		return c == '%';
	}

	/**
	 * A delimiter ends a number or keyword; '.', '+', '-' and '#' are not delimiters, so they may
	 * appear inside a keyword.
	 */
	protected boolean isDelimiter(int c) {
		return isEOF(c) || isWhitespace(c) || isLiteralStringBegin(c) || isLiteralStringEnd(c) || isHexStringBegin(c)
				|| isHexStringEnd(c) || isArrayBegin(c) || isArrayEnd(c) || isExecArrayBegin(c) || isExecArrayEnd(c)
				|| isNameObjectBegin(c) || isCommentChar(c);
	}

	protected boolean isDot(int c) {
		return c == '.';
	}

	protected boolean isEOF(int c) {
		return c == -1;
	}

	protected boolean isEscapingChar(int c) {
		return c == '\\';
	}

	protected boolean isExecArrayBegin(int c) {
		return c == '{';
	}

	protected boolean isExecArrayEnd(int c) {
		return c == '}';
	}

	protected boolean isExponent(int c) {
		return c == 'e' || c == 'E';
	}

	protected boolean isHexDigit(int c) {
		return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
	}

	protected boolean isHexStringBegin(int c) {
		return c == '<';
	}

	protected boolean isHexStringEnd(int c) {
		return c == '>';
	}

	/**
	 * Any non-delimiter counts, including digits and signs, which is why parseNumber can fall back
	 * to a keyword over the same bytes.
	 */
	protected boolean isKeywordChar(int c) {
		return !isDelimiter(c);
	}

	protected final boolean isLiteralStringBegin(int c) {
		return c == '(';
	}

	protected final boolean isLiteralStringEnd(int c) {
		return c == ')';
	}

	protected boolean isNameObjectBegin(int c) {
		return c == '/';
	}

	protected boolean isNumber(int c) {
		return isNumberDigit(c) || c == '.';
	}

	protected final boolean isNumberDigit(int c) {
		return c >= '0' && c <= '9';
	}

	protected boolean isRadix(int c) {
		return c == '#';
	}

	protected boolean isSignum(int c) {
		return (c == '-') || (c == '+');
	}

	/**
	 * Excludes the same characters as isDelimiter but is written out separately, so overriding
	 * isDelimiter or adding a delimiter there does not change where a name ends.
	 */
	protected boolean isValidNameObjectCharacter(int c) {
		return !isEOF(c) && !isWhitespace(c) && !isNameObjectBegin(c) && !isArrayBegin(c) && !isArrayEnd(c)
				&& !isHexStringBegin(c) && !isHexStringEnd(c) && !isCommentChar(c) && !isLiteralStringBegin(c)
				&& !isLiteralStringEnd(c) && !isExecArrayBegin(c) && !isExecArrayEnd(c);
	}

	protected boolean isWhitespace(int c) {
		return c == 0x00 || c == 0x09 || c == 0x0A || c == 0x0C || c == 0x0D || c == 0x20;
	}

	protected abstract Token parseNextToken() throws IOException;

	/**
	 * Called after the opening '<' has been consumed; it keeps hex digits, drops whitespace and
	 * stops at the first other byte, which must be '>'. The digits are stored as their ASCII
	 * bytes, not converted, so "<4 1>" yields the two bytes '4' and '1'. End of input before '>'
	 * raises the syntax error, because -1 is not '>'.
	 */
	protected Token parseHexString() throws IOException {
		int c;
		boolean hexDigit;
		ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
		while (((c = lookaheadStream.lookahead(1)) > -1)
				&& ((hexDigit = isHexDigit(c)) || isWhitespace(c))) {
			lookaheadStream.consume(1);
			if (hexDigit) {
				bufferStream.write(c);
			}
		}
		if (!isHexStringEnd(c)) {
			throw new PostscriptException(PostscriptException.Type.SYNTAXERROR,
					"hex string is not terminated by a '>' character");
		}
		// Consumes the closing '>' so the next token starts after it.
		lookaheadStream.consume(1);
		byte[] data = bufferStream.toByteArray();
		if (data.length == 0 && c <= -1) {
			return Lexer.EOF_TOKEN;
		} else {
			return new StringToken(516L, data);
		}
	}

	protected Token parseKeyword() throws IOException {
		ByteArrayOutputStream stringBuffer = new ByteArrayOutputStream();
		while (isKeywordChar(lookaheadStream.lookahead(1))) {
			stringBuffer.write(lookaheadStream.read());
		}
		// Consumes at most one whitespace byte after the keyword; later ones are skipped by
		// parsePostScriptToken.
		if (isWhitespace(lookaheadStream.lookahead(1))) {
			lookaheadStream.consume(1);
		}
		return new StringToken(1028L, stringBuffer.toByteArray());
	}

	/**
	 * Used by parseNumber to re-read a failed number as a keyword from its first byte; unlike the
	 * other overload it leaves trailing whitespace unconsumed.
	 */
	protected Token parseKeyword(long startPos) throws IOException {
		seek(startPos);
		ByteArrayOutputStream stringBuffer = new ByteArrayOutputStream();
		while (isKeywordChar(lookaheadStream.lookahead(1))) {
			stringBuffer.write(lookaheadStream.read());
		}
		return new StringToken(1028L, stringBuffer.toByteArray());
	}

	/**
	 * braceLevel starts at 1 for the opening parenthesis, and unescaped inner parentheses are
	 * counted and kept, so "(a(b)c)" yields the bytes a(b)c.
	 */
	protected Token parseLiteralString() throws IOException {
		ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
		boolean escaping = false;
		int braceLevel = 1;
		int next = 0;
		// The opening parenthesis is optional: if it is already consumed, parsing starts inside
		// the string.
		if (isLiteralStringBegin(lookaheadStream.lookahead(1))) {
			lookaheadStream.read();
		}
		do {
			int c = lookaheadStream.read();
			/* handle opening brace */
			if (isLiteralStringBegin(c)) {
				if (!escaping) {
					braceLevel++;
				}
				escaping = false;
			}
			/* handle closing brace */
			else if (isLiteralStringEnd(c)) {
				if (!escaping) {
					braceLevel--;
				}
				escaping = false;
			}
			/* handle escaping char */
			else if (isEscapingChar(c)) {
				// A doubled backslash writes one backslash and clears the escape; continue jumps
				// to the loop test, so the write at the end of the loop is skipped.
				if (escaping) {
					bufferStream.write('\\');
					escaping = false;
					continue;
				} else {
					escaping = true;
				}
			/* handle other chars */	
			} else if (isEOF(c))
				throw new EOFException("recieved EOF too early while reading a literal string.");
			else {
				if (escaping) {
					escaping = false;
					/* octal escape */
					if (isNumberDigit(c)) {
						// Reads up to two more digits as octal, so "\101" gives 1, then 1*8+0=8,
						// then 8*8+1=65.
						next = c - '0';
						for (int i = 0; i < 2; i++) {
							if (isNumberDigit(lookaheadStream.lookahead(1))) {
								next *= 8;
								next += lookaheadStream.read() - '0';
							}
						}
						c = next;
					/* any other escaped char produces a backslash */	
					} else {
						c = '\\';
					}
				}
			}
			// Neither the backslash that starts an escape nor the final ')' that brings braceLevel
			// to 0 is written; an escaped parenthesis leaves braceLevel unchanged and is written
			// as a plain byte.
			if (!escaping && braceLevel > 0) {
				bufferStream.write(c);
			}
		} while (braceLevel > 0);
		return new StringToken(2052L, bufferStream.toByteArray());
	}

	protected Token parseNameObject() throws IOException {
		ByteArrayOutputStream stringStream = new ByteArrayOutputStream();
		int c = lookaheadStream.lookahead(1);
		if (isNameObjectBegin(c)) {
			stringStream.write(c);
			lookaheadStream.consume(1);
		}
		while (((c = lookaheadStream.lookahead(1)) > -1) && isValidNameObjectCharacter(c)) {
			stringStream.write(c);
			lookaheadStream.consume(1);
		}
		if (isWhitespace(c)) {
			lookaheadStream.consume(1);
		}
		return new StringToken(68L, stringStream.toByteArray());
	}

	/**
	 * Accumulates the value in a double while reading an optional sign, digits, a fraction, a
	 * radix or an exponent. If the bytes do not form a number followed by a delimiter, it seeks
	 * back to startPos and returns a keyword instead.
	 */
	protected Token parseNumber() throws IOException {
	    // Needed so every fallback to parseKeyword can re-read the bytes already consumed here.
	    long startPos = lookaheadStream.getStreamPosition();
	    
            double value = 0.0d,
                    divisor = 1.0d;
            
            boolean realNumber = false,
                    positiveNumber = true,
                    positiveExponent = true,
                    sign = false,
                    radix = false,
                    fraction = false;
            StringBuilder radixStringBuffer = null;
            int exponent = 0;

            int c = lookaheadStream.lookahead(1);
            // A sign not followed by a digit or a dot, as in "-x", makes the whole run a keyword.
            if(isSignum(c)) {
                sign = true;
                if(c == '-')
                    positiveNumber = false;
                lookaheadStream.read();
                c = lookaheadStream.lookahead(1);
                if(!isNumberDigit(c) && !isDot(c)) {
                    return parseKeyword(startPos);
                }
            }
            // Each accepted byte is read before its type is examined; the radix and exponent
            // branches break before c is advanced, so after the loop c still holds '#' or 'e'.
            while (isNumberDigit(c) || isDot(c) || isExponent(c) || isRadix(c)) {
                lookaheadStream.read();
                // A radix after a sign or a dot, as in "-16#F" or "1.5#F", is not a number and
                // becomes a keyword.
                if(isRadix(c) == true && (realNumber!=false || sign!=false)) {		
                    return parseKeyword(startPos);
                } else if(isRadix(c) == true) {
                    radix = true;
                    // The digits before '#' give the base, which must be 2 to 36; "1#0" or "37#0"
                    // becomes a keyword.
                    value = Math.floor(value);
                    if(value < 2 || value > 36)
                        return parseKeyword(startPos);
                    break;
                } else if(isNumberDigit(c)) {
                    // Fraction digits are divided by growing powers of ten: "1.25" gives 1, then
                    // 1+2/10=1.2, then 1.2+5/100=1.25.
                    if (fraction) {
                        divisor *= 10.0f;
                        value += (c - '0') / divisor;
                    } else {
                        value = value * 10 + (c - '0');
                        // An integer too large for a long is marked real and comes out as a
                        // Double.
                        if(value > Long.MAX_VALUE)
                            realNumber = true;
                    }
                } else if(isDot(c)) {
                    realNumber = true;
                    fraction = true;
                } else if(isExponent(c)) {
                    realNumber = true;
                    break;
                }
                c = lookaheadStream.lookahead(1);
            }
            // Takes the digits valid for the base: "16#FF" collects "FF", and a byte outside the
            // base, as in "16#FG", stops the loop and the delimiter check then turns it into a
            // keyword.
            if(isRadix(c)) {
                radixStringBuffer = new StringBuilder();
                c = lookaheadStream.lookahead(1);
                while (isAlowedRadixChar( c,(long)value)) {
                    lookaheadStream.read();
                    radixStringBuffer.append((char)c);
                    c = lookaheadStream.lookahead(1);
                }
            }
            // The 'e' was consumed in the loop, so this reads the byte after it; "1e+3" has no
            // digit there and becomes a keyword.
            if(realNumber && isExponent(c)) {
                c = lookaheadStream.lookahead(1);
                // only a minus sign is consumed here
                if(isSignum(c) && c == '-') {
                    positiveExponent = false;
                    lookaheadStream.read();
                    c = lookaheadStream.lookahead(1);
                }	
                if(!isNumberDigit(c)) {
                    return parseKeyword(startPos);
                }
                while(isNumberDigit(c)) {
                    lookaheadStream.read();
                    exponent = (10 * exponent) + (c - '0');
                    c = lookaheadStream.lookahead(1);
                }
            }
            // A number must end at a delimiter, so "12abc" is re-read as the keyword "12abc".
            if(isDelimiter(c)) {
                if(isWhitespace(c)) {
                    lookaheadStream.consume(1);					
                }
                if(radix) {
                    // An empty digit run such as "16#" is treated as "0", giving the value 0.
                    if(radixStringBuffer.length()==0) {
                        radixStringBuffer.append("0");
                    }
                    // Converts the collected digits with the base held in value, so "16#FF" yields
                    // 255 as a Long.
                    value = Long.parseLong(radixStringBuffer.toString(), (int)value);
                }
                else if(exponent!=0){
                    // Applies the exponent by repeated multiplication or division: "1.5e3" gives
                    // 1.5, then 15, 150 and 1500.0. The loop stops early once the value is zero or
                    // infinite.
                    for(int i = 0; i < exponent && value != 0.0d && !Double.isInfinite(value); i++) {
                        if(positiveExponent) {
                            value *= 10;
                        } else {
                            value /=10;
                        }
                    }
                }
                if(!positiveNumber) {
                    value = -value;
                }
                // Dots, exponents and long overflow give a Double token, while plain integers and
                // radix numbers give a Long token.
                if(realNumber) {
                    return new NumberToken(24L, new Double(value));
                } else {
                    return new NumberToken(40L, new Long((long)value));
                }				
            } else {
                return parseKeyword(startPos);
            }
	}

	/**
	 * Accepts only 0-9, A-Z and a-z, maps them to digit values 0 to 35 and rejects values not
	 * below the base. For example 'F' gives 0x46-0x07-0x30=15 and 'a' gives 0x61-0x27-0x30=10, so
	 * both pass for base 16.
	 */
	private boolean isAlowedRadixChar(int charCode, long maxRadix) {
	    if( !(charCode >= 0x30 
               && ((charCode <= 0x39) || charCode >= 0x41) 
               && ((charCode <= 0x5A) || charCode >= 0x61) 
               && charCode <= 0x7A) ) {
                return false;
            }
	    if(charCode >= 0x61 && charCode <= 0x7A) {
	        charCode = charCode - 0x27;
            }
	    else if(charCode >= 0x41 && charCode <= 0x5A) {
	        charCode = charCode - 0x07;
            }
	    if(charCode - 0x30 >= maxRadix) {
                return false;		    
            }
	    return true;
	}

	/**
	 * Stops before the CR or LF without consuming it, so the following whitespace is handled by
	 * the next token parse.
	 */
	protected void skipLine() throws IOException {
		int c;
		while (((c = lookaheadStream.lookahead(1)) != 0x0A) && (c != 0x0D) && (c != -1)) {
			lookaheadStream.consume(1);
		}
	}

	protected void skipWhitespaces() throws IOException {
		int c;
		while (((c = lookaheadStream.lookahead(1)) != -1) && isWhitespace(c)) {
			lookaheadStream.consume(1);
		}
	}

	@Override
	public void seek(long pos) throws IOException {
		lookaheadStream.seek(pos);
	}

	/**
	 * Narrows the stream position to int.
	 */
	public int getCurrentReadPosition() throws IOException {
		return (int) lookaheadStream.getStreamPosition();
	}

	@Override
	protected StatefulTokenProvider getTokenProvider() {
		// Created on first request and then reused, so tokens queued by peekToken survive between
		// calls.
		if (tokenProviderInstance == null) {
			tokenProviderInstance = new PostscriptTokenProvider();
		}
		return tokenProviderInstance;
	}

	/**
	 * <em>this operation is not supported by this lexer implementation.</em>
	 * @throws UnsupportedOperationException since no implementation is available.
	 * @see com.belsatro.jadice.format.ps.internal.TokenPSObjectProvider#getNextTokenPSObject()
	 */
	@Override
	public TokenPSObject getNextTokenPSObject() {
		throw new UnsupportedOperationException("the getNextTokenPSObject method is not implemented");
	}

	/**
	 * resets the token provider by discarding all queued tokens.
	 */
	protected void resetTokenProvider() {
		tokenProviderInstance.tokenQueue.clear();
	}

	/**
	 * parses one Token from the Postscript token syntax.
	 * @return the parsed token. never <code>null</code>. signals end of stream by returning {@link Lexer#EOF_TOKEN} instance.
	 * @throws IOException in case of IO errors.
	 */
	protected Token parsePostScriptToken() throws IOException {
		// Returns a single token per call, recursing past whitespace and comments so that those
		// never form tokens.
		Token token = null;
		int c = lookaheadStream.lookahead(1);
		if (isEOF(c)) {
			token = Lexer.EOF_TOKEN;
		} else if (isCommentChar(c)) {
			// With provideEOLToken set, a comment yields EOL_TOKEN instead of being skipped
			// silently; the line end itself stays unread.
			skipLine();
			if (lookaheadStream.lookahead(1) < 0) {
				token = Lexer.EOF_TOKEN;
			} else if (provideEOLToken) {
				token = Lexer.EOL_TOKEN;
			} else {
				token = parsePostScriptToken();
			}
		} else if ((isSignum(c) && isNumber(lookaheadStream.lookahead(2))) || isNumber(c)) {
			token = parseNumber();
		} else if (isArrayBegin(c)) {
			lookaheadStream.consume(1);
			token = arrayBeginToken;
		} else if (isArrayEnd(c)) {
			lookaheadStream.consume(1);
			token = arrayEndToken;
		} else if (isExecArrayBegin(c)) {
			lookaheadStream.consume(1);
			token = execArrayBeginToken;
		} else if (isExecArrayEnd(c)) {
			lookaheadStream.consume(1);
			token = execArrayEndToken;
		} else if (isHexStringBegin(c)) {
			/*
			 * if a hex string begins with '<<', return a '<<' keyword.
			 * a hex string starting with a '<' character is not recognized.
			 */
			if (lookaheadStream.lookahead(2) == '<') {
				lookaheadStream.consume(2);
				return new StringToken(1028L, new byte[] { '<', '<' });
			}
			lookaheadStream.consume(1);
			token = parseHexString();

		} else if (isHexStringEnd(c) && isHexStringEnd(lookaheadStream.lookahead(2))) {
			lookaheadStream.consume(2);
			return new StringToken(1028L, new byte[] { '>', '>' });
		} else if (isWhitespace(c)) {
			// Skips the whole whitespace run, then parses the token after it.
			skipWhitespaces();
			token = parsePostScriptToken();
		} else if (isNameObjectBegin(c)) {
			token = parseNameObject();
		} else if (isKeywordChar(c)) {
			token = parseKeyword();
		} else if (isLiteralStringBegin(c)) {
			token = parseLiteralString();
		} else {
			throw new IOException("unknown Token at offset: " + lookaheadStream.getStreamPosition());
		}
		return token;
	}

	/**
	 * Reads raw bytes straight from the lookahead stream, so tokens already queued by peekToken
	 * are not affected.
	 */
	public int read(byte[] targetBuffer, int offset, int count) throws IOException {
		return lookaheadStream.read(targetBuffer, offset, count);
	}

        @Override
        public SeekableLookaheadStream getLookaheadStream()
        {
          return lookaheadStream;
        }

}
