package com.belsatro.jadice.document.write;

import com.belsatro.jadice.document.AbstractProcessingControls;

/**
 * The default implementation of {@link WriterControls} extending
 * {@link AbstractProcessingControls}.
 */
public class DefaultWriterControls extends AbstractProcessingControls<WriterSettings> implements WriterControls
{

  /**
   * Create a completely new {@link DefaultWriterControls}
   */
  public DefaultWriterControls()
  {
  }


  /**
   * Create a {@link DefaultWriterControls} as a copy of another
   * {@link DefaultWriterControls}.
   */
  public DefaultWriterControls(final DefaultWriterControls other)
  {
    // What gets copied is decided by AbstractProcessingControls.
    super(other);
  }


  @Override
  public DefaultWriterControls createSnapshot()
  {
    // Always a new instance built by the copy constructor, never this.
    return new DefaultWriterControls(this);
  }

}
