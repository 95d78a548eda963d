/*
 * Handles segments without a dedicated parser, keeping only their position and length; getData
 * reads the payload on demand.
 */
package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import java.io.IOException;

public class GenericSegment extends Segment {

  public GenericSegment(Marker marker, SeekableInputStream sis) throws IOException {
    super(marker, sis);
  }
  
  public byte[] getData() throws IOException {
    if (length < 2)
      throw new IOException("Invalid segment length: " + length);
    byte[] b = new byte[(int) (length-2)];
    // The seek and the read must not interleave with other readers of the shared stream.
    synchronized (stream) {
      // Adding 2 skips the length field, so a length of 20 yields 18 bytes.
      stream.seek(startOfSegment+2);
    	stream.readFully(b);
    }
	  return b;
  }

  @Override
  public void enrichMetadata(MutableMetadataNode metadata) {
    metadata.addNode("generic")
    .addAttribute("marker", "0x" + Integer.toHexString(tag.code & 0xFF).toUpperCase())
    .addAttribute("length", length);
  }
}
