package com.belsatro.jadice.document.internal.codec.tiff;

import com.belsatro.jadice.document.io.IOUtils;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

import javax.imageio.stream.ImageOutputStream;

/**
 * Handles saving and loading of image data in TIFF documents.
 * 
 * Details on how the handlers work:
 * - after loading from a file, the field with the pixel data is present as a SeekableInputStream[]
 * - when saving, the streams are written one after another, word-aligned, and the length and offset
 *   tags are set accordingly
 */
public abstract class ImageDataFieldHandler extends FieldHandler {
  
  // 1 GB
  protected static final long MAX_DATA_LENGTH = 1073741824L;

  @Override
  public int writeData(Field field, IFD ifd, ImageOutputStream stream) throws IOException {
    
    // The value must be a SeekableInputStream[], as set by afterIFDLoad.
    SeekableInputStream[] pixelData = (SeekableInputStream[]) field.getValue();
    if( null == pixelData )
      throw new IllegalStateException( "The synthetic tag " + field.getTag().name() + " has no data" ); 
    
    int[] offsets = new int[pixelData.length];
    int[] lengths = new int[pixelData.length];

    for( int i = 0; i < pixelData.length; i++ ){
      SeekableInputStream dataStream = pixelData[i];
      
      // Locked because a data stream may share its source with other streams and seeks within it.
      synchronized( dataStream ){
        if( dataStream.length() > MAX_DATA_LENGTH )
          throw new IOException("The length of a stream exceeds the self-imposed limit of " + MAX_DATA_LENGTH);

        // The 1 GB limit checked above keeps the length within int range.
        lengths[i] = (int) dataStream.length(); 
        offsets[i] = (int) stream.getStreamPosition();
        
        // Copies each stream from its start, whatever position it was left at.
        dataStream.seek(0);
        IOUtils.copyStream(dataStream, stream);

        // Everything has to be word-aligned
        while( ( stream.getStreamPosition() & 1 ) != 0 ){
          stream.write(0);
        }
      }
    }
        
    // These replace the placeholder fields that prepareSave added, so the tag count already
    // written stays valid.
    ifd.add(getLengthTag(), lengths);
    ifd.add(getOffsetTag(), offsets);

    // Returns the number of stream entries.
    return field.getCount();
  }

  @Override
  public void prepareSave(IFD ifd, Field field) throws IOException {
    SeekableInputStream[] pixelData = (SeekableInputStream[]) field.getValue();
    if( null == pixelData )
      throw new IllegalStateException( "The synthetic tag " + field.getTag().name() + " has no data" );
      
    // Placeholders sized to the number of streams, so that the offset and length tags exist before
    // save() counts the tags.
    ifd.add(getOffsetTag(), new int[pixelData.length]);
    ifd.add(getLengthTag(), new int[pixelData.length]);
  }
  
  protected abstract Tag getLengthTag();
  
  protected abstract Tag getOffsetTag();
    
}
