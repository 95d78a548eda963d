package com.belsatro.jadice.format.modca;

import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.FormatReader;
import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.util.ImmutableMimeType;

import java.io.IOException;

import javax.activation.MimeType;

/**
 * Format for Modca (Modcap).
 */
public final class ModcaFormat extends Format {

  private static final ImmutableMimeType MIME_TYPE = new ImmutableMimeType("application/vnd.ibm.modcap");

  /**
   * May be null; every getVersion() in this package then reports "unknown".
   */
  final static ProductInformation.Artifact VERSION = ProductInformation
      .getArtifact("com.belsatro.jadice.documentplatform:jadice-format-modca");

  public ModcaFormat() {}

  @Override
  public String[] getDefaultExtensions() {
    return new String[] { "mod", "mda", "mdi" };
  }

  @Override
  public String getDescription() {
    return "MO:DCA";
  }

  @Override
  public String getName() {
    return "MO:DCA";
  }

  @Override
  public String getVersion() {
    return null != VERSION ? VERSION.getVersion() : "unknown";
  }

  @Override
  public boolean matches(SeekableInputStream stream) throws IOException {
    if (stream == null) {
      return false;
    }

    // Read the third byte (structured field class code)
    stream.seek(2);
    int c1 = stream.read();
    // Rewind so the reader starts at offset 0.
    stream.seek(0);

    /*
     * Checking a single byte is NOT a very safe solution, because the user can
     * place a mod-file with the wrong extension about any other format :(. No
     * real way to resolve here :(.
     */
    return (c1 > -1 && 0xD3 == (0xff & c1));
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
