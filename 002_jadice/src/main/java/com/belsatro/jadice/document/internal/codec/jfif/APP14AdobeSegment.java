package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

/**
 * <p>
 * APP14 Adobe Segment: "Adobe", version, flags0, flags1 and the color transform.
 * </p>
 */
public class APP14AdobeSegment extends Segment {
  /** 0: RGB or CMYK, 1: YCbCr, 2: YCCK */
  public final int transform;

  public APP14AdobeSegment(Marker marker, SeekableInputStream sis) throws IOException {
    super(marker, sis);
    if (length < 14)
      throw new IOException("Invalid segment length: " + length);
    // "Adobe", version, flags0 and flags1 precede the transform
    sis.skipBytes(11);
    transform = sis.readUnsignedByte();
  }
}
