/*
 * Models a JPEG segment without payload; the base constructor records its position and length.
 */
package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import java.io.IOException;

/**
 * A Segment with no data.
 *
 */
public class StructuralSegment extends Segment {
  public StructuralSegment(Marker tag, SeekableInputStream stream) throws IOException {
    super(tag, stream);
  }

  /**
   * Empty, so unlike the base class no segment node is added to the metadata.
   */
  @Override
  public void enrichMetadata(MutableMetadataNode node) {}
}
