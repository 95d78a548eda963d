/*
 * Implements a handful of PostScript file and debug operators against the interpreter's operand
 * and execution stacks. install creates one instance per Type value and registers it under the
 * lowercase enum name, and execute switches on that type. Only PSTACK, STACK, READHEXSTRING,
 * READSTRING and CURRENTFILE have a case; every other registered type raises UNREGISTERED when
 * run. The two read operators pop a string and a file, fill the string from the file, then push
 * the shortened string and a flag saying whether it was filled completely.
 */
package com.belsatro.jadice.format.ps.internal.operators;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSBooleanObject;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSFileObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;
import com.belsatro.jadice.format.ps.internal.objects.PSStringObject;

import java.io.IOException;

/**
 * Operators for file handling
 */
public class FileOperators extends PSOperator {

  /**
   * Each constant both selects the branch in execute and, lowercased, becomes the operator name,
   * so renaming a constant renames the PostScript operator.
   */
  public enum Type {
    // file operators
    FILE, FILTER, CLOSEFILE, READ, WRITE, READHEXSTRING, WRITEHEXSTRING, READSTRING, WRITESTRING, READLINE, TOKEN, BYTESAVAILABLE, FLUSH, FLUSHFILE,
    RESETFILE, STATUS, RUN, CURRENTFILE, DELETEFILE, RENAMEFILE, FILENAMEFORALL, SETFILEPOSITION, FILEPOSITION,

    // output operators
    PRINT,

    // debug operators
    STACK, PSTACK
  }

  private Type type;

  public FileOperators(final Type type) {
    this.type = type;
  }

  @Override
  public void execute(final IPostscriptInterpreter interpreter) throws PostscriptException {
    // Shared across cases: it is the loop index for the stack dumps and the byte count for the
    // read operators.
    int i;

    switch (type) {
    // Prints every operand to standard error from the highest index down to 0 without popping
    // anything; PSTACK uses syntacticRepresentation, STACK uses textRepesentation.
    case PSTACK:
      for (i = interpreter.operandStackSize() - 1; i >= 0; i--)
        System.err.println(interpreter.operandStackGet(i).syntacticRepresentation());
      break;
    case STACK:
      for (i = interpreter.operandStackSize() - 1; i >= 0; i--)
        System.err.println(interpreter.operandStackGet(i).textRepesentation());
      break;
    case READHEXSTRING:
      // file string => filledstring success
      final PSStringObject hexString = PSUtils.getString(interpreter.operandStackPop());
      // The string is popped first because it is the top operand, so the expected stack order is
      // file string.
      final PSFileObject inputHex = PSUtils.getFile(interpreter.operandStackPop());
      // len is declared here but also assigned in READSTRING, which compiles because all cases
      // share one switch scope; an empty string is rejected because there would be nothing to
      // fill.
      int len = hexString.length();
      if (len == 0)
        throw new PostscriptException(PostscriptException.Type.RANGECHECK);
      final byte[] dataHex = hexString.getData();
      try {
        i = inputHex.readASCIIHexFully(dataHex, 0, len);
      } catch (final IOException e) {
        throw new PostscriptException(PostscriptException.Type.IOERROR, "Could not read binary data block, caused by: " + e.getMessage());
      }

      // A read of zero bytes is reported as RANGECHECK rather than as an empty result.
      if (i == 0) {
        throw new PostscriptException(PostscriptException.Type.RANGECHECK,
            "Problems while reading binary data block: Not enough data available.");
      }

      hexString.setData(dataHex, 0, i);
      hexString.makeHex(true);

      interpreter.operandStackPush(hexString);
      interpreter.operandStackPush(i == len ? PSBooleanObject.TRUE : PSBooleanObject.FALSE);
      break;
    case READSTRING:
      // file string => filledstring success
      final PSStringObject string = PSUtils.getString(interpreter.operandStackPop());
      final PSFileObject input = PSUtils.getFile(interpreter.operandStackPop());
      len = string.length();
      if (len == 0)
        throw new PostscriptException(PostscriptException.Type.RANGECHECK);
      final byte[] data = string.getData();
      try {
        i = input.readFully(data, 0, len);
      } catch (final IOException e) {
        throw new PostscriptException(PostscriptException.Type.IOERROR, "Could not read binary data block, caused by: " + e.getMessage());
      }

      if (i == 0) {
        throw new PostscriptException(PostscriptException.Type.RANGECHECK,
            "Problems while reading binary data block: Not enough data available.");
      }

      // Only the first i bytes are kept. Example: a 10-byte string and a file that yields 4 bytes
      // leaves a 4-byte string and pushes false, while reading all 10 bytes pushes true.
      string.setData(data, 0, i);

      interpreter.operandStackPush(string);
      interpreter.operandStackPush(i == len ? PSBooleanObject.TRUE : PSBooleanObject.FALSE);
      break;
    case CURRENTFILE:
      boolean currentFileFound;
      currentFileFound = false;

      // Searches the execution stack from the highest index down and pushes the first file object
      // it finds.
      for (i = interpreter.execStackSize() - 1; i >= 0; i--) {
        final PSObject o = interpreter.execStackGet(i);
        if (o != null && o.isFile()) {
          interpreter.operandStackPush(o);
          currentFileFound = true;
          break;
        }
      }

      if (!currentFileFound) {
        // With no file on the execution stack, a file object wrapping null is pushed instead of
        // raising an error.
        interpreter.operandStackPush(new PSFileObject(null));
      }
      break;
    default:
      throw new PostscriptException(PostscriptException.Type.UNREGISTERED, "\"" + type.name() + "\" operand not available");
    }
  }

  @Override
  public PSNameObject getName() {
    // For example, READHEXSTRING is registered as readhexstring.
    return PSUtils.getNameFromString(type.name().toLowerCase());
  }

  public static final void install(final PSDictionaryObject dict) {
    FileOperators o;
    for (final Type t : Type.values()) {
      // Creates one instance per Type value, including those that execute does not handle.
      dict.addEntry((o = new FileOperators(t)).getName(), o);
    }
  }

}
