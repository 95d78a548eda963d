package com.belsatro.jadice.format.ps.internal;

/**
 * Collects the token types known to the Postscript parser.
 */
public interface TokenTypes {

  /**
   * Each value is a distinct bit, so several types can be combined in one mask.
   */
  public static final long TOKEN_TYPE_EOF = 1;
  public static final long TOKEN_TYPE_EOL = 2;
  public static final long TOKEN_TYPE_STRING = 4;
  public static final long TOKEN_TYPE_NUMBER = 8;

  public static final long FREE_TOKEN_TYPE_ID = 4;
}
