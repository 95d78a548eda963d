package com.belsatro.jadice.format.ps.internal.cmap;

/**
 * A mapping range has a destination which is stored as a long value.
 * 
 */
public class MappingRange
    extends Range {

  /**
   * The destination code 
   */
  protected long destinationValue;

  /**
   * Empty
   */
  protected MappingRange() {

  }

  /**
   * Creates a new mapping range.
   * 
   * @param srcCodeLow
   * @param srcCodeHigh
   * @param destinationValue
   */
  public MappingRange(byte[] srcCodeLow, byte[] srcCodeHigh, long destinationValue) {
    // Range's checks apply: both bounds must be non-null and of equal length.
    super(srcCodeLow, srcCodeHigh);
    this.destinationValue = destinationValue;
  }

  /**
   * @return the destinationValue
   */
  public long getDestinationValue() {
    return destinationValue;
  }

  /**
   * @param destinationValue the destinationValue to set
   */
  public void setDestinationValue(long destinationValue) {
    this.destinationValue = destinationValue;
  }

}
