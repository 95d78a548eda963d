/*
 * Holds an APP0 JFIF extension segment, passing the marker and stream to Segment and adding no
 * fields.
 */
package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

/**
 * <p>
 * APP0 JFIF Extension (JFXX) Segment
 * </p>
 */
public class APP0JFIFExtensionSegment extends Segment {
  public APP0JFIFExtensionSegment(Marker marker, SeekableInputStream sis) throws IOException {
    super(marker, sis);
  }
}
