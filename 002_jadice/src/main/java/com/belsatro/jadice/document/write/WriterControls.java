package com.belsatro.jadice.document.write;

import com.belsatro.jadice.document.ProcessingControls;

/**
 * This interface models the {@link WriterSettings} and
 * {@link ProcessingControls} for {@link FormatWriter}.
 */
public interface WriterControls extends ProcessingControls<WriterSettings>
{

  /**
   * @return an immutable snapshot of this {@link WriterControls}.
   */
  public WriterControls createSnapshot();

}
