/*
 * Reads the unsigned 16-bit number of lines that follows the marker.
 */
package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

/**
 * <p>
 * Define Number of Lines Segment
 * </p>
 */
public class DNLSegment extends Segment {
  public final int numberOfLines;
  
  public DNLSegment(Marker marker, SeekableInputStream sis) throws IOException {
    super(marker, sis);
    numberOfLines = sis.readUnsignedShort();
  }
}
