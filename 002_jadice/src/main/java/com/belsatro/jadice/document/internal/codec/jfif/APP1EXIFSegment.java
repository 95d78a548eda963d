/*
 * Holds an APP1 EXIF segment, passing the marker and stream on to Segment and adding no fields.
 */
package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

/**
 * <p>
 * APP1 EXIF Segment
 * </p>
 */
public class APP1EXIFSegment extends Segment {
  public APP1EXIFSegment(JPEGStream stream, Marker marker, SeekableInputStream sis) throws IOException {
    super(marker, sis);
  }
}
