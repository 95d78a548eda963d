/*
 * Runs Type 2 charstring operators as PSOperator subclasses inside an IPostscriptInterpreter,
 * building glyph outlines and reading hint operators. The drawing operators start the same way:
 * getStackValues copies the whole operand stack into an int array. They then add relative deltas
 * to the graphics state's current point and append lines or cubic curves to its GeneralPath. At
 * the end they clear the stack so the next operator starts empty. Shared state lives in the
 * GraphicsState and is changed in place: the path, the current point, a once-only width, the hint
 * mask bit count and a segment count. The stem operators must run before hintmask and cntrmask,
 * because the mask length those two skip depends on the accumulated stem count.
 */
package com.belsatro.jadice.format.ps.internal.font.cff;

import com.belsatro.jadice.format.ps.internal.GraphicsState;
import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSIntegerObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNumberObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;
import com.belsatro.jadice.format.ps.internal.objects.PSRealObject;
import com.belsatro.jadice.format.ps.internal.operators.ConditionalOperators;
import com.belsatro.jadice.format.ps.internal.operators.LogicalOperators;
import com.belsatro.jadice.format.ps.internal.operators.PSOperator;
import com.belsatro.jadice.format.ps.internal.operators.StackOperationOperators;

import java.awt.Point;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.GeneralPath;

/**
 * Holds only static members; none of the nested operator classes has fields except
 * IfElseOperation, so one instance of each can be shared.
 */
public class Type2Operations
{
  protected static final boolean DEBUG = false;

  //  debugging
  public static final void DEBUG_ENTER(PSOperator op, IPostscriptInterpreter _interpreter)
  {
  }

  /**
   * Has an empty body, as does DEBUG_ENTER, so the paired calls in the execute methods have no
   * effect.
   */
  public static final void DEBUG_LEAVE(IPostscriptInterpreter _interpreter)
  {
  }

  //  sub methods

  protected static void initWidth(IPostscriptInterpreter _interpreter, int _width)
  {
    // Records the glyph width only the first time any operator supplies one; once the flag reports
    // true, later calls leave the stored width unchanged.
    final GraphicsState gs = getGraphicsState(_interpreter);
    if (gs.isWidthInitialized())
      return;
    gs.setWidth(_width);
    gs.setWidthInitialized();
  }

  public static int[] getStackValues(IPostscriptInterpreter _interpreter)
  {
    // Fills the array from the highest index down, converting each stack entry through
    // PSNumberObject.getInteger. A non-number entry throws ClassCastException. The operators below
    // read vals[0] as the leading (width) operand and the last elements as the final deltas.
    int[] vals = new int[_interpreter.operandStackSize()];
    for (int i = vals.length - 1; i >= 0; i--)
      vals[i] = ((PSNumberObject) _interpreter.operandStackGet(i)).getInteger();
    return vals;
  }

  /**
   * The path is the graphics state's own object, so every append or lineTo here shows up directly
   * in the glyph outline.
   */
  public static GeneralPath getPath(IPostscriptInterpreter _interpreter)
  {
    return getGraphicsState(_interpreter).getPath();
  }

  public static GraphicsState getGraphicsState(IPostscriptInterpreter _interpreter)
  {
    return _interpreter.getGraphicsState();
  }

  /**
   * Operators move this point with setLocation on the returned object and never store it back, so
   * the next operator continues from the updated position.
   */
  public static Point getCurrentPoint(IPostscriptInterpreter _interpreter)
  {
    return getGraphicsState(_interpreter).getCurrentPoint();
  }

  public static boolean isOpen(GeneralPath path)
  {
    // Reports true whenever the path holds any segment at all, including a subpath that is already
    // closed; an empty path returns false.
    return !path.getPathIterator(null).isDone();
  }

  public static void closePath(GeneralPath path)
  {
    path.closePath();
  }

