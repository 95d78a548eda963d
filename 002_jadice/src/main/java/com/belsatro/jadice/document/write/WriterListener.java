package com.belsatro.jadice.document.write;

import com.belsatro.util.log.qualified.QualifiedLogListener;

/**
 * Extends QualifiedLogListener so FormatWriter can register it for log messages of the writing
 * thread. Each write ends with either writeDone or writeFailed.
 */
public interface WriterListener extends QualifiedLogListener
{

  /**
   * Called once before writing out the whole <code>Document</code>
   */
  public void writeStarted(FormatWriter w);


  /**
   * Called for each page before writing
   */
  public void pageWriteStarted(FormatWriter w, int page);


  /**
   * Called for each page after writing
   */
  public void pageWriteDone(FormatWriter w, int page);


  /**
   * Called once after writing out the whole <code>Document</code>
   */
  public void writeDone(FormatWriter w);


  /**
   * Called if writing has been aborted using the {@link WriterControls}
   */
  public void writeCanceled(FormatWriter w);


  /**
   * Called if an exception occured while writing
   */
  public void writeFailed(FormatWriter w, Throwable e);

}
