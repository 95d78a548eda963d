package com.belsatro.jadice.document.read;

import com.belsatro.jadice.document.ProcessingControls;

/**
 * A set of settings to be applied during read operations.
 * 
 */
public interface ReaderControls extends ProcessingControls<ReaderSettings> {
  /** @see com.belsatro.jadice.document.ProcessingControls#createSnapshot() */
  ReaderControls createSnapshot ();
}
