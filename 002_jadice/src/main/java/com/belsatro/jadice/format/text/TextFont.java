package com.belsatro.jadice.format.text;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.fontmgr.load.FontLoader;
import com.belsatro.jadice.document.internal.fontmgr.load.FontLoaderRegistry;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;

/**
 * Wraps an AWT Font. Instances come only from the default constant or the factory methods.
 */
public final class TextFont {

  /**
   * Possible font styles for {@link TextFont}.
   */
  public static enum Style {
    PLAIN(Font.PLAIN),

    BOLD(Font.BOLD),

    ITALIC(Font.ITALIC),

    /**
     * Both style flags are OR-ed together.
     */
    BOLD_ITALIC(Font.BOLD | Font.ITALIC);

    /** the java.awt.Font style constant. */
    int style;

    @SuppressWarnings("hiding")
    private Style(final int style) {
      this.style = style;
    }
  }

  /**
   * When setFont runs for this constant, the font is non-null, so it never reads the default that
   * is still being built.
   */
  final static TextFont DEFAULT_TEXT_FONT = new TextFont(new Font("monospaced", Font.PLAIN, 12));

  /** The wrapped {@link Font} object. */
  private Font font;

  /**
   * Get the wrapped font.
   * 
   * @return the wrapped font.
   */
  Font getFont() {
    return this.font;
  }

  /**
   * Set the wrapped font.
   * 
   * @param font
   *          the font to set. If <code>null</code>, the default font is set.
   */
  private void setFont(Font font) {
    if (font == null) {
      // null falls back to the default font.
      font = DEFAULT_TEXT_FONT.font;
    }
    this.font = font;
  }

  /**
   * Creates a new {@link TextFont} object.
   * 
   * @param font
   *          the font to wrap
   */
  private TextFont(final Font font) {
    this.setFont(font);
  }

  /**
   * Returns the default {@link TextFont} object.
   * <p>
   * The default {@link TextFont} is <code>{monospaced}-{plain}-{12pt}</code>.
   * </p>
   * 
   * @return the default {@link TextFont} object.
   */
  public static final TextFont getDefaultTextFont() {
    return DEFAULT_TEXT_FONT;
  }

  /**
   * Creates a {@link TextFont} object with given name, style and size.
   * <p>
   * The <code>fontName</code> is used according to the font handling of the Java AWT. For more information on fonts in
   * Java see the JavaDoc of {@link Font}.
   * </p>
   * 
   * @param fontName
   *          the name of the font as expected by the Java AWT, must not be <code>null</code>
   * @param style
   *          the {@link Style} of the font, must not be <code>null</code>
   * @param size
   *          the size of the font, must be greater than zero
   * @return the created font.
   */
  public static final TextFont createTextFont(final String fontName, final Style style, final int size) {
    if (null == fontName) {
      throw new IllegalArgumentException("fontName must not be null.");
    }
    if (null == style) {
      throw new IllegalArgumentException("style must not be null.");
    }
    // Rejects zero and negative sizes.
    if (1 > size) {
      throw new IllegalArgumentException("size must be greater than zero.");
    }

    return new TextFont(new Font(fontName, style.style, size));
  }

  /**
   * Creates a {@link TextFont} object using the given stream.
   * <p>
   * The stream should point to TrueType (ttf) or Type1 (pfb) compatible font data. Note that the font
   * <code>{@link Style}/{@link SeekableInputStream}</code> combination may not be supported on all local systems.
   * </p>
   * 
   * @param stream
   *          the stream to load the font from.
   * @param style
   *          the {@link Style} of the font, must not be <code>null</code>.
   * @param size
   *          the size of the font, must be greater than zero
   * @return the created font.
   * @throws IOException
   *           if the stream could not be read
   * @throws JadiceException
   *           if the font data could not be loaded
   */
  public static final TextFont createTextFont(final SeekableInputStream stream, final Style style, final int size)
      throws IOException, JadiceException {
    if (stream == null) {
      throw new NullPointerException("fontStream must not be null.");
    }

    if (null == style) {
      throw new IllegalArgumentException("style must not be null.");
    }

    if (1 > size) {
      throw new IllegalArgumentException("size must be greater than zero.");
    }

    /*
     * Create a Java Font object from the font stream.
     */

    // Lookup an appropriate FontLoader.
    final FontLoader fontLoader = new FontLoaderRegistry().detectFontLoader(stream);

    if (null == fontLoader) {
      throw new IllegalStateException("No font loader available for given font stream.");
    }

    // Create a TrueType or Type1 font object.
    int fontFormat = "com.belsatro.jadice.format.truetype.internal.TrueTypeFont".equals(fontLoader.getClass().getName()) ? Font.TRUETYPE_FONT : Font.TYPE1_FONT;

    // Reset the stream to "0".
    stream.seek(0);

    try {
      final Font font = Font.createFont(fontFormat, stream);

      // deriveFont replaces the loaded font's own style and size with the requested ones.
      return new TextFont(font.deriveFont(style.style, size));
    } catch (final FontFormatException e) {
      throw new JadiceException(TextLogMessages.TXT_DATA_IO_READ_ERROR, e, new Object[0]);
    }
  }
}
