package com.belsatro.jadice.format.modca.internal.linemode;

/**
 * Machine code carriage control characters: X'01', X'09', X'11', X'19' write the line and space 0
 * to 3 lines; X'89' to X'E1' write and skip to channel 1 to 12, X'8B' to X'E3' skip to channel 1
 * to 12 without writing.
 */
public class MachineCodeControlCharacters {

  // Control characters that write the line
  public final static boolean isLineSpaceingCharacter(char c) {
    return c == 0x01 || c == 0x09 || c == 0x11 || c == 0x19 || isChannelCharacter(c) && (c & 0x07) == 0x01;
  }

  // Control characters for select channel
  public final static boolean isChannelCharacter(char c) {
    return c >= 0x89 && c <= 0xE3 && ((c & 0x07) == 0x01 || (c & 0x07) == 0x03);
  }

  public final static int getChannelCode(char code) {
    if (!isChannelCharacter(code)) {
      throw new IllegalArgumentException("Invalid code '" + code + "'");
    }
    return ((code & 0xF8) - 0x80) >> 3;
  }

  public static boolean isSuppressSpacing(char c) {
    return c == 0x01;
  }

  public static int getLineSpacingCount(char c) {
    return c == 0x09 ? 1 : c == 0x11 ? 2 : c == 0x19 ? 3 : 0;
  }
}
