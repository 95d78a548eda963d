package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

/**
 * <p>
 * Define Restart Interval Segment
 * </p>
 * <p>
 * ISO/IEC&nbsp;10918-1 Table B.11-Define restart interval (DRI): Length parameters
 * </p>
 */
public class DRISegment extends Segment {
  public final int restartInterval;
  
  public DRISegment(Marker marker, SeekableInputStream sis) throws IOException {
    super(marker, sis);
    // Restart interval in MCUs, read as an unsigned 16-bit value from 0 to 65535.
    restartInterval = sis.readUnsignedShort();
  }
}
