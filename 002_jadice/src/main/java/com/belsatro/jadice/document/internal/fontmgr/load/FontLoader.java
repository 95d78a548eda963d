package com.belsatro.jadice.document.internal.fontmgr.load;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.font.FontDescriptor;
import com.belsatro.jadice.document.internal.model.font.IFont;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

/**
 * The font loader interface provides services for {@link IFont}s of a dedicated format (e.g. True Type, Type 1, Type 0, etc.). Each
 * provider of such loader must register itself as a service provider. The {@link FontLoaderRegistry} performs a lookup for
 * available loaders.
 */
public interface FontLoader {
  /**
   * Checks whether the font stream is of a familiar font format.
   * 
   * @param stream
   *          to check the header of.
   * 
   * @return true if this format is supported by the {@link FontLoader}.
   */
  public boolean supports(SeekableInputStream stream);

  /**
   * Creates a {@link FontDescriptor} instance for the font available via the passed stream.
   * 
   * @param stream
   *          to the font data.
   * 
   * @return {@link FontDescriptor} instance describing the stream contents.
   * 
   * @throws IOException
   *           if any I/O error occurs.
   * @throws JadiceException
   */
  public FontDescriptor getFontDescriptor(SeekableInputStream stream) throws IOException, JadiceException;

  /**
   * Creates an instance of {@link IFont} containing all font data from the passed stream.
   * 
   * @param stream
   *          to the font data.
   * 
   * @return {@link IFont} instance created from this stream.
   * 
   * @throws IOException
   *           if any I/O error occurs.
   * @throws JadiceException
   */
  public IFont load(SeekableInputStream stream) throws IOException, JadiceException;
}
