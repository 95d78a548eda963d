/*
 * Reads a comment segment's whole payload as UTF-8 text and adds it to the metadata as a comment
 * node.
 */
package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;
import com.belsatro.util.base.Strings;

import java.io.IOException;

/**
 * <p>
 * Comment Segment.
 * <p>
 * There may be multiple comments in the file
 * </p>
 */
public class COMSegment extends Segment {
  public String comment;

  public COMSegment(final Marker marker, final SeekableInputStream sis) throws IOException {
    super(marker, sis);
    // The length counts its own two bytes, so a length of 10 gives 8 text bytes; below 2 the array
    // size would be negative.
    if (length < 2)
      throw new IOException("Invalid segment length: " + length);
    byte[] s = new byte[(int) (length - 2)];
    sis.readFully(s);
    comment = Strings.utf8String(s);
  }

  @Override
  public void enrichMetadata(MutableMetadataNode metadata) {
    metadata.addNode("comment").setText(comment);
  }
}
