package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import ca.odell.glazedlists.EventList;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.text.Position;

/**
 * Superinterface for implementation of a specific page layout strategy. An implementation must handle information about
 * the geometry of the pages, their page-controls and view-specific state objects (Viewport, Scroller, ...). The
 * PageLayout is queried by the owning {@link PageView} instance, and is responsible for updating (or triggering the
 * update) of scrollbars, if required (geometry changes).
 * 
 */
interface PageLayout {
  /**
   * Returns the bounding box of the all pages managed by this {@link PageLayout}. So the size of a non-continuous layout
   * reflect a single rendered page. The whole document results in a continuous layout and so RenderedPage in a
   * bounding box.
   *
   * @return Bounding box of all pages managed by this PageLayout
   */
  public Rectangle getAggregateBounds();

  /**
   * Returns the current page index (0-based) for a given viewport rectangle (which is usually the scroll pane's viewport
   * rectangle). The implementation must be capable of determining a valid current page-index from any rectangle, so for
   * example an empty rectangle would return the page which is considered to be "active" for this PV's location or
   * content.
   *
   * @param visibleRect
   *            the rectangle that is to be interpreted as being "visible"
   *
   * @return the 0-based index of the "current" page
   */
  public abstract int getCurrentPageIndex(Rectangle visibleRect);

  /**
   * determine the "next" or "previous" page index.
   *
   * @param visibleRect
   *            the current viewport rectangle
   * @param backward
   *            Bias constant indicating whether to search for the "next" (Forward) or "previous" (Backward) page index.
   * @return the index of the next or previous page
   */
  public int getAdjacentNavigationIndex(Rectangle visibleRect, Position.Bias backward);

  /**
   * Returns the current page. The page is determined by interpreting the given rectangle as being the current
   * (presumably "visible") area of this document view.
   *
   * @param visibleRect
   *            the rectangle to interpret as "current" or "active"
   *
   * @return the page that belongs to the given rectangle
   */
  public RenderedPage getCurrentRenderedPage(Rectangle visibleRect);

  /**
   * Returns the list of RenderedPage instances managed by this {@code PageLayout} instance.
   * 
   * @return list of RenderedPage instances
   */
  public List<RenderedPage> getRenderedPages();

  /**
   * Get the RenderedPage instance corresponding to a given Page instance.
   * 
   * @param p
   *            the Page for which a RenderedPage is to be found
   * @return the matching RenderedPage instance
   */
  public RenderedPage getRenderedPage(Page p);

  /** Set the user's list of pages. */
  public void setPageList(final EventList<Page> pageList);

  /** Set the current page index. */
  public void setCurrentPageIndex(final int index);

  /** Assure that all layout metrics (w/h) are up to date. */
  public void validate();

  /** layout is invalid; needs a complete measurement and relayout phase */
  public void invalidate();

  /** find a page next to a given device point. */
  public RenderedPage findPageNextTo(Point p);

  /**
   * Calculates or retrieves from cache the preferred size of all layout elements. Attention, implementations may be
   * incapable of performing this calculation without having the page geometries known, because these may vary.
   * 
   * @param pz
   *            preferred size of the view component; if this information is useful for the layout.
   * @return the preferred size
   */
  public Dimension getPreferredSize(final Dimension pz);

  /**
   * Checks, whether this page layout can handle the given document.
   * 
   * @param document
   *          the document to be checked
   * 
   * @return the result of the check
   */
  public boolean canHandle(Document document);
}
