/*
 * Builds interpreter objects from the tokens of the inherited PostScript parser.
 * getNextTokenPSObject maps literal tokens to integer, real, name and string objects and collects
 * the tokens between braces into executable arrays, nesting them with a stack. Each call returns
 * one complete top-level object, or null at end of input. When the lexer was built from a byte
 * array, each returned object also carries the bytes that are still unread.
 */
package com.belsatro.jadice.format.ps.internal;

import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSArrayObject;
import com.belsatro.jadice.format.ps.internal.objects.PSIntegerObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;
import com.belsatro.jadice.format.ps.internal.objects.PSRealObject;
import com.belsatro.jadice.format.ps.internal.objects.PSStringObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Default lexer for PostScript code.
 * 
 */
public class DefaultPostscriptLexer extends AbstractPostscriptBasedLexer {

  private byte[] content = null;

  public DefaultPostscriptLexer(SeekableInputStream source) {
    // Passes false for EOL tokens, so comments are skipped without producing a token.
    super(source, false, 3);
  }

  public DefaultPostscriptLexer(byte[] content) {
    this(new MemoryInputStream(content));
    // Keeping the array lets createTokenPSObject copy out the unread remainder.
    this.content = content;
  }

  @Override
  protected Token parseNextToken() throws IOException {
    return parsePostScriptToken();
  }

  @Override
  public TokenPSObject getNextTokenPSObject() {
    PSObject obj = null;
    com.belsatro.jadice.format.ps.internal.Token token;
    // The stack is local to each call, so a procedure must be complete within one call; the top
    // list receives the objects inside the innermost open brace.
    Stack<List<PSObject>> arrayStack = new Stack<List<PSObject>>();
    try {
      while ((token = getNextToken()) != Lexer.EOF_TOKEN) {
        if (token.isLiteral()) {
          if (token.isOfType(40L)) {
            obj = new PSIntegerObject(token.getNumberToken().longValue());
          } else if (token.isOfType(24L)) {
            obj = new PSRealObject(token.getNumberToken().doubleValue());
          } else if (token.isOfType(68L)) {
            obj = new PSNameObject(token.getStringToken());
          } else if (token.isOfType(2052L)) {
            obj = new PSStringObject(token.getStringToken());
          } else if (token.isOfType(516L)) {
            obj = PSUtils.getPSStringFromHexData(token.getStringToken());
          } else {
            throw new PostscriptException(PostscriptException.Type.SYNTAXERROR, "unknown literal type of token");
          }
          if (arrayStack.empty()) {
            // A literal outside any braces is returned at once as a literal object.
            return createTokenPSObject(obj, true);
          } else {
            List<PSObject> arrObjList = arrayStack.peek();
            arrObjList.add(obj);
          }
        } else if (token.isOfType(4100L)) {
          // An opening brace starts a new list that nested objects are added to.
          arrayStack.add(new ArrayList<PSObject>());
        } else if (token.isOfType(8196L)) {
          if (arrayStack.empty()) {
            throw new PostscriptException(PostscriptException.Type.SYNTAXERROR, "procedure not opened");
          }
          PSArrayObject arrObj = PSUtils.getExecutableArrayFromList(arrayStack.pop());
          if (arrayStack.empty()) {
            // Only the outermost closing brace returns; an inner procedure is added to its
            // enclosing list instead.
            return createTokenPSObject(arrObj, true);
          } else {
            List<PSObject> arrObjList = arrayStack.peek();
            arrObjList.add(arrObj);
          }
        } else if (token.isOfType(TokenTypes.TOKEN_TYPE_STRING)) {
          // Outside braces an executable token becomes a non-literal string object for the
          // interpreter to execute; inside braces it is stored as a name.
          if (arrayStack.empty()) {
            return createTokenPSObject(new PSStringObject(token.getStringToken()), false);
          } else {
            obj = new PSNameObject(token.getStringToken());
            List<PSObject> arrObjList = arrayStack.peek();
            arrObjList.add(obj);
          }
        } else {
          throw new PostscriptException(PostscriptException.Type.SYNTAXERROR, "unknown type of token");
        }
      }
      // End of input while a brace is still open raises "procedure not closed" instead of
      // returning null.
      if (!arrayStack.empty()) {
        throw new PostscriptException(PostscriptException.Type.SYNTAXERROR, "procedure not closed");
      }
      return null;
    } catch (IOException e) {
      throw new PostscriptException(PostscriptException.Type.IOERROR, "parsing failed due to an IOError", e);
    }
  }

  private TokenPSObject createTokenPSObject(PSObject obj, boolean literal) throws IOException {
    byte[] remainingContent = null;
    // Copies the bytes from the current read position to the end of the array; for stream-based
    // lexers the remainder stays null.
    if (this.content != null) {
      int currentReadPos = getCurrentReadPosition();
      int size = this.content.length;
      remainingContent = new byte[size - currentReadPos];
      System.arraycopy(this.content, currentReadPos, remainingContent, 0, size - currentReadPos);
    }

    return new TokenPSObject(obj, literal, remainingContent);
  }
}
