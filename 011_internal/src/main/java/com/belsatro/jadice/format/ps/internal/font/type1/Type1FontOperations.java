package com.belsatro.jadice.format.ps.internal.font.type1;

import com.belsatro.jadice.format.ps.internal.GraphicsState;
import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.cmap.StandardEncoding;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.font.cff.Type2CharStringInterpreter;
import com.belsatro.jadice.format.ps.internal.font.cff.Type2Operations;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.operators.ArithmeticOperators;
import com.belsatro.jadice.format.ps.internal.operators.PSOperator;
import com.belsatro.jadice.format.ps.internal.operators.StackOperationOperators;
import com.belsatro.util.base.collections.IntHashtable;

import java.awt.geom.AffineTransform;

/**
 * The Type 1 charstring operators (Adobe Type 1 Font Format, chapter 6) of one font, keyed by
 * opcode. Their operands are on the build char stack. Operators that Type 1 shares with Type 2
 * run the Type 2 implementation against that stack; hints are dropped.
 */
public class Type1FontOperations extends PSOperator {

  /**
   * The operators with a Type 1 behaviour of their own; the lowercased names are the operator names.
   */
  enum Type {
    CLOSEPATH, CALLSUBR, HSBW, ENDCHAR, SEAC, SBW, CALLOTHERSUBR, POP, SETCURRENTPOINT
  }

  private final Type type;

  private final Type1Font font;

  private Type1FontOperations(Type type, Type1Font font) {
    this.type = type;
    this.font = font;
  }

  public static IntHashtable<PSOperator> getSingleByteOperations(Type1Font font) {
    IntHashtable<PSOperator> ops = new IntHashtable<PSOperator>();
    ops.put(1, clearing()); // hstem
    ops.put(3, clearing()); // vstem
    ops.put(4, onBuildCharStack(new Type2Operations.VMOVETO()));
    ops.put(5, onBuildCharStack(new Type2Operations.RLINETO()));
    ops.put(6, onBuildCharStack(new Type2Operations.HLINETO()));
    ops.put(7, onBuildCharStack(new Type2Operations.VLINETO()));
    ops.put(8, onBuildCharStack(new Type2Operations.RRCURVETO()));
    ops.put(9, new Type1FontOperations(Type.CLOSEPATH, font));
    ops.put(10, new Type1FontOperations(Type.CALLSUBR, font));
    ops.put(13, new Type1FontOperations(Type.HSBW, font));
    ops.put(14, new Type1FontOperations(Type.ENDCHAR, font));
    ops.put(21, onBuildCharStack(new Type2Operations.RMOVETO()));
    ops.put(22, onBuildCharStack(new Type2Operations.HMOVETO()));
    ops.put(30, onBuildCharStack(new Type2Operations.VHCURVETO()));
    ops.put(31, onBuildCharStack(new Type2Operations.HVCURVETO()));
    return ops;
  }

  /**
   * The operators after the escape byte 12.
   */
  public static IntHashtable<PSOperator> getDoubleByteOperations(Type1Font font) {
    IntHashtable<PSOperator> ops = new IntHashtable<PSOperator>();
    ops.put(0, clearing()); // dotsection
    ops.put(1, clearing()); // vstem3
    ops.put(2, clearing()); // hstem3
    ops.put(6, new Type1FontOperations(Type.SEAC, font));
    ops.put(7, new Type1FontOperations(Type.SBW, font));
    ops.put(12, onBuildCharStack(new ArithmeticOperators(ArithmeticOperators.OperationType.DIV)));
    ops.put(16, new Type1FontOperations(Type.CALLOTHERSUBR, font));
    ops.put(17, new Type1FontOperations(Type.POP, font));
    ops.put(33, new Type1FontOperations(Type.SETCURRENTPOINT, font));
    return ops;
  }

  private static PSOperator onBuildCharStack(PSOperator operator) {
    return new Type1BuildCharPSOperatorWrapper(operator);
  }

  private static PSOperator clearing() {
    return onBuildCharStack(new StackOperationOperators(StackOperationOperators.OperationType.CLEAR));
  }

  @Override
  public void execute(IPostscriptInterpreter interpreter) throws PostscriptException {
    GraphicsState gs = interpreter.getGraphicsState();
    switch (type) {
    case CLOSEPATH:
    case ENDCHAR:
      // closes the last subpath, if any (a space has none)
      gs.closePath();
      break;
    case CALLSUBR: {
      byte[] subr = font.getSubrsByIndex(popInt(interpreter));
      if (subr != null) {
        ((Type2CharStringInterpreter) interpreter).process(new Type1CharStringParser(subr,
            font.getSingleByteFontOperations(), font.getDoubleByteFontOperations()));
      }
      return;
    }
    case HSBW:
    case SBW: {
      // sbx wx hsbw, sbx sby wx wy sbw: the side bearing point becomes the current point
      float wy = type == Type.SBW ? popFloat(interpreter) : 0;
      float wx = popFloat(interpreter);
      float sby = type == Type.SBW ? popFloat(interpreter) : 0;
      gs.getCurrentPoint().setLocation(popFloat(interpreter), sby);
      gs.setWidth(wx);
      gs.setWidthInitialized();
      gs.setHeight(wy);
      gs.setHeightInitialized();
      break;
    }
    case SEAC: {
      // asb adx ady bchar achar seac: the accent's origin goes to (adx - asb + sbx, ady)
      String accent = getStandardName(popInt(interpreter));
      String base = getStandardName(popInt(interpreter));
      float ady = popFloat(interpreter);
      float adx = popFloat(interpreter);
      float asb = popFloat(interpreter);
      gs.getPath().append(font.getCharacterPath(base), false);
      gs.getPath().append(font.getCharacterPath(accent).getPathIterator(
          AffineTransform.getTranslateInstance(adx - asb + gs.getCurrentPoint().x, ady)), false);
      break;
    }
    case CALLOTHERSUBR: {
      // arg1 ... argn n othersubr# callothersubr: the arguments go to the operand stack, argn
      // first, so arg1 ends up on top
      int otherSubr = popInt(interpreter);
      for (int n = popInt(interpreter); n > 0; n--) {
        interpreter.operandStackPush(interpreter.buildCharStackPop());
      }
      interpreter.execute(font.getOtherSubrsByIndex(otherSubr));
      return;
    }
    case POP:
      // takes a result of an OtherSubr from the operand stack
      interpreter.buildCharStackPush(interpreter.operandStackPop());
      return;
    case SETCURRENTPOINT: {
      float y = popFloat(interpreter);
      gs.getCurrentPoint().setLocation(popFloat(interpreter), y);
      break;
    }
    default:
      throw new PostscriptException(PostscriptException.Type.UNREGISTERED, "operand \"" + type.name() + "\" not available");
    }
    interpreter.buildCharStackClear();
  }

  private static int popInt(IPostscriptInterpreter interpreter) {
    return PSUtils.getNumber(interpreter.buildCharStackPop()).getInteger();
  }

  private static float popFloat(IPostscriptInterpreter interpreter) {
    return PSUtils.getNumber(interpreter.buildCharStackPop()).getFloat();
  }

  private static String getStandardName(int code) {
    return ((PSNameObject) StandardEncoding.getInstance().getObject(code)).getName();
  }

  @Override
  public PSNameObject getName() {
    return PSUtils.getNameFromString(type.name().toLowerCase());
  }
}
