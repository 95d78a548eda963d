package com.belsatro.jadice.format.ps.internal;

import com.belsatro.jadice.document.io.SeekableLookaheadStream;

import java.io.IOException;

/**
 * Base of the lexers: hands out the tokens of its {@link StatefulTokenProvider}.
 */
public abstract class Lexer implements TokenProvider {

  private static class MarkerToken extends Token {
    MarkerToken(long type) {
      super(type);
    }

    @Override
    public Number getNumberToken() {
      return null;
    }

    @Override
    public byte[] getStringToken() {
      return null;
    }
  }

  /** Marks the end of the input; compared by identity. */
  public static final Token EOF_TOKEN = new MarkerToken(TokenTypes.TOKEN_TYPE_EOF);

  /** Marks a line end, delivered by lexers that are asked to. */
  public static final Token EOL_TOKEN = new MarkerToken(TokenTypes.TOKEN_TYPE_EOL);

  private final boolean validating;

  /**
   * @param validating whether each token is checked against the provider's state: a token after
   *          which the provider reports an invalid sequence raises an IOException
   */
  protected Lexer(boolean validating) {
    this.validating = validating;
  }

  protected abstract StatefulTokenProvider getTokenProvider();

  public abstract void seek(long pos) throws IOException;

  public abstract SeekableLookaheadStream getLookaheadStream();

  @Override
  public Token getNextToken() throws IOException {
    StatefulTokenProvider provider = getTokenProvider();
    Token token = provider.getNextToken();
    if (validating && !provider.isValid()) {
      throw new IOException("invalid token sequence at " + token);
    }
    return token;
  }

  @Override
  public Token peekToken(int offset) throws IOException {
    return getTokenProvider().peekToken(offset);
  }
}
