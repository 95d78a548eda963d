/*
 * Holds an APP1 extended XMP segment, passing the marker and stream to Segment and adding no
 * fields.
 */
package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

/**
 * <p>
 * APP1 extended XMP Segment
 * </p>
 */
public class APP1XMPExtensionSegment extends Segment {
  public APP1XMPExtensionSegment(Marker marker, SeekableInputStream sis) throws IOException {
    super(marker, sis);
  }
}
