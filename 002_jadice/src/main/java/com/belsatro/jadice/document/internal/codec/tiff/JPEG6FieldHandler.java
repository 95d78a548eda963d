/*
 * After an IFD loads, this handler turns the JPEGInterchangeFormat offset, or a strip or tile
 * offset, plus the largest available length into a single sub-stream stored under JPEG6Streams. It
 * then drops the strip and tile offset and byte-count fields. Saving uses the inherited image-data
 * logic, which rewrites JPEGInterchangeFormat and JPEGInterchangeFormatLength from that stream.
 */
package com.belsatro.jadice.document.internal.codec.tiff;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.io.SubfileSeekableInputStream;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;

/**
 * Handles image data in JPEG6-encoded TIFF documents.
 */
public class JPEG6FieldHandler extends ImageDataFieldHandler {

  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(JPEG6FieldHandler.class);

  @Override
  public void afterIFDLoad(IFD ifd) throws IOException {    
    long offset = -1;
    if( ifd.has( TIFF6.JPEGInterchangeFormat ) ){
      long[] offsets = ifd.getField( TIFF6.JPEGInterchangeFormat ).getValueAs( Field.ValueType.LONG_ARRAY );
      if( offsets.length != 1 )
        log.warn(IFDLogMessages.JPEG6_INVALID_JIF_LENGTH);
      // Only the first entry is used; any further entries are ignored after the warning.
      offset = offsets[0];
    } else {
      if( ifd.has( TIFF6.StripOffsets ) )
        offset = ifd.getField( TIFF6.StripOffsets ).getValueAs( Field.ValueType.LONG ).longValue();
      // TileOffsets is read after StripOffsets, so it overrides the strip offset when both fields
      // exist.
      if( ifd.has( TIFF6.TileOffsets ) )
        offset = ifd.getField( TIFF6.TileOffsets ).getValueAs( Field.ValueType.LONG ).longValue();
    }
    
    // Use the largest of all available length fields.
    long length = -1;
    // Example: with JPEGInterchangeFormatLength 5000 and StripByteCounts 4800 the length becomes
    // 5000; with none of the three fields present it stays -1.
    if( ifd.has( TIFF6.JPEGInterchangeFormatLength ) ){
      length = Math.max(length, ifd.getField(TIFF6.JPEGInterchangeFormatLength).getValueAs(Field.ValueType.LONG).longValue());
    }
    if( ifd.has( TIFF6.StripByteCounts ) ){
      length = Math.max(length, ifd.getField(TIFF6.StripByteCounts).getValueAs(Field.ValueType.LONG).longValue());
    }
    if( ifd.has( TIFF6.TileByteCounts ) ){
      length = Math.max(length, ifd.getField(TIFF6.TileByteCounts).getValueAs(Field.ValueType.LONG).longValue());
    }
    
    // Only the interchange tags trigger the conversion, so an offset taken from strips or tiles
    // alone is discarded here.
    if( ifd.has( TIFF6.JPEGInterchangeFormat ) || ifd.has( TIFF6.JPEGInterchangeFormatLength ) ){
      if( offset < 0 )
        throw new IOException("Invalid JPEG6 data: missing offset or length.");
            
      if( length < 0 )
        log.warn(IFDLogMessages.JPEG6_INVALID_JIF_LENGTH);

      // A missing or zero length becomes Integer.MAX_VALUE, so the sub-stream runs open-ended from
      // the offset.
      ifd.add(TIFF6.JPEG6Streams, 
          new SeekableInputStream[]{ 
        new SubfileSeekableInputStream( ifd.getStream(), 
            offset, length > 0 ? length : Integer.MAX_VALUE ) });
      
      // Removing these fields leaves the JPEG stream as the only image data, so they are not
      // written next to it on save.
      ifd.remove(TIFF6.StripByteCounts);
      ifd.remove(TIFF6.StripOffsets);
      ifd.remove(TIFF6.TileByteCounts);
      ifd.remove(TIFF6.TileOffsets);

    } else 
      log.debug("IFD does not contain JPEG6 data");
  }

  @Override
  protected Tag getLengthTag() {
    return TIFF6.JPEGInterchangeFormatLength;
  }

  @Override
  protected Tag getOffsetTag() {
    return TIFF6.JPEGInterchangeFormat;
  }
}
