package com.belsatro.jadice.format.ps.internal.cmap;

import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;

import java.util.Arrays;

/**
 * Implements the single integer based ranges. Is quite more efficient than the
 * default byte-sized implementation.<br>
 * This class can be used for all Codes through a maximum of 4 bytes.
 * 
 */
public class IntegerRange
    extends Range {

  /**
   * The last value of low byte array transformed to integer.
   */
  protected int srcCodeLowInt;

  /**
   * The last value of high byte array transformed to integer.
   */
  protected int srcCodeHighInt;

  /**
   * Creates a new Integer based Range.
   * 
   * @param srcCodeLow
   * @param srcCodeHigh
   */
  public IntegerRange(byte[] srcCodeLow, byte[] srcCodeHigh) {
    super();
    // The no-argument super constructor checks nothing, so the null and length checks are repeated
    // here before the int values are cached.
    if (srcCodeLow != null && srcCodeHigh != null) {
      if (srcCodeLow.length != srcCodeHigh.length) {
        throw new PostscriptException(PostscriptException.Type.RANGECHECK,
            "code space boundaries do not have the same length");
      }
      this.srcCodeHigh = srcCodeHigh;
      this.srcCodeLow = srcCodeLow;
      this.srcCodeLowInt = byteArrayToInt(srcCodeLow);
      this.srcCodeHighInt = byteArrayToInt(srcCodeHigh);
    } else {
      throw new PostscriptException(PostscriptException.Type.RANGECHECK,
          "code space range contains a null boundary");
    }

  }

  /**
   * Transforms the byte array to an integer (big endian).
   * 
   * @param buf
   * @return
   */
  protected static int byteArrayToInt(byte[] buf) {
    int len = buf.length;
    int val = 0;
    for (int i = 0; i < len; i++) {
      // Big-endian: {0x81, 0x40} gives 0x8140 = 33088. The class is meant for codes of at most 4
      // bytes.
      int shift = (len - 1 - i) * 8;
      val |= (buf[i] & 0x000000ff) << shift;
    }
    return val;
  }

  /**
   * Checks if the argument range lies between the boundaries.
   */
  @Override
  public boolean matchesRange(byte[] code, int offset, int length) {
    // Compares the whole code as one number, unlike Range's per-byte test. With bounds
    // <8140>..<9ffc>, the code <8200> matches here but not in Range.
    int intval = byteArrayToInt(Arrays.copyOfRange(code, offset, offset + length));
    return Integer.compareUnsigned(intval, this.srcCodeLowInt) >= 0
        && Integer.compareUnsigned(intval, this.srcCodeHighInt) <= 0;
  }

  @Override
  public void setSrcCodeHigh(byte[] srcCodeHigh) {
    // The cached int must be updated together with the array; setting only the field would leave
    // matchesRange comparing against the old value.
    this.srcCodeHigh = srcCodeHigh;
    this.srcCodeHighInt = byteArrayToInt(srcCodeHigh);
  }

  @Override
  public void setSrcCodeLow(byte[] srcCodeLow) {
    // Keeps srcCodeLowInt in step with srcCodeLow, as setSrcCodeHigh does for the high bound.
    this.srcCodeLow = srcCodeLow;
    this.srcCodeLowInt = byteArrayToInt(srcCodeLow);
  }

}
