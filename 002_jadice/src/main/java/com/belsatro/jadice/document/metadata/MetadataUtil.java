package com.belsatro.jadice.document.metadata;

/**
 * Helpers for metadata text.
 */
public class MetadataUtil {
  private MetadataUtil() {
  }

  private static boolean isValidXMLCharacter(final int c) {
    return c == 0x9 || c == 0xA || c == 0xD || c >= 0x20 && c <= 0xD7FF || c >= 0xE000 && c <= 0xFFFD
        || c >= 0x10000 && c <= 0x10FFFF;
  }

  /**
   * @return whether the text holds characters XML 1.0 does not allow
   */
  public static boolean containsInvalidXMLCharacters(final String text) {
    return text.codePoints().anyMatch(c -> !isValidXMLCharacter(c));
  }

  /**
   * @return the text without the characters XML 1.0 does not allow
   */
  public static String stripInvalidXMLCharacters(final String text) {
    final StringBuilder sb = new StringBuilder(text.length());
    text.codePoints().filter(MetadataUtil::isValidXMLCharacter).forEach(sb::appendCodePoint);
    return sb.toString();
  }
}
