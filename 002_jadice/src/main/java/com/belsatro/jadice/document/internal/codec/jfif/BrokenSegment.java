/*
 * Records a segment whose parsing failed and keeps the exception, so that enrichMetadata can
 * report the marker and the failure message.
 */
package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import java.io.IOException;

public class BrokenSegment extends Segment {
  private final Exception e;

  public BrokenSegment(final Marker m, final SeekableInputStream sis, Exception e) throws IOException {
    super(m, sis);
    this.e = e;
  }

  public Exception getException() {
    return e;
  }

  @Override
  public void enrichMetadata(MutableMetadataNode metadata) {
    // Masking keeps the marker code's low byte, for example 0xE1 becomes "0xE1"; toHexString does
    // not pad, so 0x05 prints as "0x5".
    metadata.addNode("broken-segment")
    .addAttribute("marker", "0x" + Integer.toHexString(tag.code & 0xFF).toUpperCase())
    .addText(e.getMessage());
  }
}
