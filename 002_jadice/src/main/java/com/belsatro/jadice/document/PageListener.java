package com.belsatro.jadice.document;

import java.beans.PropertyChangeListener;

/**
 * Listener for {@link Page}s.
 */
public interface PageListener extends PropertyChangeListener {

  /**
   * A {@link PageSegment} of a Page was modified. What was modified can be determined
   * from the event (calling {@link PageSegmentEvent#getDamage()} or calling
   * {@link PageSegmentEvent#getType()}).
   * 
   * @param pageSegmentEvent
   *          the event describing the modification
   */
  void pageSegmentModified(PageSegmentEvent pageSegmentEvent);

  /**
   * A {@link PageSegment} of a Page was removed.
   * 
   * @param pageSegmentEvent
   *          the event describing the removal
   */
  void pageSegmentRemoved(PageSegmentEvent pageSegmentEvent);

  /**
   * A {@link PageSegment} was added to a Page.
   * 
   * @param pageSegmentEvent
   *          the event describing the addition
   */
  void pageSegmentAdded(PageSegmentEvent pageSegmentEvent);
}
