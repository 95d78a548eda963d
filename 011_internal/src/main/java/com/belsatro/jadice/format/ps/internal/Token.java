package com.belsatro.jadice.format.ps.internal;

/**
 * A token delivered by a {@link TokenProvider}. Its type is a bit mask built from
 * {@link TokenTypes}: the kind bits EOF, EOL, STRING and NUMBER, plus one bit from
 * FREE_TOKEN_TYPE_ID upwards for the syntax element, e.g. 40 = NUMBER | 1 &lt;&lt; 5 for an integer.
 */
public abstract class Token implements TokenTypes {

  /**
   * The syntax elements that stand for themselves: real (bit 4), integer (5), name (6), hex string
   * (9) and literal string (11). Keywords, brackets and braces are executable.
   */
  private static final long LITERAL_TYPES = (1L << FREE_TOKEN_TYPE_ID) | (1L << (FREE_TOKEN_TYPE_ID + 1))
      | (1L << (FREE_TOKEN_TYPE_ID + 2)) | (1L << (FREE_TOKEN_TYPE_ID + 5)) | (1L << (FREE_TOKEN_TYPE_ID + 7));

  private final long type;

  public Token(long type) {
    this.type = type;
  }

  public long getType() {
    return type;
  }

  /**
   * True if all bits of the given mask are set, so isOfType(TOKEN_TYPE_STRING) holds for every
   * string-like token and isOfType(40L) only for integers.
   */
  public boolean isOfType(long mask) {
    return (type & mask) == mask;
  }

  public boolean isLiteral() {
    return (type & LITERAL_TYPES) != 0;
  }

  /**
   * @return the value of a number token, null for other tokens
   */
  public abstract Number getNumberToken();

  /**
   * @return the bytes of a string-like token, null for other tokens
   */
  public abstract byte[] getStringToken();

  @Override
  public String toString() {
    byte[] s = getStringToken();
    return "Token[" + type + "] " + (s != null ? new String(s, java.nio.charset.StandardCharsets.ISO_8859_1) : getNumberToken());
  }
}
