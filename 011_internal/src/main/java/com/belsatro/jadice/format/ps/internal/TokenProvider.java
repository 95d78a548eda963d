package com.belsatro.jadice.format.ps.internal;

import java.io.IOException;

/**
 * Interface to be implemented by token generating classes. This is independent
 * of java.io.StreamTokenizer.
 *
 * as StreamTokenizer position
 * TT_EOF -1
 * TT_EOL '\n'
 * TT_NUMBER -2
 * TT_WORD -3
 *
 */
public interface TokenProvider {

  /**
   * Consumes a token; peekToken looks ahead without consuming. Both pass on IOException from the
   * underlying input.
   */
  public Token getNextToken() throws IOException;

  /**
   * Peek into the stream to get the next token.
   */
  public Token peekToken(int byteCount) throws IOException;
}
