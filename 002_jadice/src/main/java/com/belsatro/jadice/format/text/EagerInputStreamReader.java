package com.belsatro.jadice.format.text;

import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * An {@link InputStreamReader} whose {@link #read(char[])} and {@link #read(char[], int, int)} methods will always try
 * to fill the entire buffer.
 * 
 */
class EagerInputStreamReader extends InputStreamReader {

  @SuppressWarnings("hiding")
  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(EagerInputStreamReader.class);

  /**
   * Creates a new {@link EagerInputStreamReader} that wraps the given source {@link InputStream} and has the given
   * <code>charset</code>.
   * 
   * @param source
   *          the {@link InputStream}
   * @param charset
   *          the {@link Charset} to be used
   */
  public EagerInputStreamReader(final InputStream source, final Charset charset) {
    super(source, charset);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int read(final char[] cbuf) throws IOException {
    // Delegates to readAll, so the whole array is filled unless the stream ends first.
    return this.readAll(cbuf, 0, cbuf.length);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int read(final char[] cbuf, final int offset, final int length) throws IOException {
    // Delegates to readAll, so `length` chars are requested until the stream ends.
    return this.readAll(cbuf, offset, length);
  }

  /**
   * Utility method to read all that has been asked for. The issue here is that in some implementations of
   * {@link InputStream}, not the entire requested payload is returned at once.
   * 
   * @param cbuf
   *          the target {@code char} array
   * @param offset
   *          the offset
   * @param length
   *          the total length the is to be read
   * @return the number of {@code char}s read, or -1 if nothing could be read
   * @throws IOException
   */
  private int readAll(final char[] cbuf, int offset, int length) throws IOException {

    int n;
    int read = 0;
    try {
      // One read may return fewer chars than asked. Keep reading and advance offset and length by
      // each count until the request is filled.
      while (length > 0) {
        n = super.read(cbuf, offset, length);
        // A negative count means end of stream. Chars already gathered are kept and returned.
        if (n < 0) {
          break;
        }

        read += n;
        length -= n;
        offset += n;
      }

    } catch (final CharConversionException e) {
      if (log.isErrorEnabled()) {
        log.error(TextLogMessages.TXT_CHAR_CONV_READ_ERROR, e);
      }
      throw e;
    } catch (final Exception e) {
      if (log.isErrorEnabled()) {
        log.error(TextLogMessages.TXT_DATA_IO_READ_ERROR, e);
      }
      throw new IOException(e.getLocalizedMessage());
    }
    // Zero chars read is reported as -1 (end of stream). This also happens when length was 0 on
    // entry.
    return read == 0 ? -1 : read;
  }

}
