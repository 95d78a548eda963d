package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.io.SubfileSeekableInputStream;
import com.belsatro.jadice.document.metadata.MetadataEnricher;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import java.io.IOException;

/**
 * Superclass for all Segments in a JPEG stream. Defines tag, stream, startOfSegment and length.
 *
 */
public abstract class Segment implements MetadataEnricher {
  
  /** The marker tag of this segment. */
  public final Marker tag;
  
  protected final SeekableInputStream stream;
  
  /** the offset in the stream of the first byte of the segment */
  public final long startOfSegment;
  
  /** The length of the segment in bytes */
  public final long length;
  
  
  public Segment(Marker tag, SeekableInputStream stream) throws IOException {
    this.tag = tag;
    this.stream = stream;
    
    // Position of the first byte read by this constructor; the length field, if present, is read
    // from here.
    this.startOfSegment = stream.getStreamPosition();

    long length;
    // The length field is an unsigned 16-bit value, so length ranges from 0 to 65535.
    if (tag.group.hasLengthField) {
      // normal amount of data
      length = stream.readUnsignedShort();
    } else if (tag.group == MarkerGroup.Structure || tag.group == MarkerGroup.RST) {
      // structural tag with no data
      length = 0;
    } else {
      // other tags with no length field:
      // scan through the data until the end of the stream or a terminating marker code is found
     
      length = 0;
      int charRead;
      // The end of the stream ends the scan with length covering all bytes read.
      while ((charRead = stream.read()) >= 0) {
        length = stream.getStreamPosition() - startOfSegment;

        if (charRead == 0xff) {
          charRead = stream.read();
          
          if (charRead < 0) {
            // read to end
            length = stream.getStreamPosition() - startOfSegment;
            break;
          }
          
          // 0xFF followed by 0x00 or by another 0xFF does not end the segment, and scanning goes
          // on.
          if (charRead > 0 & charRead != 0xff) {
            // found potential end marker; back up to its 0xFF and we are done
            stream.seek(stream.getStreamPosition() - 2);
            length = stream.getStreamPosition() - startOfSegment;
            break;
          }
        }
        
      }
    }
    
    this.length = length;
  }

  protected SubfileSeekableInputStream getSegmentStream(int lengthOfLengthField) {
    long offset = lengthOfLengthField + 2;
    // Example: lengthOfLengthField 2 and length 16 give a view from startOfSegment+4 of 12 bytes.
    return new SubfileSeekableInputStream(stream, startOfSegment+offset, length-offset);
  }

  @Override
  public void enrichMetadata(MutableMetadataNode node) {
    node.addNode("segment")
    .addAttribute("tag", tag.name());
  }
  
  
}
