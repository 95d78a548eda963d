package com.belsatro.jadice.document.internal.model;

/**
 * Maps the character codes of a font to Unicode.
 */
public abstract class FontEncoding {
  /**
   * Returns the Unicode characters for the given codes, one for each code.
   */
  public abstract char[] decode(char[] codes);
}
