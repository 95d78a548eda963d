package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import java.io.IOException;

/**
 * <p>
 * Define Arithmetic Coding Segment
 * </p>
 * ISO/IEC&nbsp;10918-1 Table B.9 Define arithmetic coding conditioning (DAC): Length parameters
 */
public class DACSegment extends Segment {

	public final int restartInterval;
	
	public DACSegment(Marker marker, SeekableInputStream sis)
			throws IOException {
		super(marker, sis);
    
    // Only the first unsigned 16-bit value after the length field is read.
    restartInterval = sis.readUnsignedShort();
    // TODO read DAC data 
	}

	@Override
	public void enrichMetadata(MutableMetadataNode metadata) {
	  // That value is exposed under the dac node.
	  metadata.addNode("dac")
          .addAttribute("first-conditioning-entry", restartInterval);
  }
}
