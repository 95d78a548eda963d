/*
 * Static tests and lookups for the sixteen carriage control characters held in CHARACTERS: three
 * spacing characters, one suppress-spacing character 'N' and twelve channel characters. Callers
 * classify a character with the is methods, then map it to a number with getLineSpacingCount or
 * getChannelCode.
 */
package com.belsatro.jadice.format.modca.internal.linemode;

public class ANSI_CarriageControlCharacters {
  public static char[] CHARACTERS = new char[] {'@', 0xf0, '`', 'N', 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
      0xf9, 0xc1, 0xc2, 0xc3};

  // Control characters for line spacing
  public final static boolean isLineSpaceingCharacter(char c) {
    return c == '@' || c == 0xF0 || c == '`';
  }

  // Control characters for select channel
  public final static boolean isChannelCharacter(char c) {
    // Accepts exactly the values getChannelCode can map, so test here first to avoid its
    // exception.
    return c >= 0xF1 && c <= 0xF9 || c >= 0xC1 && c <= 0xC3;
  }

  // Control characters for select channel
  public final static int getChannelCode(char code) {
    if (code >= 0xF1 && code <= 0xF9) {
      // The low four bits give the channel, e.g. 0xF5 & 0xF = 5, covering 1 to 9; the three
      // remaining codes continue at 10 to 12.
      return code & 0xF;
    } else if (code == 0xC1) {
      return 10;
    } else if (code == 0xC2) {
      return 11;
    } else if (code == 0xC3) {
      return 12;
    } else {
      throw new IllegalArgumentException("Invalid code '" + code + "'");
    }
  }

  public static boolean isControlCharacter(char c) {
    // Linear scan of the current CHARACTERS contents; a char matching none of the entries gives
    // false.
    for (char element : CHARACTERS) {
      if (element == c) {
        return true;
      }
    }
    return false;
  }

  public static boolean isSuppressSpacing(char c) {
    return c == 'N';
  }

  public static boolean isSpacingCharacter(char c) {
    // Same set as isLineSpaceingCharacter.
    return (c == '@' || c == 0xF0 || c == '`');
  }

  public static int getLineSpacingCount(char c) {
    if (c == '@') {
      return 1;
    } else if (c == 0xF0) {
      return 2;
    } else if (c == '`') {
      return 3;
    } else {
      // Any other character, including the suppress character 'N', gives 0 lines.
      return 0;
    }
  }
}
