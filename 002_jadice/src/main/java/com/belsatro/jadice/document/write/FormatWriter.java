package com.belsatro.jadice.document.write;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.LogMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.internal.config.LoggingConfiguration;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Super class for all format-specific writers.
 */
public abstract class FormatWriter
{

  /**
   * {@link ThreadLocal variable} holding a reference to the current
   * {@link WriterListener listener} to be able to notify it
   * about the progress of page writing.
   */
  private final ThreadLocal<WriterListener> listener = new ThreadLocal<WriterListener>();


  /**
   * Write out this document to the given {@link OutputStream}
   * 
   * @throws NullPointerException if the given {@link OutputStream} is
   *           <code>null</code>
   */
  public final void write(final Document doc, final OutputStream out, final WriterControls controls)
      throws IOException, JadiceException
  {
    this.write(doc, out, null, controls);
  }


  /**
   * Write out this document to the given {@link OutputStream}
   * 
   * @throws NullPointerException if the given {@link OutputStream} is
   *           <code>null</code>
   */
  public final void write(final Document doc, final OutputStream out, final WriterListener listener, final WriterControls controls)
      throws IOException, JadiceException
  {
    // Checked before the listener hears of the write, so writeStarted never fires for a null
    // stream.
    if (null == out)
      throw new NullPointerException("The output stream must not be null");

    // Kept per thread, so one writer can serve parallel writes with separate listeners; the fire
    // methods reach it only on the thread running doWrite.
    this.listener.set(listener);
    if (null != listener)
    {
      listener.writeStarted(this);
      // Receives log messages of this thread only while writing; the finally block unregisters it.
      LoggingConfiguration.getGlobal().addThreadLocalQualifiedLogListener(listener);
    }

    try
    {
      // doWrite never receives null controls.
      doWrite(doc, out, controls != null ? controls : new DefaultWriterControls());

      // Inside the try, so an exception from writeDone also leads to writeFailed.
      if (null != listener)
        listener.writeDone(this);
    }
    catch (final IOException e)
    {
      if (null != listener)
        listener.writeFailed(this, e);

      throw e;
    }
    catch (final JadiceException e)
    {
      if (null != listener)
        listener.writeFailed(this, e);

      throw e;
    }
    catch (final Exception e)
    {
      LoggerFactory.getQualifiedLogger(FormatWriter.class).fatal(LogMessages.FORMAT_READ_FAILED, e);

      if (null != listener)
        listener.writeFailed(this, e);

      // Errors are not caught here and reach the caller without writeFailed.
      throw new JadiceException(LogMessages.FORMAT_READ_FAILED, e);
    }
    finally
    {
      if (null != listener)
      {
        LoggingConfiguration.getGlobal().removeThreadLocalQualifiedLogListener(listener);
        this.listener.remove();
      }
    }
  }


  protected abstract void doWrite(Document doc, OutputStream out, WriterControls controls) throws JadiceException,
      IOException;


  protected void firePageWriteStarted(final int page)
  {
    final WriterListener l = listener.get();
    if (null != l)
      l.pageWriteStarted(this, page);
  }


  protected void fireWriteReadDone(final int page)
  {
    final WriterListener l = listener.get();
    if (null != l)
      l.pageWriteDone(this, page);
  }


}
