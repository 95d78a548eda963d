package com.belsatro.jadice.format.modca;

import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.FormatReader;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.util.ImmutableMimeType;

import java.io.IOException;

import javax.activation.MimeType;

/**
 * Format for Advanced Function Presentation (AFP). According to the
 * specification AFP documents consist of a combination of MO:DCA structured
 * fields. Thus the {@link AFPFormat} defers the reading to the
 * {@link ModcaReader}.
 */
public final class AFPFormat extends Format {

  /**
   * The same MIME type string is used by AfpLineModeFormat, so the MIME type alone does not tell
   * these two formats apart.
   */
  private static final ImmutableMimeType MIME_TYPE =
      new ImmutableMimeType("application/vnd.ibm.afplinedata");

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
    // VERSION may be null; the version then reads "unknown" instead of failing.
    return null != ModcaFormat.VERSION ? ModcaFormat.VERSION.getVersion() : "unknown";
  }
  
  @Override
  public boolean matches(final SeekableInputStream pStream) throws IOException {
    if (pStream == null) {
      return false;
    }

    final byte[] magic = new byte[4];
    pStream.seek(0);
    pStream.readFully(magic);
    // Rewind so the stream is back at offset 0 for the next matcher or for the reader created
    // afterwards.
    pStream.seek(0);

    // structured field introducer: 0x5A carriage control, 0xD3 class code
    return 0x5A == (0xff & magic[0]) && 0xD3 == (0xff & magic[3]);
  }

  @Override
  public FormatReader createReader() {
    return (new ModcaReader());
  }

  @Override
  public MimeType getMimeType() {
    return MIME_TYPE;
  }
}
