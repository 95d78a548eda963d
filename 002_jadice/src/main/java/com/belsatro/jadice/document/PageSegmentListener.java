package com.belsatro.jadice.document;

import java.beans.PropertyChangeListener;

/**
 * Listener that gets notified about changes of PageSegments.
 */
public interface PageSegmentListener extends PropertyChangeListener {

  /**
   * Notifies modification of the {@link PageSegment}. The arguments specify further
   * details about what was modified.
   * 
   * @param pageSegmentEvent
   *          The arguments specify details about what has been modified.
   */
  public void pageSegmentModified(final PageSegmentEvent pageSegmentEvent);
}
