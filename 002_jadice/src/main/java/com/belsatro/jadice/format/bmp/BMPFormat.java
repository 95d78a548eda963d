/*
 * Describes the Windows Bitmap format: its extension, name, description, version and MIME type,
 * plus detection and creation of a BMPReader. Detection peeks at the first two bytes and leaves
 * the stream back at offset 0.
 */
package com.belsatro.jadice.format.bmp;

import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.FormatReader;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.util.ImmutableMimeType;

import java.io.IOException;

import javax.activation.MimeType;

/**
 * Support for the <em>Microsoft Windows Bitmap</em> image format.
 * 
 */
public final class BMPFormat extends Format {
  
  /**
   * The mime type for BMP images.
   */
  private static final ImmutableMimeType MIME_TYPE = new ImmutableMimeType( "image/bmp" );
  
  public String[] getDefaultExtensions() {
    return new String[] { "bmp" };
  }
  
  public String getDescription() {
    return "Windows Bitmap Format (BMP)";
  }
  
  public String getName() {
    return "BMP";
  }
  
  @Override
  public String getVersion() {
    // Falls back to "unknown" when no base format version is set.
    return null != BASE_FORMAT_VERSION ? BASE_FORMAT_VERSION.getVersion() : "unknown";
  }
  
  public boolean matches( SeekableInputStream stream ) throws IOException {
    if( stream == null ) {
      return false;
    }
    final byte[] buffer = new byte[2];
    
    // Starts at offset 0, so earlier reads on the stream do not affect detection.
    stream.seek( 0 );
    stream.readFully( buffer );
    // Rewinds so that the reader created next starts at the file header.
    stream.seek( 0 );
    
    // Masking with 0xFF turns the signed bytes into 0..255 before comparing. This is the same ID
    // check that parseBITMAPFILEHEADER performs.
    return 66 == ( 0xFF & buffer[0] ) && 77 == ( 0xFF & buffer[1] );
  }
  
  public FormatReader createReader() {
    return new BMPReader();
  }
  
  @Override
  public MimeType getMimeType() {
    return MIME_TYPE;
  }
  
}
