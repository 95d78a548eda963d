package com.belsatro.jadice.document;

import java.beans.PropertyChangeEvent;

/**
 * An adapter class for the {@link PageListener} interface in order to support
 * partial implementations of a {@link PageListener}.<br>
 * Just extend this class and override any of the {@link PageListener} methods to create a
 * new {@link PageListener}.
 */
public abstract class PageListenerAdapter implements PageListener {

  /**
   * {@inheritDoc}
   */
  @Override
  public void propertyChange(PropertyChangeEvent evt) {}

  /**
   * {@inheritDoc}
   */
  @Override
  public void pageSegmentModified(PageSegmentEvent pageSegmentEvent) {}

  /**
   * {@inheritDoc}
   */
  @Override
  public void pageSegmentRemoved(PageSegmentEvent pageSegmentEvent) {}

  /**
   * {@inheritDoc}
   */
  @Override
  public void pageSegmentAdded(PageSegmentEvent pageSegmentEvent) {}
}
