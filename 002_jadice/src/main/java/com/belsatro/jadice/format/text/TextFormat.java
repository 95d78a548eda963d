package com.belsatro.jadice.format.text;

import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.FormatReader;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.util.ImmutableMimeType;

import java.io.IOException;

import javax.activation.MimeType;

/**
 * Text format implementation.
 * <p>
 * Use <code>TextFormat</code> directly to parse plain text input. Complex text layout features (like columns) are not
 * supported.
 * </p>
 * 
 */
public class TextFormat extends Format {

  /**
   * Creates a new text format for the given encoding.
   * 
   * @param encoding
   * @return A new format.
   * 
   * see {@link #getMimeType()}
   */
  static TextFormat deriveTextFormat(String encoding) {
    // The encoding is stored as given, without validation.
    return new TextFormat(encoding);
  }

  private final String encoding;

  public TextFormat() {
    // Default to the ISO-8859-1 encoding
    this("ISO-8859-1");
  }

  private TextFormat(String encoding) {
    this.encoding = encoding;
  }
  
  // Attribute methods -------------------------------------------------------
  @Override
  public String[] getDefaultExtensions() {
    return new String[] { "txt", "log", "out" };
  }

  @Override
  public String getDescription() {
    return "Parsed Text format (ASCII)";
  }

  @Override
  public String getName() {
    return "ASCII";
  }

  @Override
  public final String getVersion() {
    return (null != BASE_FORMAT_VERSION) ? BASE_FORMAT_VERSION.getVersion() : "unknown";
  }

  // Utility methods ---------------------------------------------------------
  @Override
  public final boolean matches(final SeekableInputStream in) throws IOException {
    // Accepts every stream without reading from it.
    return true;
  }

  @Override
  public final FormatReader createReader() {
    return new TextReader();
  }

  @Override
  public int getPriority() {
    return 10;
  }

  @Override
  public MimeType getMimeType() {
    // The encoding travels as a MIME parameter, for example "text/plain;encoding=UTF-8".
    return new ImmutableMimeType("text/plain;encoding=" + encoding);
  }

  @Override
  public Format create(MimeType type) {
    // MimeType.match compares only primary and sub type, so any text/plain type passes whatever
    // its encoding. A missing encoding parameter falls back to ISO-8859-1.
    if (!getMimeType().match(type)) {
      throw new IllegalArgumentException("Unsupported text MIME type " + type);
    }

    String parameter = type.getParameter("encoding");
    if(null == parameter) {
      return new TextFormat();
    }
    return new TextFormat(parameter);
  }
}
