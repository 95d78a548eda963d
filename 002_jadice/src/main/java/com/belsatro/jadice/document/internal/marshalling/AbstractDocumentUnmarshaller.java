/*
 * Keeps one ReaderControls instance per unmarshaller, starting with a DefaultReaderControls, for
 * subclasses to read and replace.
 */
package com.belsatro.jadice.document.internal.marshalling;

import com.belsatro.jadice.document.read.DefaultReaderControls;
import com.belsatro.jadice.document.read.ReaderControls;

/**
 * Abstract base class for document unmarshaller implementation.
 */
public abstract class AbstractDocumentUnmarshaller implements DocumentUnmarshaller {
  private ReaderControls readerControls = new DefaultReaderControls();

  @Override
  public ReaderControls getReaderControls() {
    return readerControls;
  }

  @Override
  public void setReaderControls(ReaderControls readerControls) {
    // There is no null check, so a null set here is what the getter returns.
    this.readerControls = readerControls;
  }
}
