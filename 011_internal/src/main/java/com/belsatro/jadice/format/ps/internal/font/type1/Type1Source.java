/*
 * Plain holder filled through package-private setters by the source factory: the parser's stream,
 * a converted concatenation of its font sections and the per-section lengths.
 */
package com.belsatro.jadice.format.ps.internal.font.type1;

import com.belsatro.jadice.document.io.SeekableInputStream;

/**
 * Holds type 1 source data.
 * 
 */
public class Type1Source {
  /** The original source */
  private SeekableInputStream source;
  /** The converted source */
  private SeekableInputStream convertedSource;
  /** The lengths */
  private long[] lengths;

  public SeekableInputStream getSource( ) {
    return this.source;
  }

  void setSource( SeekableInputStream source ) {
    this.source = source;
  }

  public SeekableInputStream getConvertedSource( ) {
    return this.convertedSource;
  }

  void setConvertedSource( SeekableInputStream convertedSource ) {
    this.convertedSource = convertedSource;
  }

  /**
   * Returns the stored array itself, which the factory takes from the parser without copying.
   */
  public long[] getLengths( ) {
    return this.lengths;
  }

  void setLengths( long[] lengths ) {
    this.lengths = lengths;
  }

}
