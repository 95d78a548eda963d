package com.belsatro.jadice.format.ps.internal.cmap;

/**
 * A mapping range which maps source codes to CID values. A code within the range is mapped to
 * the lower bound CID plus the distance of the code to the lower source code.
 */
public class CIDRange extends MappingRange
{

  public static final long DEFAULT_NOTDEF_CID = 0;


  protected CIDRange()
  {
    super();
  }


  public CIDRange(byte[] lowCode, byte[] highCode, long cid)
  {
    super(lowCode, highCode, cid);
  }


  public long getCIDForCode(byte[] code)
  {
    return getCIDForCode(code, 0, code.length);
  }


  /**
   * Returns 0, the same as DEFAULT_NOTDEF_CID, when the code is outside the range.
   */
  public long getCIDForCode(byte[] code, int offset, int length)
  {
    long result = 0;

    if (matchesRange(code, offset, length))
    {
      long codeDistance = 0;

      /**
       * The distance is accumulated along the reversed source code string. It also supports
       * source codes with less bytes than a long value.
       */
      for (int i = 1; i <= Math.min(8, srcCodeLow.length); i++)
      {
        int off_code = unsignedByteToInt(code[offset + length - i]);
        int off_range = unsignedByteToInt(srcCodeLow[srcCodeLow.length - i]);
        // Each byte difference is signed and shifted by its position from the end. For example,
        // low <81 40>, CID 100 and code <82 41> give 1 + (1 << 8) = 257, so the result is 357.
        codeDistance += (long) (off_code - off_range) << (8 * (i - 1));
      }

      result = getDestinationValue() + codeDistance;
    }

    return result;
  }


  public long getLowerBoundCID()
  {
    return getDestinationValue();
  }


  public void setLowerBoundCID(int lowCID)
  {
    setDestinationValue(lowCID);
  }
}
