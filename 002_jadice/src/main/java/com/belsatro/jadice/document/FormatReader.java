package com.belsatro.jadice.document;

import com.belsatro.jadice.document.read.ReaderParameters;

import java.io.IOException;

/**
 * A <code>FormatReader</code> interprets an input stream of information in a known format and calls the
 * processor methods in order to publish the read content.
 * <p>
 * Subclasses of this class should implement the {@link #doRead(ReaderParameters, FormatReaderProcessor)} method
 * while allowing clients to call the {@link #read(ReaderParameters, FormatReaderProcessor)} method.
 * </p>
 *
 */
public abstract class FormatReader
{
  /**
   * Reads an input stream of data and publishes its content to the given processor.
   * 
   * @param readerParameters
   *        The readerParameters to read in
   * @param processor
   *        The processor used by this reader to publish all blocks while reading
   * @throws IOException
   *         if any I/O error occurs (i.e. disk full) when reading data from the given input stream.
   * @throws JadiceException
   *         if any unclassified reader related error occurs.
   * @throws NullPointerException
   *         if one of the parameters is <code>null</code>
   */
  public final void read(ReaderParameters readerParameters, FormatReaderProcessor processor)
      throws IOException, JadiceException
  {
    // VALIDITY CHECKS
    if (null == readerParameters) {
      // read() is final, so these checks always run and doRead implementations can rely on
      // non-null arguments.
      throw new NullPointerException("The input stream must not be null");
    }

    // Null checks happen before any reading starts, so a null processor fails before doRead is
    // called.
    if (null == processor) {
      throw new NullPointerException("The reader processor must not be null");
    }
    // END OF VALIDITY CHECKS

    doRead(readerParameters, processor);
  }

  /**
   * Read from a stream using the given reader properties.
   * 
   * @param readerParameters The readerParameters to read in
   * @param processor The processor used by this reader to publish all blocks while reading
   */
  protected abstract void doRead(ReaderParameters readerParameters, FormatReaderProcessor processor)
      throws IOException, JadiceException;
}
