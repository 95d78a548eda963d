/*
 * Reads a single byte as two 4-bit expansion values; the first four bits read are horizontal, the
 * next four vertical.
 */
package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

/**
 * <p>
 * Define Expand Reference Components Segment
 * </p>
 */
public class EXPSegment extends Segment {
  public final byte expandHorizontally;
  public final byte expandVertically;

  public EXPSegment(Marker marker, SeekableInputStream sis) throws IOException {
    super(marker, sis);
    expandHorizontally = (byte)(sis.readBits(4));
    expandVertically = (byte)(sis.readBits(4));
  }
}
