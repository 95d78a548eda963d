package com.belsatro.jadice.format.ps.internal.font.type1;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.ps.internal.DefaultPostscriptLexer;

import java.io.IOException;

/**
 * Lexer for one section of a Type 1 font: the clear-text part or the decrypted eexec part.
 */
public class Type1Lexer extends DefaultPostscriptLexer {

  /** The count of random bytes that start every eexec-encrypted section. */
  private static final int EEXEC_RANDOM_BYTES = 4;

  public Type1Lexer(SeekableInputStream source) {
    super(source);
  }

  /**
   * Skips the random bytes the eexec encryption puts before the plain text.
   */
  public void skipLeadingRandomEncryptionBytes() throws IOException {
    for (int i = 0; i < EEXEC_RANDOM_BYTES; i++) {
      lookaheadStream.read();
    }
  }

  /**
   * Skips whitespace and returns the position of the next byte, e.g. the first byte of the
   * ciphertext after "eexec", which may be followed by a line break.
   */
  public long getFilePointer() throws IOException {
    skipWhitespaces();
    return lookaheadStream.getStreamPosition();
  }
}
