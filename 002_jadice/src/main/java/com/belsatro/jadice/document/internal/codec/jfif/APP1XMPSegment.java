/*
 * Holds an APP1 XMP segment, passing the marker and stream to Segment and adding no fields.
 */
package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

/**
 * <p>
 * APP1 XMP Segment
 * </p>
 */
public class APP1XMPSegment extends Segment {
  public APP1XMPSegment(Marker marker, SeekableInputStream sis) throws IOException {
    super(marker, sis);
  }
}
