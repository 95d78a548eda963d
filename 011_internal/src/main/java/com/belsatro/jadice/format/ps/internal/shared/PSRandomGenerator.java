/*
 * Keeps one int state, starting at 1, that getRandomNumber advances and returns; the getter and
 * setter let callers save and restore the sequence.
 */
package com.belsatro.jadice.format.ps.internal.shared;

public class PSRandomGenerator implements IPSRandomGenerator {

  private int randomState = 1;

  @Override
  public long getRandomNumber() {
    // Park-Miller generator, computed with Schrage's method to avoid int overflow
    final int multiplier = 16807;
    final int modulus = Integer.MAX_VALUE;
    final int quotient = 127773;
    final int remainder = 2836;

    // Starting from state 1, this gives 16807.
    randomState = multiplier * (randomState % quotient) - remainder * (randomState / quotient);
    if (randomState <= 0) {
      randomState += modulus;
    }

    return randomState;
  }

  @Override
  public void setCurrentRandomNumberState(long state) {
    int st = (int) state;
    if (st < 1) {
      // Maps zero or negative values to a positive state; for example, -5 becomes 6.
      st = -(st % Integer.MAX_VALUE) + 1;
    }
    this.randomState = st;
  }

  @Override
  public long getCurrentRandomNumberState() {
    return this.randomState;
  }
}
