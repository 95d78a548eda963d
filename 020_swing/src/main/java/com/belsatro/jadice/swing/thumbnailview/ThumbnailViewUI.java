package com.belsatro.jadice.swing.thumbnailview;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.plaf.ComponentUI;

/**
 * Defines the required method to properly renderer <code>ThumbnailView</code>
 * objects.
 * <p>
 * In order to properly renderer this component a particular look and feel should provide its
 * own thumbnail UI delegate that inherits from
 * <code>ThumbnailViewUI</code> and provides an implementation for
 * the following methods.
 * </p>
 *
 * @see ComponentUI
 */
public abstract class ThumbnailViewUI extends ComponentUI {

  /**
   * Returns the index of the cell at <I>location</I>, or -1 if the specified
   * Point is outside of any of the thumbnail's border.
   *
   * @param view the view that generated the event
   * @param location the location of interest, relative to the view
   * @return  the index of the location, or -1
   */
  public abstract int locationToIndex(ThumbnailView view, Point location);

  /**
   * Return the location of the top/left corner of <I>cellIndex</I>.
   *
   * @param view the view that generated the request
   * @param cellIndex the input value
   * @return the location, or null
   */
  public abstract Point indexToLocation(ThumbnailView view, int cellIndex);

  /**
   *  Return the rectangle surrounding <I>index</I> in view coordinates. An empty rectangle at -1.
   *  If <I>initialIndex</I> is less than <I>endIndex</I>. The bounding
   *  rectangle is computed by adding up the scaled width of each Page.
   *  The returned result is the same as if from
   *  {@link #indexToLocation indexToLocation(initialIndex)} to
   *  <pre>
   *  indexToLocation(finalIndex) + new Rectangle(0,0, 0,maxHeight)
   *  </pre>
   *  summed up. MaxHeight is the max of all cell heights.
   *  <p>
   *   If the <I>endIndex</I> is greater than the number of pages/cells available,
   *   the last cell index is substituted. If no {@link PageView} is set, no thumbs*
   *   will be set and an empty rectangle at -1 is returned.
   *  </p>
   *
   *  @param view the view that generated the request
   *  @param initialIndex the top left cell
   *  @param endIndex the bottom right cell
   *  @return the cell index bounding box
   */
  public abstract Rectangle getCellBounds(ThumbnailView view, int initialIndex, int endIndex);


  /** Returns the size of the Page (scaled at 0).
   *
   * @return the Page size
   */
  public abstract Dimension getCellSize();
  
}