  //  definition PSOperator
  public static class RETURN extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("return");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      // Touches neither the stack nor the path.
      DEBUG_ENTER(this, _interpreter);
      DEBUG_LEAVE(_interpreter);
    }
  }

  //  definition PSOperator
  public static class CLEAR_STACK extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("clearstack");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      // Writes this notice to standard error every time the operator runs, before the stack is
      // cleared.
      System.err.println("------> " + getName() + " not tested !!!");
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
    }
  }

  //  definition PSOperator
  public static class RMOVETO extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("rmoveto");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      // Needs at least two operands: the last two are dx and dy, and a third, leading value is
      // taken as the width. Example: stack 50 10 20 records width 50 and moves the point by (10,
      // 20).
      final int[] vals = getStackValues(_interpreter);
      final int size = vals.length;
      final GeneralPath path = getPath(_interpreter);
      final Point currentPoint = getCurrentPoint(_interpreter);
      // Closing first ends the previous subpath, so each moveto begins a new one; on an empty path
      // nothing is closed.
      if (isOpen(path))
        closePath(path);
      // Coordinates are java.awt.Point ints, so all positions accumulate as integer sums of the
      // deltas.
      currentPoint.setLocation(currentPoint.x + vals[size - 2], currentPoint.y + vals[size - 1]);
      path.moveTo(currentPoint.x, currentPoint.y);
      //  optional "width"

      if (size > 2)
        initWidth(_interpreter, vals[0]);
      // The stack is cleared only after the width is read, because initWidth takes vals[0], which
      // the clear would discard.
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
      // Only the three moveto operators increase the segment count, so it counts subpaths started,
      // not curves or lines.
      getGraphicsState(_interpreter).increaseSegmentCount();
    }
  }

  //  definition PSOperator
  public static class HMOVETO extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("hmoveto");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      // Uses only the last operand as dx; a second, leading operand is the width. Example: stack
      // 60 15 records width 60 and moves 15 to the right.
      final int[] vals = getStackValues(_interpreter);
      final int size = vals.length;
      final GeneralPath path = getPath(_interpreter);
      final Point currentPoint = getCurrentPoint(_interpreter);
      if (isOpen(path))
        closePath(path);
      currentPoint.setLocation(currentPoint.x + vals[size - 1], currentPoint.y);
      path.moveTo(currentPoint.x, currentPoint.y);
      //  optional "width"

      if (size > 1)
        initWidth(_interpreter, vals[0]);
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
      getGraphicsState(_interpreter).increaseSegmentCount();
    }
  }

  //  definition PSOperator
  public static class VMOVETO extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("vmoveto");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      // Mirrors hmoveto on the y axis: the last operand is dy, and with two operands vals[0] is
      // the width.
      final int[] vals = getStackValues(_interpreter);
      final int size = vals.length;
      final GeneralPath path = getPath(_interpreter);
      final Point currentPoint = getCurrentPoint(_interpreter);
      if (isOpen(path))
        closePath(path);
      currentPoint.setLocation(currentPoint.x, currentPoint.y + vals[size - 1]);
      path.moveTo(currentPoint.x, currentPoint.y);
      //  optional "width"

      if (size > 1)
        initWidth(_interpreter, vals[0]);
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
      getGraphicsState(_interpreter).increaseSegmentCount();
    }
  }

  //  definition PSOperator
  public static class RLINETO extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("rlineto");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      final int[] vals = getStackValues(_interpreter);
      final int size = vals.length;
      final GeneralPath path = getPath(_interpreter);
      // Operands are consumed in dx, dy pairs, and each pair draws one line from the point left by
      // the previous pair. An odd count makes vals[i + 1] reach past the array and throws
      // ArrayIndexOutOfBoundsException.
      final Point currentPoint = getCurrentPoint(_interpreter);
      //  ( dx1 dy1 (dxi dyi)* ) =>
      for (int i = 0; i < size; i += 2)
      {
        currentPoint.setLocation(currentPoint.x + vals[i + 0], currentPoint.y + vals[i + 1]);
        path.lineTo(currentPoint.x, currentPoint.y);
      }
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
    }
  }

  //  definition PSOperator
  public static class HLINETO extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("hlineto");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      final int[] vals = getStackValues(_interpreter);
      final int size = vals.length;
      final GeneralPath path = getPath(_interpreter);
      final Point currentPoint = getCurrentPoint(_interpreter);
      // An odd count starts with a horizontal line, then alternates vertical and horizontal.
      // Example: 10 20 30 goes right 10, then up 20, then right 30.
      if ((size % 2) == 1)
      //  dx1  (dyi dxi)* =>
      {
        currentPoint.setLocation(currentPoint.x + vals[0], currentPoint.y);
        path.lineTo(currentPoint.x, currentPoint.y);
        // Starts at 1 because vals[0] was already used for the opening horizontal line, so each
        // pair here is (dy, dx).
        for (int i = 1; i < size; i += 2)
        {
          currentPoint.setLocation(currentPoint.x, currentPoint.y + vals[i + 0]);
          path.lineTo(currentPoint.x, currentPoint.y);
          currentPoint.setLocation(currentPoint.x + vals[i + 1], currentPoint.y);
          path.lineTo(currentPoint.x, currentPoint.y);
        }
      }
      else
      //  (dxi dyi)+ =>
      {
        // With an even count each pair draws a horizontal line followed by a vertical one, so the
        // direction still alternates across pairs.
        for (int i = 0; i < size; i += 2)
        {
          currentPoint.setLocation(currentPoint.x + vals[i + 0], currentPoint.y);
          path.lineTo(currentPoint.x, currentPoint.y);
          currentPoint.setLocation(currentPoint.x, currentPoint.y + vals[i + 1]);
          path.lineTo(currentPoint.x, currentPoint.y);
        }
      }
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
    }
  }

  //  definition PSOperator
  public static class VLINETO extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("vlineto");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      final int[] vals = getStackValues(_interpreter);
      final int size = vals.length;
      final GeneralPath path = getPath(_interpreter);
      final Point currentPoint = getCurrentPoint(_interpreter);
      // Same alternation as hlineto with the axes swapped: an odd count opens with a vertical line
      // taken from vals[0].
      if ((size % 2) == 1)
      //  dy1  (dxi dyi)* =>
      {
        currentPoint.setLocation(currentPoint.x, currentPoint.y + vals[0]);
        path.lineTo(currentPoint.x, currentPoint.y);
        for (int i = 1; i < size; i += 2)
        {
          currentPoint.setLocation(currentPoint.x + vals[i + 0], currentPoint.y);
          path.lineTo(currentPoint.x, currentPoint.y);
          currentPoint.setLocation(currentPoint.x, currentPoint.y + vals[i + 1]);
          path.lineTo(currentPoint.x, currentPoint.y);
        }
      }
      else
      //  (dyi dxi)+ =>
      {
        // Even count: each pair draws a vertical line, then a horizontal one.
        for (int i = 0; i < size; i += 2)
        {
          currentPoint.setLocation(currentPoint.x, currentPoint.y + vals[i + 0]);
          path.lineTo(currentPoint.x, currentPoint.y);
          currentPoint.setLocation(currentPoint.x + vals[i + 1], currentPoint.y);
          path.lineTo(currentPoint.x, currentPoint.y);
        }
      }
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
    }
  }

  //  definition PSOperator
  public static class RRCURVETO extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("rrcurveto");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      final int[] vals = getStackValues(_interpreter);
      final int size = vals.length;
      final GeneralPath path = getPath(_interpreter);
      //  here we have multiple of six
      //  dxi  dyi  dxi  dyi  dxi  dyi	=>	bézier curve
      for (int i = 0; i < size; i += 6)
      {
        // Each group of six deltas is chained: every control point is offset from the one before
        // it, not from the curve start. Example from (0,0) with 10 0 10 10 0 10: p1 (10,0), p2
        // (20,10), p3 (20,20).
        Point[] p = new Point[4];
        // Reread each pass because the previous curve moved the current point to its end point,
        // which becomes p[0] here.
        final Point currentPoint = getCurrentPoint(_interpreter);
        p[0] = new Point(currentPoint.x, currentPoint.y);
        p[1] = new Point(p[0].x + vals[i + 0], p[0].y + vals[i + 1]);
        p[2] = new Point(p[1].x + vals[i + 2], p[1].y + vals[i + 3]);
        p[3] = new Point(p[2].x + vals[i + 4], p[2].y + vals[i + 5]);
        currentPoint.setLocation(p[3].x, p[3].y);
        // With connect true, CubicCurve2D's initial moveTo becomes a lineTo to p[0]. Because p[0]
        // equals the path's last point, the curve continues the current subpath instead of
        // starting a new one.
        path.append(new CubicCurve2D.Float(p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y), true);
      }
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
    }
  }

  //  definition PSOperator
  public static class HHCURVETO extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("hhcurveto");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      final int[] vals = getStackValues(_interpreter);
      final int size = vals.length;
      final GeneralPath path = getPath(_interpreter);
      //  dy1?  (dxa  dxb  dyb  dxc)+  =>
      if ((size % 2) == 1)
      {
        // An odd count means the first curve carries an extra leading dy that tilts its first
        // control point. The remaining groups of four start flat and end flat.
        Point[] p = new Point[4];
        final Point currentPoint = getCurrentPoint(_interpreter);
        p[0] = new Point(currentPoint.x, currentPoint.y);
        // vals[0] is the optional dy1 and vals[1] is dxa. Example: 5 10 20 30 40 from (0,0) gives
        // p1 (10,5), p2 (30,35), p3 (70,35).
        p[1] = new Point(p[0].x + vals[1], p[0].y + vals[0]);
        p[2] = new Point(p[1].x + vals[2], p[1].y + vals[3]);
        p[3] = new Point(p[2].x + vals[4], p[2].y);
        currentPoint.setLocation(p[3].x, p[3].y);
        path.append(new CubicCurve2D.Float(p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y), true);
        // Five values fill exactly the first curve; any further values form groups of four
        // starting at index 5.
        if (size > 5)
        {
          for (int i = 5; i < size; i += 4)
          {
            p = new Point[4];
            final Point currentPoint1 = getCurrentPoint(_interpreter);
            p[0] = new Point(currentPoint1.x, currentPoint1.y);
            p[1] = new Point(p[0].x + vals[i + 0], p[0].y);
            p[2] = new Point(p[1].x + vals[i + 1], p[1].y + vals[i + 2]);
            p[3] = new Point(p[2].x + vals[i + 3], p[2].y);
            currentPoint1.setLocation(p[3].x, p[3].y);
            path.append(new CubicCurve2D.Float(p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y), true);
          }
        }
      }
      else
      {
        // Even count: every group of four is dxa dxb dyb dxc, with p1 and p3 on the same y as the
        // point before them.
        for (int i = 0; i < size; i += 4)
        {
          Point[] p = new Point[4];
          final Point currentPoint = getCurrentPoint(_interpreter);
          p[0] = new Point(currentPoint.x, currentPoint.y);
          p[1] = new Point(p[0].x + vals[i + 0], p[0].y);
          p[2] = new Point(p[1].x + vals[i + 1], p[1].y + vals[i + 2]);
          p[3] = new Point(p[2].x + vals[i + 3], p[2].y);
          currentPoint.setLocation(p[3].x, p[3].y);
          path.append(new CubicCurve2D.Float(p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y), true);
        }
      }
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
    }
  }

  //  definition PSOperator
  public static class VVCURVETO extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("vvcurveto");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      final int[] vals = getStackValues(_interpreter);
      final int size = vals.length;
      final GeneralPath path = getPath(_interpreter);
      //  dx1?  (dya  dxb  dyb  dyc)+  =>
      if ((size % 2) == 1)
      {
        // Mirror of hhcurveto: an odd count supplies a leading dx1 that offsets the first control
        // point horizontally.
        Point[] p = new Point[4];
        final Point currentPoint = getCurrentPoint(_interpreter);
        p[0] = new Point(currentPoint.x, currentPoint.y);
        // vals[0] is dx1 and vals[1] is dya. The end point p3 then moves only vertically by
        // vals[4].
        p[1] = new Point(p[0].x + vals[0], p[0].y + vals[1]);
        p[2] = new Point(p[1].x + vals[2], p[1].y + vals[3]);
        p[3] = new Point(p[2].x, p[2].y + vals[4]);
        currentPoint.setLocation(p[3].x, p[3].y);
        path.append(new CubicCurve2D.Float(p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y), true);
        if (size > 5)
        {
          // After the first five values, each group of four is dya dxb dyb dyc, starting at index
          // 5.
          for (int i = 5; i < size; i += 4)
          {
            p = new Point[4];
            final Point currentPoint1 = getCurrentPoint(_interpreter);
            p[0] = new Point(currentPoint1.x, currentPoint1.y);
            p[1] = new Point(p[0].x, p[0].y + vals[i + 0]);
            p[2] = new Point(p[1].x + vals[i + 1], p[1].y + vals[i + 2]);
            p[3] = new Point(p[2].x, p[2].y + vals[i + 3]);
            currentPoint1.setLocation(p[3].x, p[3].y);
            path.append(new CubicCurve2D.Float(p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y), true);
          }
        }
      }
      else
      {
        // Even count: each curve leaves vertically and arrives vertically, so p1 and p3 share x
        // with the point before them.
        for (int i = 0; i < size; i += 4)
        {
          Point[] p = new Point[4];
          final Point currentPoint = getCurrentPoint(_interpreter);
          p[0] = new Point(currentPoint.x, currentPoint.y);
          p[1] = new Point(p[0].x, p[0].y + vals[i + 0]);
          p[2] = new Point(p[1].x + vals[i + 1], p[1].y + vals[i + 2]);
          p[3] = new Point(p[2].x, p[2].y + vals[i + 3]);
          currentPoint.setLocation(p[3].x, p[3].y);
          path.append(new CubicCurve2D.Float(p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y), true);
        }
      }
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
    }
  }

  //  definition PSOperator
  public static class HVCURVETO extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("hvcurveto");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      final int[] vals = getStackValues(_interpreter);
      final int size = vals.length;
      final GeneralPath path = getPath(_interpreter);
      // A remainder of 4 or 5 modulo 8 means a lone horizontal-start curve comes first. Other
      // counts are read as whole groups of eight, each forming a horizontal-start curve followed
      // by a vertical-start one.
      if (((size % 8) == 4) || ((size % 8) == 5))
      //  dx1  dx2  dy2  dy3  (dya  dxb  dyb  dxc  dxd  dxe  dye  dyf)*  dxf?  =>
      {
        Point[] p = new Point[4];
        final Point currentPoint = getCurrentPoint(_interpreter);
        p[0] = new Point(currentPoint.x, currentPoint.y);
        // The first curve leaves horizontally (p1 has only dx1) and ends vertically (p3 has only
        // dy3), so its four values are dx1 dx2 dy2 dy3.
        p[1] = new Point(p[0].x + vals[0], p[0].y);
        p[2] = new Point(p[1].x + vals[1], p[1].y + vals[2]);
        p[3] = new Point(p[2].x, p[2].y + vals[3]);
        // Only a count of exactly five adds the trailing dxf here. For longer counts dxf belongs
        // to the last group of the loop below.
        if ((size == 5))
          //  dxf
          p[3] = new Point(p[3].x + vals[4], p[3].y);
        currentPoint.setLocation(p[3].x, p[3].y);
        path.append(new CubicCurve2D.Float(p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y), true);
        if (size > 5)
        {
          // Runs over groups of eight starting after the first curve, and stops before the one
          // trailing value when the count is odd. Example: 13 values use 0-3 for the first curve,
          // 4-11 for one loop pass, and 12 as dxf.
          for (int i = 4; i < (size - (size % 4)); i += 8)
          {
            p = new Point[8];
            final Point currentPoint1 = getCurrentPoint(_interpreter);
            p[0] = new Point(currentPoint1.x, currentPoint1.y);
            p[1] = new Point(p[0].x, p[0].y + vals[i + 0]);
            p[2] = new Point(p[1].x + vals[i + 1], p[1].y + vals[i + 2]);
            p[3] = new Point(p[2].x + vals[i + 3], p[2].y);
            p[4] = new Point(p[3].x + vals[i + 4], p[3].y);
            p[5] = new Point(p[4].x + vals[i + 5], p[4].y + vals[i + 6]);
            p[6] = new Point(p[5].x, p[5].y + vals[i + 7]);
            //  dxf
            if (((size % 4) == 1) && ((i + 8 + (size % 4)) >= size))
              p[6] = new Point(p[6].x + vals[i + 8], p[6].y);
            // The pair of curves meets at p[3]; the second curve ends at p[6], which becomes the
            // new current point.
            currentPoint1.setLocation(p[6].x, p[6].y);
            path.append(new CubicCurve2D.Float(p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y), true);
            path.append(new CubicCurve2D.Float(p[3].x, p[3].y, p[4].x, p[4].y, p[5].x, p[5].y, p[6].x, p[6].y), true);
          }
        }
      }
      else
      //  (dxa  dxb  dyb  dyc  dyd  dxe  dye  dxf)+  dyf?  =>
      {
        // Each group of eight draws a horizontal-start curve, then a vertical-start one. Example:
        // 9 values give bound 8, a single pass with i 0, and 0 + 8 + 1 >= 9 is true, so vals[8] is
        // added as dyf.
        for (int i = 0; i < (size - (size % 4)); i += 8)
        {
          Point[] p = new Point[8];
          final Point currentPoint = getCurrentPoint(_interpreter);
          p[0] = new Point(currentPoint.x, currentPoint.y);
          p[1] = new Point(p[0].x + vals[i + 0], p[0].y);
          p[2] = new Point(p[1].x + vals[i + 1], p[1].y + vals[i + 2]);
          p[3] = new Point(p[2].x, p[2].y + vals[i + 3]);
          p[4] = new Point(p[3].x, p[3].y + vals[i + 4]);
          p[5] = new Point(p[4].x + vals[i + 5], p[4].y + vals[i + 6]);
          p[6] = new Point(p[5].x + vals[i + 7], p[5].y);
          //  dyf
          if (((size % 4) == 1) && ((i + 8 + (size % 4)) >= size))
            p[6] = new Point(p[6].x, p[6].y + vals[i + 8]);
          // The end-point test is true only in the final pass, since only then does i + 9 reach
          // size; earlier groups keep p[6] unadjusted.
          currentPoint.setLocation(p[6].x, p[6].y);
          path.append(new CubicCurve2D.Float(p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y), true);
          path.append(new CubicCurve2D.Float(p[3].x, p[3].y, p[4].x, p[4].y, p[5].x, p[5].y, p[6].x, p[6].y), true);
        }
      }
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
    }
  }

  //  definition PSOperator
  public static class VHCURVETO extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("vhcurveto");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      final int[] vals = getStackValues(_interpreter);
      final int size = vals.length;
      final GeneralPath path = getPath(_interpreter);
      if (((size % 8) == 4) || ((size % 8) == 5))
      //  dy1  dx2  dy2  dx3  (dxa  dxb  dyb  dyc  dyd  dxe  dye  dxf)*  dyf?	=>
      {
        Point[] p = new Point[4];
        final Point currentPoint = getCurrentPoint(_interpreter);
        p[0] = new Point(currentPoint.x, currentPoint.y);
        // Mirrors hvcurveto: the first curve leaves vertically (dy1 at vals[0]) and ends
        // horizontally (dx3 at vals[3]).
        p[1] = new Point(p[0].x, p[0].y + vals[0]);
        p[2] = new Point(p[1].x + vals[1], p[1].y + vals[2]);
        p[3] = new Point(p[2].x + vals[3], p[2].y);
        // With exactly five values the trailing operand adds to the end point's y.
        if ((size == 5))
          //  dyf
          p[3] = new Point(p[3].x, p[3].y + vals[4]);
        currentPoint.setLocation(p[3].x, p[3].y);
        path.append(new CubicCurve2D.Float(p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y), true);
        if (size > 5)
        {
          // Groups of eight follow the first curve. The first curve of each group starts
          // horizontally because the opening curve ended horizontally.
          for (int i = 4; i < (size - (size % 4)); i += 8)
          {
            p = new Point[8];
            final Point currentPoint1 = getCurrentPoint(_interpreter);
            p[0] = new Point(currentPoint1.x, currentPoint1.y);
            p[1] = new Point(p[0].x + vals[i + 0], p[0].y);
            p[2] = new Point(p[1].x + vals[i + 1], p[1].y + vals[i + 2]);
            p[3] = new Point(p[2].x, p[2].y + vals[i + 3]);
            p[4] = new Point(p[3].x, p[3].y + vals[i + 4]);
            p[5] = new Point(p[4].x + vals[i + 5], p[4].y + vals[i + 6]);
            p[6] = new Point(p[5].x + vals[i + 7], p[5].y);
            //  dyf
            if (((size % 4) == 1) && ((i + 8 + (size % 4)) >= size))
              p[6] = new Point(p[6].x, p[6].y + vals[i + 8]);
            // The dyf added just above applies only in the last pass, the one where i + 9 reaches
            // size.
            currentPoint1.setLocation(p[6].x, p[6].y);
            path.append(new CubicCurve2D.Float(p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y), true);
            path.append(new CubicCurve2D.Float(p[3].x, p[3].y, p[4].x, p[4].y, p[5].x, p[5].y, p[6].x, p[6].y), true);
          }
        }
      }
      //  (dya  dxb  dyb  dxc  dxd  dxe  dye  dyf)+  dxf?  =>
      else
      {
        // Groups of eight: a vertical-start curve, then a horizontal-start one. When the count is
        // one more than a multiple of four, the last value shifts the final end point in x.
        for (int i = 0; i < (size - (size % 4)); i += 8)
        {
          Point[] p = new Point[8];
          final Point currentPoint = getCurrentPoint(_interpreter);
          p[0] = new Point(currentPoint.x, currentPoint.y);
          p[1] = new Point(p[0].x, p[0].y + vals[i + 0]);
          p[2] = new Point(p[1].x + vals[i + 1], p[1].y + vals[i + 2]);
          p[3] = new Point(p[2].x + vals[i + 3], p[2].y);
          p[4] = new Point(p[3].x + vals[i + 4], p[3].y);
          p[5] = new Point(p[4].x + vals[i + 5], p[4].y + vals[i + 6]);
          p[6] = new Point(p[5].x, p[5].y + vals[i + 7]);
          // Same final-group test as above: true only when vals[i + 8] is the single value left
          // after the last full group.
          if (((size % 4) == 1) && ((i + 8 + (size % 4)) >= size))
            p[6] = new Point(p[6].x + vals[i + 8], p[6].y);
          currentPoint.setLocation(p[6].x, p[6].y);
          path.append(new CubicCurve2D.Float(p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y), true);
          path.append(new CubicCurve2D.Float(p[3].x, p[3].y, p[4].x, p[4].y, p[5].x, p[5].y, p[6].x, p[6].y), true);
        }
      }
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
    }
  }

  //  definition PSOperator
  public static class RCURVELINE extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("rcurveline");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      final int[] vals = getStackValues(_interpreter);
      final int size = vals.length;
      final GeneralPath path = getPath(_interpreter);
      //  ( dxi dyi ) curveto, dxi dyi => line
      for (int i = 0; i < (size - 2); i += 6)
      {
        // Curves use all but the last two values in groups of six. Example: 8 values give i 0 (0 <
        // 6) for one curve, then a line using vals[6] and vals[7].
        final Point[] p = new Point[4];
        final Point currentPoint = getCurrentPoint(_interpreter);
        p[0] = new Point(currentPoint.x, currentPoint.y);
        p[1] = new Point(p[0].x + vals[i + 0], p[0].y + vals[i + 1]);
        p[2] = new Point(p[1].x + vals[i + 2], p[1].y + vals[i + 3]);
        p[3] = new Point(p[2].x + vals[i + 4], p[2].y + vals[i + 5]);
        currentPoint.setLocation(p[3].x, p[3].y);
        path.append(new CubicCurve2D.Float(p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y), true);
      }
      // Fetched again after the loop so the closing line starts where the last curve ended.
      final Point currentPoint = getCurrentPoint(_interpreter);
      currentPoint.setLocation(currentPoint.x + vals[size - 2], currentPoint.y + vals[size - 1]);
      path.lineTo(currentPoint.x, currentPoint.y);
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
    }
  }

  //  definition PSOperator
  public static class RLINECURVE extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("rlinecurve");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      final int[] vals = getStackValues(_interpreter);
      final int size = vals.length;
      final GeneralPath path = getPath(_interpreter);
      //  dxi dyi => line, ( dxi dyi ) curveto
      for (int i = 0; i < (size - 6); i += 2)
      {
        // Lines consume pairs up to the last six values, which are kept for the final curve.
        // Example: 10 values draw lines with 0-1 and 2-3, then a curve with 4-9.
        final Point currentPoint = getCurrentPoint(_interpreter);
        currentPoint.setLocation(currentPoint.x + vals[i + 0], currentPoint.y + vals[i + 1]);
        path.lineTo(currentPoint.x, currentPoint.y);
      }
      // The curve's deltas are addressed from the end of the array, so the number of leading line
      // pairs does not shift them.
      final Point[] p = new Point[4];
      final Point currentPoint = getCurrentPoint(_interpreter);
      p[0] = new Point(currentPoint.x, currentPoint.y);
      p[1] = new Point(p[0].x + vals[size - 6], p[0].y + vals[size - 5]);
      p[2] = new Point(p[1].x + vals[size - 4], p[1].y + vals[size - 3]);
      p[3] = new Point(p[2].x + vals[size - 2], p[2].y + vals[size - 1]);
      currentPoint.setLocation(p[3].x, p[3].y);
      path.append(new CubicCurve2D.Float(p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y), true);
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
    }
  }

  //  definition PSOperator
  public static class FLEX extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("flex");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      //  (dx1 dy1 dx2 dy2 dx3  dy3 ) 2* fd  =>
      final int[] vals = getStackValues(_interpreter);
      final GeneralPath path = getPath(_interpreter);
      // Reads exactly twelve deltas, vals[0] to vals[11], as two chained curves meeting at p[3].
      // Any further operand is not read, and both curves are always appended as plain curves.
      final Point[] p = new Point[7];
      final Point currentPoint = getCurrentPoint(_interpreter);
      p[0] = new Point(currentPoint.x, currentPoint.y);
      p[1] = new Point(p[0].x + vals[0], p[0].y + vals[1]);
      p[2] = new Point(p[1].x + vals[2], p[1].y + vals[3]);
      p[3] = new Point(p[2].x + vals[4], p[2].y + vals[5]);
      p[4] = new Point(p[3].x + vals[6], p[3].y + vals[7]);
      p[5] = new Point(p[4].x + vals[8], p[4].y + vals[9]);
      p[6] = new Point(p[5].x + vals[10], p[5].y + vals[11]);
      currentPoint.setLocation(p[6].x, p[6].y);
      path.append(new CubicCurve2D.Float(p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y), true);
      path.append(new CubicCurve2D.Float(p[3].x, p[3].y, p[4].x, p[4].y, p[5].x, p[5].y, p[6].x, p[6].y), true);
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
    }
  }

  //  definition PSOperator
  public static class FLEX1 extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("flex1");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      //  dx1 dy1 dx2 dy2 dx3 dy3 dx4 dy4 dx5 dy5 d6
      final int[] vals = getStackValues(_interpreter);
      final GeneralPath path = getPath(_interpreter);
      final Point[] p = new Point[7];
      // At this point currentPoint still equals p[0], since it is updated only after p[6] is
      // chosen; the branch below uses it as the start coordinate.
      final Point currentPoint = getCurrentPoint(_interpreter);
      p[0] = new Point(currentPoint.x, currentPoint.y);
      p[1] = new Point(p[0].x + vals[0], p[0].y + vals[1]);
      p[2] = new Point(p[1].x + vals[2], p[1].y + vals[3]);
      p[3] = new Point(p[2].x + vals[4], p[2].y + vals[5]);
      p[4] = new Point(p[3].x + vals[6], p[3].y + vals[7]);
      // The last operand decides the end along one axis only. The axis with the larger total
      // travel from p[0] to p[5] takes vals[10], and the other axis returns to the start. Example:
      // p0 (0,0) and p5 (100,10) give p6 (100 + vals[10], 0).
      p[5] = new Point(p[4].x + vals[8], p[4].y + vals[9]);
      // -- where difference is larger:
      if (Math.abs(p[5].x - p[0].x) > Math.abs(p[5].y - p[0].y))
        p[6] = new Point(p[5].x + vals[10], currentPoint.y);
      else
        p[6] = new Point(currentPoint.x, p[5].y + vals[10]);
      // Only now does the shared current point move, to the end of the second curve.
      currentPoint.setLocation(p[6].x, p[6].y);
      path.append(new CubicCurve2D.Float(p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y), true);
      path.append(new CubicCurve2D.Float(p[3].x, p[3].y, p[4].x, p[4].y, p[5].x, p[5].y, p[6].x, p[6].y), true);
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
    }
  }

  //  definition PSOperator
  public static class HFLEX extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("hflex");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      //  dx1  dx2 dy2 dx3 dx4  dx5 dx6
      final int[] vals = getStackValues(_interpreter);
      final GeneralPath path = getPath(_interpreter);
      final Point[] p = new Point[7];
      final Point currentPoint = getCurrentPoint(_interpreter);
      p[0] = new Point(currentPoint.x, currentPoint.y);
      p[1] = new Point(p[0].x + vals[0], p[0].y);
      // vals[2] raises the curve here and is subtracted at p[5], so the end point lands back on
      // the start y. Example: from (0,0) with dy2 20, p2 and p3 sit at y 20 and p5 and p6 at y 0.
      p[2] = new Point(p[1].x + vals[1], p[1].y + vals[2]);
      p[3] = new Point(p[2].x + vals[3], p[2].y);
      p[4] = new Point(p[3].x + vals[4], p[3].y);
      // Seven operands are read; every other point moves only in x.
      p[5] = new Point(p[4].x + vals[5], p[4].y - vals[2]);
      p[6] = new Point(p[5].x + vals[6], p[5].y);
      currentPoint.setLocation(p[6].x, p[6].y);
      path.append(new CubicCurve2D.Float(p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y), true);
      path.append(new CubicCurve2D.Float(p[3].x, p[3].y, p[4].x, p[4].y, p[5].x, p[5].y, p[6].x, p[6].y), true);
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
    }
  }

  //  definition PSOperator
  public static class HFLEX1 extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("hflex1");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      //  dx1	dy1	dx2	dy2	dx3 dx4	 dx5  dy5 dx6
      final int[] vals = getStackValues(_interpreter);
      final GeneralPath path = getPath(_interpreter);
      // Nine operands are read: the first two points move in x and y, p[5] moves in both, and the
      // rest move only horizontally, except that p[6] returns to the start y.
      final Point[] p = new Point[7];
      final Point currentPoint = getCurrentPoint(_interpreter);
      p[0] = new Point(currentPoint.x, currentPoint.y);
      p[1] = new Point(p[0].x + vals[0], p[0].y + vals[1]);
      p[2] = new Point(p[1].x + vals[2], p[1].y + vals[3]);
      p[3] = new Point(p[2].x + vals[4], p[2].y);
      p[4] = new Point(p[3].x + vals[5], p[3].y);
      p[5] = new Point(p[4].x + vals[6], p[4].y + vals[7]);
      // Unlike hflex, the end y is copied from p[0] instead of being cancelled out by a
      // subtraction, so no dy6 operand is consumed.
      p[6] = new Point(p[5].x + vals[8], p[0].y);
      currentPoint.setLocation(p[6].x, p[6].y);
      // Both curves share p[3] as their joint, as in the other flex operators.
      path.append(new CubicCurve2D.Float(p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y), true);
      path.append(new CubicCurve2D.Float(p[3].x, p[3].y, p[4].x, p[4].y, p[5].x, p[5].y, p[6].x, p[6].y), true);
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
    }
  }

  //  definition PSOperator
  public static class HSTEM extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("hstem");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      final int[] vals = getStackValues(_interpreter);
      // An odd count means a leading width before the stem pairs. Example: 40 100 20 300 30
      // records width 40 and adds 5 / 2 = 2 stems.
      if ((vals.length % 2) != 0)
        //  optional width
        initWidth(_interpreter, vals[0]);
      // Integer division drops the width operand from the count. This must run before the clear,
      // because operandStackSize still reports the full count only then.
      getGraphicsState(_interpreter).increaseHintmaskBitSize(_interpreter.operandStackSize() / 2);
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
    }
  }

  //  definition PSOperator
  public static class VSTEM extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("vstem");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      final int[] vals = getStackValues(_interpreter);
      if ((vals.length % 2) != 0)
        //  optional width
        initWidth(_interpreter, vals[0]);
      // Counts vertical stems into the same hint mask bit size that hstem increases, so the two
      // share one total.
      getGraphicsState(_interpreter).increaseHintmaskBitSize(_interpreter.operandStackSize() / 2);
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
    }
  }

  //  definition PSOperator
  public static class HSTEMHM extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("hstemhm");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      final int[] vals = getStackValues(_interpreter);
      if ((vals.length % 2) != 0)
        //  optional width
        initWidth(_interpreter, vals[0]);
      // Same counting as hstem. The hm variant differs only in name, and the stems go into the
      // same total that hintmask later reads.
      getGraphicsState(_interpreter).increaseHintmaskBitSize(_interpreter.operandStackSize() / 2);
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
    }
  }

  //  definition PSOperator
  public static class VSTEMHM extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("vstemhm");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      final int[] vals = getStackValues(_interpreter);
      if ((vals.length % 2) != 0)
        //  optional width
        initWidth(_interpreter, vals[0]);
      // Adds vertical stem pairs to the shared bit count before the stack is cleared.
      getGraphicsState(_interpreter).increaseHintmaskBitSize(_interpreter.operandStackSize() / 2);
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
    }
  }

  //  definition PSOperator
  public static class HINTMASK extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("hintmask");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      final int[] vals = getStackValues(_interpreter);
      // An odd count means a leading width; the remaining pairs are read as implicit stems.
      if ((vals.length % 2) != 0)
        //  optional width
        initWidth(_interpreter, vals[0]);
      // The stem count must be updated before the mask length is computed, because both read the
      // same bit size.
      final GraphicsState gs = getGraphicsState(_interpreter);
      // Mask bytes follow the operator in the charstring and are skipped through the Type2 parser,
      // one bit per stem rounded up to whole bytes. Example: 10 stems give (10 + 7) / 8 = 2 bytes;
      // with no stems, Math.max makes it 1 byte. The interpreter must be a
      // Type2CharStringInterpreter, or the cast throws ClassCastException.
      gs.increaseHintmaskBitSize(_interpreter.operandStackSize() / 2);
      ((Type2CharStringInterpreter) _interpreter).getType2Parser().skip((Math.max(1, gs.getHintmaskBitSize()) + 7) / 8);
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
    }
  }

  //  definition PSOperator
  public static class CNTRMASK extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("cntrmask");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      // Handled like hintmask: a leading width is recorded, stem pairs are counted, and then the
      // mask bytes are stepped over without being read.
      final int[] vals = getStackValues(_interpreter);
      // optional width
      if ((vals.length % 2) != 0)
        initWidth(_interpreter, vals[0]);
      final GraphicsState gs = getGraphicsState(_interpreter);
      // The skip that follows uses the same byte count as hintmask, so both masks advance the
      // parser by the same length for a given stem total.
      gs.increaseHintmaskBitSize(_interpreter.operandStackSize() / 2);
      ((Type2CharStringInterpreter) _interpreter).getType2Parser().skip((Math.max(1, gs.getHintmaskBitSize()) + 7) / 8);
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
    }
  }

  //  definition PSOperator
  public static class ENDCHAR extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("endchar");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      DEBUG_ENTER(this, _interpreter);
      // Only an odd operand count is taken as a width; with no operands nothing is recorded.
      final int[] vals = getStackValues(_interpreter);
      //  optional width
      if ((vals.length % 2) != 0)
        initWidth(_interpreter, vals[0]);
      // Uses the helper isOpen, so a path with no segments is left as is.
      final GeneralPath path = getPath(_interpreter);
      // Closes the last subpath of the glyph, if the path holds any segment.
      if (isOpen(path))
        path.closePath();
      _interpreter.operandStackClear();
      DEBUG_LEAVE(_interpreter);
    }
  }

  //  definition PSOperator
  public static class RandomOperation extends PSOperator
  {
    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("random");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      // Pushes a real in the range [0, 1) from Math.random and leaves the other operands on the
      // stack, unlike the drawing operators.
      _interpreter.operandStackPush(new PSRealObject(Math.random()));
    }
  }

  public static final class IfElseOperation extends PSOperator
  {
    /**
     * The three generic operators are built once per instance and reused on every call instead of
     * being created per execution.
     */
    private final PSObject ifelseop = new ConditionalOperators(ConditionalOperators.Type.IFELSE);
    private final PSObject lteqop = new LogicalOperators(LogicalOperators.Type.LE);
    private final PSObject rollop = new StackOperationOperators(StackOperationOperators.OperationType.ROLL);

    public PSNameObject getName()
    {
      return PSUtils.getNameFromString("ifelse");
    }

    public void execute(IPostscriptInterpreter _interpreter) throws PostscriptException
    {
      // Compares the top two operands (v1 v2) with le and leaves one boolean above the two
      // candidates s1 s2.
      _interpreter.execute(lteqop);
      // Pushing 3 and 1 sets up a roll of the top three entries by one position, turning s1 s2
      // bool into bool s1 s2.
      _interpreter.operandStackPush(new PSIntegerObject(3L));
      _interpreter.operandStackPush(new PSIntegerObject(1L));
      _interpreter.execute(rollop);
      // With the boolean below the candidates, PostScript ifelse rules execute s1 when v1 <= v2
      // and s2 otherwise; running a number just pushes it, so one value stays on the stack.
      _interpreter.execute(ifelseop);
    }
  }
}
