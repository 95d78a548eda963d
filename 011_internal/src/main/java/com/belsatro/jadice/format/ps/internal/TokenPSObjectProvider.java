package com.belsatro.jadice.format.ps.internal;

/**
 * Callers read tokens until getNextTokenPSObject returns null, which marks the end of input.
 */
public interface TokenPSObjectProvider extends TokenProvider {

  /**
   * Delivers a {@link TokenPSObject}, which wraps different kinds of PSObjects
   * and characteristics of the object as they are defined in <i>PostScript Language
   * Reference, 3rd ed / Chapter 3 / section 3.1 Syntax</i>.<p>
   * If the stream does not contain any more data, return null
   *
   * @return Next TokenPSObject or null, when End of File occured
   */
  public TokenPSObject getNextTokenPSObject();
}
