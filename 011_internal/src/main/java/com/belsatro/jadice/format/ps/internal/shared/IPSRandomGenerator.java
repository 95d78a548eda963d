package com.belsatro.jadice.format.ps.internal.shared;

/**
 * Source of pseudo-random numbers whose state can be read and later restored to repeat a sequence.
 */
public interface IPSRandomGenerator {

  /**
   * Gets the next random number.
   *
   * @return a new random number
   */
  long getRandomNumber();

  /**
   * Returns the current random number state.
   *
   * @return the current state
   */
  long getCurrentRandomNumberState();

  /**
   * Sets the current random number state.
   *
   * @param state the current state
   */
  void setCurrentRandomNumberState(long state);
}
