package com.belsatro.jadice.format.ps.internal.font.type1;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.cmap.StandardEncoding;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;
import com.belsatro.jadice.format.ps.internal.operators.PSOperator;

/**
 * The operators a Type 1 font program calls beyond the default ones (Adobe Type 1 Font Format,
 * chapter 2): the file switches of a {@link Type1Parser}, font definition and the access modes.
 */
public class Type1Operators extends PSOperator {

  /**
   * The lowercased constant names are the operator names. EXECUTEONLY and NOACCESS only remove
   * write access, since read restrictions are not enforced.
   */
  public enum Type {
    EEXEC, CLOSEFILE, DEFINEFONT, FINDFONT, EXECUTEONLY, NOACCESS
  }

  private static final PSNameObject FONT_DIRECTORY = PSUtils.getNameFromString("FontDirectory");

  private final Type type;

  public Type1Operators(Type type) {
    this.type = type;
  }

  @Override
  public void execute(IPostscriptInterpreter interpreter) throws PostscriptException {
    switch (type) {
    case EEXEC:
      // file eexec: the parser goes on with the decrypted section
      PSUtils.getFile(interpreter.operandStackPop());
      getParser(interpreter).setLexerIndex(Type1Parser.EEXEC_PFBBLOCK_INDEX);
      break;
    case CLOSEFILE:
      // file closefile: "mark currentfile closefile" ends the eexec section
      PSUtils.getFile(interpreter.operandStackPop());
      if (interpreter instanceof Type1Parser) {
        ((Type1Parser) interpreter).setLexerIndex(Type1Parser.END_PFBBLOCK_INDEX);
      }
      break;
    case DEFINEFONT: {
      // key font definefont font
      PSDictionaryObject font = PSUtils.getDictionary(interpreter.operandStackPop());
      PSObject key = interpreter.operandStackPop();
      getFontDirectory(interpreter).addEntry(key, font);
      getParser(interpreter).setType1Font(font);
      interpreter.operandStackPush(font);
      break;
    }
    case FINDFONT: {
      // key findfont font: only fonts defined by the same program can be found
      PSObject key = interpreter.operandStackPop();
      PSObject font = getFontDirectory(interpreter).getValue(key);
      if (font == null) {
        throw new PostscriptException(PostscriptException.Type.EXTERNALFONTLOADERROR, "font " + key + " not available");
      }
      interpreter.operandStackPush(font);
      break;
    }
    case EXECUTEONLY:
    case NOACCESS: {
      PSObject obj = interpreter.operandStackPop();
      obj.makeReadonly();
      interpreter.operandStackPush(obj);
      break;
    }
    default:
      throw new PostscriptException(PostscriptException.Type.UNREGISTERED, "operand \"" + type.name() + "\" not available");
    }
  }

  private static Type1Parser getParser(IPostscriptInterpreter interpreter) {
    if (!(interpreter instanceof Type1Parser)) {
      throw new PostscriptException(PostscriptException.Type.UNDEFINED, "not in a Type 1 font program");
    }
    return (Type1Parser) interpreter;
  }

  private static PSDictionaryObject getFontDirectory(IPostscriptInterpreter interpreter) {
    return PSUtils.getDictionary(interpreter.getObjectForKey(FONT_DIRECTORY));
  }

  @Override
  public PSNameObject getName() {
    return PSUtils.getNameFromString(type.name().toLowerCase());
  }

  /**
   * Adds the operators and StandardEncoding to the given dictionary.
   */
  public static void install(PSDictionaryObject dict) {
    for (Type type : Type.values()) {
      Type1Operators op = new Type1Operators(type);
      dict.addEntry(op.getName(), op);
    }
    dict.addEntry(PSUtils.getNameFromString("StandardEncoding"), StandardEncoding.getInstance());
  }
}
