package com.belsatro.jadice.document;

/**
 * A {@link PageSegment} that notifies registered listeners about its modifications.
 */
public interface MutablePageSegment extends PageSegment {

  /**
   * Adds the specified listener to get notified about modifications of this segment.
   * 
   * @param listener
   *          the listener to add
   */
  void addPageSegmentListener(final PageSegmentListener listener);

  /**
   * Removes the specified listener from listening to modifications of this segment.
   * 
   * @param listener
   *          the listener to remove
   * @see #addPageSegmentListener(PageSegmentListener)
   */
  void removePageSegmentListener(final PageSegmentListener listener);
}
