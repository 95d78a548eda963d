package com.belsatro.jadice.format.ps.internal.cmap;

import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;

/**
 * A range class implements the simplest case of range ops in the CMap.
 * */
public class Range {

  public static int unsignedByteToInt(byte b) {
    // Java bytes are signed. Masking maps them to 0..255, e.g. (byte) 0x9F gives 159 instead of
    // -97.
    return (int) b & 0xFF;
  }

  /**
   * The constructor guarantees srcCodeHigh and srcCodeLow have the same length; the setters do not
   * re-check this.
   */
  protected byte[] srcCodeHigh;

  protected byte[] srcCodeLow;

  /**
   * Empty range. Used as base class for subclassing.
   */
  protected Range() {

  }

  /**
   * Creates a new range for the given boundaries.
   * 
   * @param srcCodeLow the lower boundary
   * @param srcCodeHigh the upper boundary
   */
  public Range(byte[] srcCodeLow, byte[] srcCodeHigh) {
    super();
    if (srcCodeLow != null && srcCodeHigh != null) {
      if (srcCodeLow.length != srcCodeHigh.length) {
        throw new PostscriptException(PostscriptException.Type.RANGECHECK,
            "code space boundaries do not have the same length");
      }
      this.srcCodeHigh = srcCodeHigh;
      this.srcCodeLow = srcCodeLow;
    } else {
      throw new PostscriptException(PostscriptException.Type.RANGECHECK,
          "code space range contain a null boundary");
    }
  }

  /**
   * @return the rangeLength
   */
  public int getRangeLength() {
    // In bytes. This equals the length of srcCodeHigh after construction.
    return srcCodeLow.length;
  }

  /**
   * @return the srcCodeHigh
   */
  public byte[] getSrcCodeHigh() {
    return srcCodeHigh;
  }

  /**
   * @return the srcCodeLow
   */
  public byte[] getSrcCodeLow() {
    return srcCodeLow;
  }

  /**
   * forwards the call to matchesRange(code,0,code.length);
   * 
   * @see Range#matchesRange(byte[], int, int)
   * @param code
   * @return
   */
  public boolean matchesRange(byte[] code) {
    return matchesRange(code, 0, code.length);
  }

  /**
   * Checks if the byte[] <code>code</code> with the given <code>offset</code>
   * and <code>length</code> matches this range.
   * 
   * @param code a byte[]. If it is not defined in this range without ambiguity
   *        the first match will be accepted as a sucess.
   * @param offset the offset where to start in <code>code</code>
   * @param length the length of the codes data in <code>code</code>
   * @return true if the codepoint lies in this range.
   */

  public boolean matchesRange(byte[] code, int offset, int length) {
    if (code == null) {
      throw new NullPointerException();
    } else if ((offset | length | (offset + length) | (code.length - (offset + length))) < 0) {
      throw new IndexOutOfBoundsException();
    } else if (length == 0) {
      // An empty code never matches.
      return false;
    }
    // we have to leave the code in this range
    if (length != this.srcCodeLow.length) {
      return false;
    }
    // now do the per byte checks
    for (int i = 0; i < length; i++) {
      int b0 = unsignedByteToInt(code[offset + i]);
      int max0 = unsignedByteToInt(this.srcCodeHigh[i]);
      int min0 = unsignedByteToInt(this.srcCodeLow[i]);
      if (b0 > max0 || b0 < min0) {
        return false;
      }
    }
    return true;
  }

  /**
   * @param destCodeHigh the srcCodeHigh to set
   */
  public void setSrcCodeHigh(byte[] destCodeHigh) {
    // Not checked against srcCodeLow's length; both boundaries must be kept the same length.
    this.srcCodeHigh = destCodeHigh;
  }

  /**
   * @param destCodeLow the srcCodeLow to set
   */
  public void setSrcCodeLow(byte[] destCodeLow) {
    this.srcCodeLow = destCodeLow;
  }
}
