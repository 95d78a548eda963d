/*
 * After an IFD loads, this handler turns the StripOffsets and StripByteCounts arrays into one
 * sub-stream per strip, stored under StripStreams. On save, the inherited logic writes those
 * streams and regenerates both arrays. Missing or inconsistent byte counts are tolerated with
 * warnings, but missing or empty offsets throw an IOException.
 */
package com.belsatro.jadice.document.internal.codec.tiff;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.io.SubfileSeekableInputStream;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;

/**
 * Handles image data of striped images.
 */
public class StripsFieldHandler extends ImageDataFieldHandler {

  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(StripsFieldHandler.class);

  @Override
  public void afterIFDLoad(IFD ifd) throws IOException {
    long[] offsets = ifd.getFieldValueAs(TIFF6.StripOffsets, Field.ValueType.LONG_ARRAY, null);
    long[] lengths = ifd.getFieldValueAs(TIFF6.StripByteCounts, Field.ValueType.LONG_ARRAY, null);
    
    if (null == offsets && null == lengths) {
      log.debug("IFD does not contain stripes");
      return;
    }
    
    if (null == offsets || offsets.length == 0)
      throw new IOException("Improperly striped image: missing or invalid StripOffsets tag.");
    
    // A count mismatch discards all byte counts, so every strip falls back to the open-ended
    // length below.
    if( null != lengths && lengths.length != offsets.length ){
      log.warn(IFDLogMessages.TIFF_STRIP_SIZES_OFFSETS_MISMATCH);
      lengths = null;
    }
    
    if( null == lengths ){
      log.warn(IFDLogMessages.TIFF_MISSING_STRIP_BYTE_COUNT);
    } else {
      boolean zeros = false;
      for (long l : lengths)
        zeros |= (l == 0);
      if (zeros)
        log.warn(IFDLogMessages.TIFF_INVALID_ZERO_STRIPE_OR_TILE, "stripe");
    }
    
    SeekableInputStream[] stripStreams = new SeekableInputStream[offsets.length];
    for (int i = 0; i < stripStreams.length; i++) {
      // Example: lengths {1200, 0} give strips of 1200 bytes and Integer.MAX_VALUE bytes, because
      // a zero count is treated like a missing one.
      long length = !(null == lengths || lengths[i] == 0) ? lengths[i] : Integer.MAX_VALUE;
      
      stripStreams[i] = new SubfileSeekableInputStream(ifd.getStream(), offsets[i], length);
    }
    ifd.add(TIFF6.StripStreams, stripStreams);
  }

  @Override
  protected Tag getLengthTag() {
    return TIFF6.StripByteCounts;
  }

  @Override
  protected Tag getOffsetTag() {
    return TIFF6.StripOffsets;
  }

}
