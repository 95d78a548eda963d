package com.belsatro.jadice.format.ps.internal;

/**
 * A token provider, which provides a state validating the tokens consumed so far.
 * The provider can detect irritating or invalid token sequences that are typically
 * well known to the provider.
 */
public interface StatefulTokenProvider extends TokenProvider {
  /**
   * Returns true, when the tokens consumed so far are valid according to the provider,
   * otherwise false.
   */
  boolean isValid();
}
