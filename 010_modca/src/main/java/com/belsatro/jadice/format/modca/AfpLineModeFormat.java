/*
 * Detects AFP line-mode data from its first eight bytes and hands reading to AfpLineModeReader.
 * The other methods return fixed name, description, extension and MIME type, with the version
 * taken from ModcaFormat's artifact information or "unknown" when none is found.
 */
package com.belsatro.jadice.format.modca;

import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.FormatReader;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.util.ImmutableMimeType;

import java.io.IOException;

import javax.activation.MimeType;

public final class AfpLineModeFormat extends Format {

  private static final ImmutableMimeType MIME_TYPE = new ImmutableMimeType("application/vnd.ibm.afplinedata");

  public AfpLineModeFormat() {}

  @Override
  public String[] getDefaultExtensions() {
    return new String[] {"afp"};
  }

  @Override
  public String getDescription() {
    return "Advanced Function Presentation (AFP)";
  }

  @Override
  public String getName() {
    return "AFP";
  }

  @Override
  public String getVersion() {
    return null != ModcaFormat.VERSION ? ModcaFormat.VERSION.getVersion() : "unknown";
  }

  /**
   * Peeks a part of the SeekableInputStream to find if it is some AFP
   * LineMode format
   * 
   * @return true if the data looks like AFP LineMode data, otherwise false
   */
  @Override
  public boolean matches(SeekableInputStream stream) throws IOException {
    if (stream == null) {
      return false;
    }

    final byte[] magic = new byte[8];
    stream.seek(0);
    stream.readFully(magic);
    // The stream is rewound after peeking, so whichever reader is chosen next starts again at byte
    // 0.
    stream.seek(0);

    // Accepts the data when bytes 4 and 7 hold 0x5A and 0xD3. AFPFormat checks this same pair at
    // offsets 0 and 3, so here the structured field introducer has to begin four bytes into the
    // stream.
    return ( 0x5A == (magic[4] & 0xff) && 0xD3 == (magic[7] & 0xff));
  }

  @Override
  public FormatReader createReader() {
    return (new AfpLineModeReader());
  }

  @Override
  public MimeType getMimeType() {
    return MIME_TYPE;
  }
}
