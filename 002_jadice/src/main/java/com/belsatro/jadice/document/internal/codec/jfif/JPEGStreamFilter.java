/*
 * Keeps only the JPEG segments a SegmentFilter accepts: the input is fully parsed with JPEGStream
 * and each unbroken run of accepted segments is appended as a window over the original input.
 */
package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.io.ConcatenatedInputStream;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.io.SubfileSeekableInputStream;

import java.io.IOException;

public class JPEGStreamFilter {
  public static interface SegmentFilter {
    public boolean includeSegment(Segment segment);
  }

  public static SeekableInputStream filter(SeekableInputStream in, SegmentFilter filter) throws IOException {
    final ConcatenatedInputStream result = new ConcatenatedInputStream();
    boolean writing = false;
    long start = 0L;

    final JPEGStream js = new JPEGStream(in);
    for (final Segment ss : js.getSegments(JPEGStream.ReadMode.FULL)) {
      if (filter.includeSegment(ss)) {
        if (!writing) {
          // Cuts sit two bytes before startOfSegment; kept segments at 2 and 20 then a dropped one
          // at 100 yield the window [0, 98).
          start = ss.startOfSegment - 2L;
          writing = true;
        }
      } else {
        if (writing) {
          if (ss.startOfSegment - 2L > start) {
            final SubfileSeekableInputStream substream = new SubfileSeekableInputStream(in,
                start,
                ss.startOfSegment - 2L - start);
            result.appendInputStream(substream);
          }
          start = ss.startOfSegment - 2L;
          writing = false;
        }
      }
    }

    if (writing) {
      // An open final run gets Long.MAX_VALUE as length, reaching the input's end.
      result.appendInputStream(new SubfileSeekableInputStream(in, start, Long.MAX_VALUE));
    }

    return result;
  }

}
