/*
 * A code space that accepts only base font ranges and returns the range matching a code already
 * typed as BaseFontRange.
 */
package com.belsatro.jadice.format.ps.internal.cmap;

/**
 * A code space holding only base font ranges, which map source codes to base font codes.
 */
public class BaseFontSpace extends CodeSpace
{

  @Override
  public void addRange(Range newRange)
  {
    // Null is passed on to the base class unchanged, and every other non-base-font range is
    // rejected.
    if ( (newRange == null) || (newRange instanceof BaseFontRange))
    {
      super.addRange(newRange);
    }
    else
      throw new IllegalArgumentException("Could not add a a non base font range to a base font space.");
  }


  public BaseFontRange getMatchingBaseFontRange(byte[] code)
  {
    return getMatchingBaseFontRange(code, 0, code.length);
  }


  public BaseFontRange getMatchingBaseFontRange(byte[] code, int offset, int length)
  {
    BaseFontRange matchingRange = null;
    Range range = getMatchingRange(code, offset, length);
    // The instanceof test also rejects null, so the method returns null when no range matches.
    if ( (range != null) && (range instanceof BaseFontRange))
      matchingRange = (BaseFontRange) range;
    return matchingRange;
  }
}
