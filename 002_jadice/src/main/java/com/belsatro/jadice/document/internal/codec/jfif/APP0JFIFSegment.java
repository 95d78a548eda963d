/*
 * Holds an APP0 JFIF segment, passing the marker and stream to Segment and adding no fields.
 */
package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

/**
 * <p>
 * APP0 JFIF Segment
 * </p>
 */
public class APP0JFIFSegment extends Segment {
  public APP0JFIFSegment(Marker marker, SeekableInputStream sis) throws IOException {
    super(marker, sis);
  }
}
