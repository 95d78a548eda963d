package com.belsatro.jadice.format.text;

/**
 * Describes one page of the text stream: where it starts, how many chars it spans and how many
 * lines it holds. All three values are kept non-negative by the setters.
 */
class PageSpecifier {
  /** offset of the first byte in this segment in the data stream */
  private long dataOffset = 0L;
  /** total number of characters in this segment */
  private long dataLength = -1L;
  /** number of lines in this segment */
  private int lineCount = 0;

  /**
   * Creates a new <code>PageSpecifier</code> object.
   * 
   * @param dataOffset
   *          offset of the first byte in this segment in the data stream.
   * @param dataLength
   *          total number of characters in this segment.
   * @param lineCount
   *          number of lines in this segment.
   */
  PageSpecifier(long dataOffset, long dataLength, int lineCount) {
    // Goes through the setters so that invalid arguments throw here too.
    this.setDataOffset(dataOffset);
    this.setDataLength(dataLength);
    this.setLineCount(lineCount);
  }

  /**
   * Returns the offset of the data.
   * 
   * @return the offset of the data. The offset is given in bytes the first byte starts with 0.
   */
  long getDataOffset() {
    return this.dataOffset;
  }

  /**
   * Returns the line count for this segment.
   * 
   * @return the line count.
   */
  int getLineCount() {
    return this.lineCount;
  }

  /**
   * @return the dataLength
   */
  long getDataLength() {
    return this.dataLength;
  }

  /**
   * Returns a string representation the content of this object.
   * 
   * @return string representation the content
   */
  @Override
  public String toString() {
    return "Page Specifier: dataOffset: " + this.getDataOffset() + ", dataLength: " + this.getDataLength()
        + ", line count: " + this.getLineCount();
  }

  /**
   * @param dataLength
   *          The dataLength to set.
   * @throws IllegalArgumentException
   *           if negative value is given
   */
  void setDataLength(final long dataLength) throws IllegalArgumentException {
    // Zero is accepted even though the message says the value must be positive.
    if (dataLength < 0) {
      throw new IllegalArgumentException("PageSpecifier: ***" + dataLength + "*** data length must have a positive value!");
    }
    this.dataLength = dataLength;
  }

  /**
   * @param dataOffset
   *          The dataOffset to set.
   * @throws IllegalArgumentException
   *           if negative value is given
   */
  void setDataOffset(final long dataOffset) {
    if (dataOffset < 0) {
      throw new IllegalArgumentException("PageSpecifier: ***" + dataOffset + "*** data offset must have a positive value!");
    }
    this.dataOffset = dataOffset;
  }

  /**
   * @param lineCount
   *          The lineCount to set.
   * @throws IllegalArgumentException
   *           if negative value is given
   */
  void setLineCount(final int lineCount) {
    if (lineCount < 0) {
      throw new IllegalArgumentException("PageSpecifier: ***" + lineCount + "*** line count must have a positive value!");
    }
    this.lineCount = lineCount;
  }
}
