package com.belsatro.jadice.document.read;

import com.belsatro.jadice.document.AbstractProcessingControls;

/**
 * simple class for holding a basic set of ReaderSettings between reading tasks
 * 
 */
public class DefaultReaderControls extends AbstractProcessingControls<ReaderSettings>implements ReaderControls {

  /**
   * Creates a new default ReaderControls instance
   */
  public DefaultReaderControls() {
  }

  /**
   * Creates a new instance which is a snapshot of the given controls instance
   * 
   * @param controls
   */
  public DefaultReaderControls(DefaultReaderControls controls) {
    super(controls);
  }
  
  /**
   * @see com.belsatro.jadice.document.ProcessingControls#createSnapshot()
   */
  public DefaultReaderControls createSnapshot() {
    // Goes through the copy constructor, so every snapshot is a new DefaultReaderControls
    // instance. Changing the reader's controls afterwards does not replace the snapshot a task
    // already holds.
    return new DefaultReaderControls(this);
  }
  
}
