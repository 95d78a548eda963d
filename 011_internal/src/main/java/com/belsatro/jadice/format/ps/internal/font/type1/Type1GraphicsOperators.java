/*
 * Provides a small set of PostScript path, graphics-state and matrix operators that take their
 * operands from the interpreter's operand stack and push their results back onto it. install
 * registers one instance for each enum constant in a dictionary, under the constant's lowercased
 * name. The path operators draw on the current graphics state's path through its CTM. gsave and
 * grestore push and pop graphics-state clones while carrying the charstring current point across.
 * Points are popped y first and pushed x first, matching PostScript operand order.
 */
package com.belsatro.jadice.format.ps.internal.font.type1;

import com.belsatro.jadice.format.ps.internal.GraphicsState;
import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSArrayObject;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSRealObject;
import com.belsatro.jadice.format.ps.internal.operators.PSOperator;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

/**
 * The PostScript graphics operators that the OtherSubrs procedures of Type 1 fonts run, e.g. the
 * flex procedures (Adobe Type 1 Font Format, chapter 8). They work on the path of the current
 * graphics state. The charstring current point ({@link GraphicsState#getCurrentPoint()}) belongs
 * to the charstring interpreter, as in the specification: newpath, moveto, gsave and grestore leave
 * it as it is, so rmoveto stays relative to the previous flex point.
 */
public class Type1GraphicsOperators extends PSOperator {

  /**
   * The lowercased constant names are the operator names.
   */
  public enum Type {
    /**
     * getName lowercases these names, so renaming a constant renames the PostScript operator.
     */
    GSAVE, GRESTORE, NEWPATH, MOVETO, LINETO, CURVETO, CURRENTPOINT, MATRIX, CURRENTMATRIX, TRANSFORM, DTRANSFORM,
    ITRANSFORM
  }

  private final Type type;

  public Type1GraphicsOperators(Type type) {
    this.type = type;
  }

  @Override
  public void execute(IPostscriptInterpreter interpreter) throws PostscriptException {
    GraphicsState gs = interpreter.getGraphicsState();
    switch (type) {
    case GSAVE:
      try {
        // A clone is pushed, so the saved state is a separate object from the current one.
        interpreter.graphicsStateStackPush((GraphicsState) gs.clone());
      } catch (CloneNotSupportedException e) {
        throw new PostscriptException(PostscriptException.Type.UNREGISTERED, e);
      }
      break;
    case GRESTORE:
      // a grestore without gsave does nothing
      if (interpreter.graphicsStateStackSize() > 1) {
        interpreter.graphicsStateStackPop();
        // gs still refers to the state that was current before the pop, so the restored state
        // takes over its charstring current point.
        interpreter.getGraphicsState().getCurrentPoint().setLocation(gs.getCurrentPoint());
      }
      break;
    case NEWPATH:
      gs.getPath().reset();
      break;
    case MOVETO: {
      // The user-space point goes into the path through the CTM. The charstring current point
      // stays untouched.
      Point2D p = gs.getCurrentCTM().transform(popPoint(interpreter), null);
      gs.getPath().moveTo((float) p.getX(), (float) p.getY());
      break;
    }
    case LINETO:
      gs.lineTo(popPoint(interpreter));
      break;
    case CURVETO: {
      // The operands are x1 y1 x2 y2 x3 y3 with x3 y3 on top, so p3 is popped first and the third
      // pop, inside the call, yields p1.
      Point2D p3 = popPoint(interpreter);
      Point2D p2 = popPoint(interpreter);
      gs.curveTo(popPoint(interpreter), p2, p3);
      break;
    }
    case CURRENTPOINT: {
      Point2D p = gs.getCurrentPointUserCoord();
      // getCurrentPointUserCoord returns null when there is no current point, which raises
      // nocurrentpoint.
      if (p == null) {
        throw new PostscriptException(PostscriptException.Type.NOCURRENTPOINT, "currentpoint");
      }
      pushPoint(interpreter, p);
      break;
    }
    case MATRIX:
      // Pushes a fresh identity matrix as a six-element array, [1 0 0 1 0 0].
      interpreter.operandStackPush(toArray(new AffineTransform()));
      break;
    case CURRENTMATRIX: {
      // Overwrites the popped array in place with the CTM values and pushes the same array back.
      PSArrayObject matrix = PSUtils.getArray(interpreter.operandStackPop());
      double[] values = gs.getCurrentCTMMatrix();
      for (int i = 0; i < values.length; i++) {
        matrix.setObject(i, new PSRealObject(values[i]));
      }
      interpreter.operandStackPush(matrix);
      break;
    }
    case TRANSFORM:
    case DTRANSFORM:
    case ITRANSFORM: {
      // x y op, with the CTM
      AffineTransform t = gs.getCurrentCTM();
      Point2D p = popPoint(interpreter);
      try {
        // transform applies the whole CTM, dtransform only its linear part, and itransform the
        // inverse. For example, with a CTM that translates by (10, 0), the point (1, 2) gives (11,
        // 2), (1, 2) and (-9, 2) respectively.
        pushPoint(interpreter, type == Type.TRANSFORM ? t.transform(p, null)
            : type == Type.DTRANSFORM ? t.deltaTransform(p, null) : t.inverseTransform(p, null));
      } catch (NoninvertibleTransformException e) {
        // Only inverseTransform can throw this, when the CTM is singular.
        throw new PostscriptException(PostscriptException.Type.UNDEFINEDRESULT, e);
      }
      break;
    }
    default:
      throw new PostscriptException(PostscriptException.Type.UNREGISTERED, "operand \"" + type.name() + "\" not available");
    }
  }

  private static Point2D popPoint(IPostscriptInterpreter interpreter) {
    // y is on top of the stack, so it is popped before x.
    double y = PSUtils.getNumber(interpreter.operandStackPop()).getDouble();
    double x = PSUtils.getNumber(interpreter.operandStackPop()).getDouble();
    return new Point2D.Double(x, y);
  }

  private static void pushPoint(IPostscriptInterpreter interpreter, Point2D p) {
    interpreter.operandStackPush(new PSRealObject(p.getX()));
    interpreter.operandStackPush(new PSRealObject(p.getY()));
  }

  private static PSArrayObject toArray(AffineTransform t) {
    double[] values = new double[6];
    // getMatrix fills the array in the order m00 m10 m01 m11 m02 m12, which matches the PostScript
    // order [a b c d tx ty].
    t.getMatrix(values);
    PSArrayObject matrix = new PSArrayObject(values.length);
    for (double value : values) {
      matrix.add(new PSRealObject(value));
    }
    return matrix;
  }

  @Override
  public PSNameObject getName() {
    return PSUtils.getNameFromString(type.name().toLowerCase());
  }

  public static void install(PSDictionaryObject dict) {
    for (Type type : Type.values()) {
      Type1GraphicsOperators op = new Type1GraphicsOperators(type);
      dict.addEntry(op.getName(), op);
    }
  }
}
