/*
 * Detects IOCA image data by its first two bytes and supplies IocaReader to read it. The remaining
 * methods return fixed metadata, with the version shared with ModcaFormat.
 */
package com.belsatro.jadice.format.modca;

import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.FormatReader;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.util.ImmutableMimeType;

import java.io.IOException;

import javax.activation.MimeType;

public final class IocaFormat extends Format {

  private static final ImmutableMimeType MIME_TYPE = new ImmutableMimeType("image/x-vnd.ibm.ioca");

  public IocaFormat() {}

  @Override
  public String[] getDefaultExtensions() {
    return new String[] {"ica", "ioc", "ioca"};
  }

  @Override
  public String getDescription() {
    return "IOCA";
  }

  @Override
  public String getName() {
    return "IOCA";
  }

  @Override
  public String getVersion() {
    return null != ModcaFormat.VERSION ? ModcaFormat.VERSION.getVersion() : "unknown";
  }

  @Override
  public FormatReader createReader() {
    return (new IocaReader());
  }

  @Override
  public boolean matches(SeekableInputStream pStream) throws IOException {
    if (pStream == null) {
      return false;
    }

    final byte[] magic = new byte[2];

    pStream.seek(0);
    pStream.readFully(magic);
    // Rewinding to 0 leaves the stream where the chosen reader expects it, since IocaReader seeks
    // to 0 and re-checks these bytes itself.
    pStream.seek(0);

    // Matches 0x70 followed by 0x00 or 0x04. These are the only two pairs IocaReader accepts
    // without throwing an IOException; for 0x04 the reader also skips four descriptor bytes.
    return ( (0xFF & magic[0]) == 0x70 && ((0xFF & magic[1]) == 0x00 || (0xFF & magic[1]) == 0x04));
  }

  @Override
  public MimeType getMimeType() {
    return MIME_TYPE;
  }
}
