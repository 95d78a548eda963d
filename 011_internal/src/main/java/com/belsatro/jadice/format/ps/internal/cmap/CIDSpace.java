/*
 * A code space that accepts only CID ranges and returns the range matching a code as a
 * MappingRange.
 */
package com.belsatro.jadice.format.ps.internal.cmap;

/**
 * The CID code space is used during text decoding to map source codes to CID values.
 */
public class CIDSpace extends CodeSpace
{

  @Override
  public void addRange(Range newRange)
  {
    // Null is passed on to the base class unchanged, and any non-CID range raises
    // IllegalArgumentException.
    if ( (newRange == null) || (newRange instanceof CIDRange))
    {
      super.addRange(newRange);
    }
    else
      throw new IllegalArgumentException("Could not add a a non cid range to a cid space.");
  }


  public MappingRange getMatchingCIDRange(byte[] code)
  {
    return getMatchingCIDRange(code, 0, code.length);
  }


  public MappingRange getMatchingCIDRange(byte[] code, int offset, int length)
  {
    MappingRange matchingRange = null;
    Range range = getMatchingRange(code, offset, length);
    // The instanceof test also rejects null, so the method returns null when nothing matches.
    if ( (range != null) && (range instanceof CIDRange))
      matchingRange = (CIDRange) range;
    return matchingRange;
  }
}
