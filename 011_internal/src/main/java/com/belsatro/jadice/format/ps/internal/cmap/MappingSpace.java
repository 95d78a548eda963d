package com.belsatro.jadice.format.ps.internal.cmap;

/**
 * A mapping table as used in cmaps. uses a code (or codespace) to source a
 * mapping.
 * 
 */
public class MappingSpace
    extends CodeSpace {

  @Override
  public void addRange(Range range) {
    // Only MappingRange instances are accepted. Null passes this check and is stored as it is.
    if (range != null && !(range instanceof MappingRange)) {
      throw new IllegalArgumentException("Could not add a a non mapping range to a mapping space.");
    }
    super.addRange(range);
  }

  public MappingRange getMatchingMappingRange(byte[] code) {
    return getMatchingMappingRange(code, 0, code.length);
  }

  public MappingRange getMatchingMappingRange(byte[] code, int offset, int length) {
    Range range = getMatchingRange(code, offset, length);
    // Returns null when no range matches.
    if (range != null && range instanceof MappingRange) {
      return (MappingRange) range;
    }
    return null;
  }

}
