package com.belsatro.jadice.format.truetype.internal.structure;

/** A character to glyph index mapping subtable of the CMap table. */
public interface CMap {

  /**
   * Map the specified character code to the glyph index according to the values stored for a
   * platform in this mapping subtable.
   * 
   * @param code The character code
   * @return The glyph index or 0 if there is none for the given code
   */
  public abstract int map(int code);

  /**
   * Map the specified glyph index reverse back to the character code stored in this mapping subtable for the
   * specified platform.
   * 
   * @return The character code or 0 if there is none for the given index
   */
  public abstract char reverseMap(short glyphIndex);

}
