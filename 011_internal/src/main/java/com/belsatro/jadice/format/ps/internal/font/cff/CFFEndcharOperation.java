package com.belsatro.jadice.format.ps.internal.font.cff;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.util.base.collections.IntHashtable;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

/**
 * ENDCHAR operation for CFF fonts. Besides closing the current path it handles the accented character form
 * (adx ady bchar achar): the charstrings of the base and the accent character are interpreted and their paths, the
 * accent translated by (adx, ady), are appended to the current path.
 */
public class CFFEndcharOperation extends Type2Operations.ENDCHAR {

  private CharStringsIndex charStrings;

  private CFFCharset charset;

  private final PredefinedEncoding encoding;

  CFFEndcharOperation(CharStringsIndex charStrings, CFFCharset charset) {
    this.charStrings = charStrings;
    this.charset = charset;
    this.encoding = PredefinedEncoding.getStandardEncoding(charset);
  }

  @Override
  public void execute(IPostscriptInterpreter intrp) throws PostscriptException {
    Type2Operations.DEBUG_ENTER(this, intrp);

    int[] stack = Type2Operations.getStackValues(intrp);
    if (stack.length % 2 != 0) {
      Type2Operations.initWidth(intrp, stack[0]);
    }
    GeneralPath path = Type2Operations.getPath(intrp);
    if (!path.getPathIterator(null).isDone()) {
      path.closePath();
    }
    int len = stack.length;
    if (len > 3) {
      int achar, bchar, adx, ady;

      // accented construct
      adx = stack[len - 4];
      ady = stack[len - 3];
      bchar = stack[len - 2];
      achar = stack[len - 1];
      Shape p;
      Type2CharStringInterpreter ip;
      byte[] data = getData(bchar);

      IntHashtable vdict = new IntHashtable();
      vdict.put(14, this);

      ip = new Type2CharStringInterpreter(new Type2CharStringParser(data, vdict, null));
      p = ip.getGraphicsState().getPath();

      GeneralPath temp = new GeneralPath();
      temp.append(p, false);

      data = getData(achar);

      ip = new Type2CharStringInterpreter(new Type2CharStringParser(data, vdict, null));
      p = ip.getGraphicsState().getPath();

      temp.append(p.getPathIterator(AffineTransform.getTranslateInstance(adx, ady)), false);

      path.append(temp, false);

    }
    // clear the stack
    ((Type2CharStringInterpreter)intrp).operandStackClear();
    Type2Operations.DEBUG_LEAVE(intrp);
  }

  /**
   * Return the charstring data for the given standard encoding character code (0-255).
   */

  private byte[] getData(int index) {
    return charStrings.getType2CharString(encoding.getGID(index));
  }

  @Override
  protected void finalize() throws Throwable {
    // release references
    charset = null;
    charStrings = null;
    super.finalize();
  }
}
