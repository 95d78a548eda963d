package com.belsatro.jadice.format.ps.internal;

import com.belsatro.jadice.format.ps.internal.objects.PSObject;

/**
 * Class used as result object of the TokenPSObjectProvider interface.
 * Stores a PSObject, its type (literal or not) and the original data in bytes
 * out of which the PSObject was created.
 *
 */
public class TokenPSObject {

  /**
   * Set only in the constructor; data holds the source bytes of the token.
   */
  PSObject obj;
  boolean literal;
  byte[] data;

  public TokenPSObject(PSObject obj, boolean literal, byte[] data) {
    this.obj = obj;
    this.literal = literal;
    this.data = data;
  }

  public PSObject getObj() {
    return obj;
  }

  public boolean isLiteral() {
    return literal;
  }

  public byte[] getData() {
    return data;
  }

  @Override
  public String toString() {
    // Requires a non-null obj.
    return obj.syntacticRepresentation().toString();
  }
}
