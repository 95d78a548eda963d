package com.belsatro.jadice.format.ps.internal.cmap;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A code space corresponds to/uses the <<SourceCodeLow><SourceCodeHigh>>
 * defines the valid codespace before any mappings are applied. All source codes
 * that are not in this codespace are invalid.
 * 
 */
public class CodeSpace {

  /**
   * All ranges are stored here and can be accessed by a linear iterator. The
   * most recently added range comes first. If several matches for a valid range
   * are available the first match will be taken.
   */
  protected ArrayList<Range> codeRanges = new ArrayList<Range>();

  /**
   * Adds a range to the front of the ranges of this linear space.
   * 
   * @param range
   */
  public void addRange(Range range) {
    // Inserting at the front means a later range shadows an earlier, overlapping one in
    // getMatchingRange.
    codeRanges.add(0, range);
  }

  /**
   * Checks if at least one Range fits in the codespace. If so this Range will be
   * returned.
   * 
   * @param code
   * @return
   */
  public Range getMatchingRange(byte[] code) {
    return getMatchingRange(code, 0, code.length);
  }

  /**
   * Checks if at least one Range matches the given code. If one matches it will
   * be returned.
   * 
   * @param code
   * @param offset
   * @param length
   * @return
   */
  public Range getMatchingRange(byte[] code, int offset, int length) {
    // Linear scan in which the first match wins. Returns null when nothing matches, including when
    // no ranges were added.
    Iterator<Range> iter = this.getRangeIterator();
    while (iter.hasNext()) {
      Range range = iter.next();
      if (range.matchesRange(code, offset, length)) {
        return range;
      }
    }
    return null;
  }

  /**
   * @return a linear iterator over the ranges of this space.
   */
  public Iterator<Range> getRangeIterator() {
    return codeRanges.iterator();
  }

  /**
   * Checks if at least one Range fits in the codespace.
   * 
   * @param code
   * @return
   */
  public boolean matches(byte[] code) {
    return null != getMatchingRange(code);
  }

  /**
   * Checks if at least one Range matches the given code.
   * 
   * @param code
   * @param offset
   * @param length
   * @return
   */
  public boolean matches(byte[] code, int offset, int length) {
    return null != getMatchingRange(code, offset, length);
  }
}
