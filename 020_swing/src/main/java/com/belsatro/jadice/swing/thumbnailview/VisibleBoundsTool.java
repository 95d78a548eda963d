package com.belsatro.jadice.swing.thumbnailview;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.jadice.swing.tool.RenderParameters;
import com.belsatro.jadice.swing.tool.Tool;
import com.belsatro.jadice.swing.tool.ToolManager;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.base.Numbers;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * The VisibleBoundsTool is used to visualize and modify the view port of the
 * current page in a {@link PageView} associated with a {@link ThumbnailView}
 * 
 * 
 */
public class VisibleBoundsTool extends Tool {
  /** The logger for this class */
  private static final Logger LOGGER = LoggerFactory.getLogger(VisibleBoundsTool.class);

  /**
   * The PageViewListener listens to changes to properties of its associated
   * PageView and repaints the affected thumbnails.
   */
  private final class PageViewListener implements PropertyChangeListener {
    /**
     * Every property whose name starts with this prefix belongs to the base render settings, so
     * rotation, clipping and similar changes all trigger a repaint.
     */
    private static final String PREFIX_BASE_RENDER_SETTINGS = "currentPageControls.BaseRenderSettings";

    /**
     * Repaints the thumbnail of the page the visible bounds frame has been
     * rendered on last, if it differs, and the thumbnail of the current page
     */
    private void repaint() {
      if (null == thumbnailView) {
        return;
      }

      PageView pageView = thumbnailView.getPageView();
      if (null == pageView) {
        return;
      }

      Page currentPage = pageView.getCurrentPage();
      // The old page is repainted so that its stale frame is erased when the current page changes.
      // lastRenderedPage is null until render() has drawn a frame once.
      if (null != lastRenderedPage && lastRenderedPage != currentPage) {
        thumbnailView.repaint(lastRenderedPage);
      }
      thumbnailView.repaint(currentPage);
    }

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
      if (pce.getPropertyName().equals("currentPageIndex") || pce.getPropertyName().equals("visibleRect")
          || pce.getPropertyName().startsWith(PREFIX_BASE_RENDER_SETTINGS)) {
        // Base rendering properties such as the rotation angle or the
        // clipping have changed; the view port of the current page may
        // have changed as well.
        repaint();
      }
    }
  }

  /** The page view listener */
  private final PageViewListener pageViewListener = new PageViewListener();

  /**
   * The ThumbnailView change listener is responsible to move the page view
   * listener from the old to the new value of the bound pageView property.
   */
  private final PropertyChangeListener thumbnailViewChangeListener = new PropertyChangeListener() {
    @Override
    public void propertyChange(PropertyChangeEvent pce) {
      // Moves pageViewListener along with each pageView swap, so it stays registered only on the
      // thumbnail view's current page view.
      if (pce.getPropertyName().equals("pageView")) {
        if (null != pce.getOldValue()) {
          ((PageView) pce.getOldValue()).removePropertyChangeListener(pageViewListener);
        }
        if (null != pce.getNewValue()) {
          ((PageView) pce.getNewValue()).addPropertyChangeListener(pageViewListener);
        }
      }
    }
  };

  /** The initial mouse event that started the dragging */
  private MouseEditEvent vbfDragStartEvent;

  /**
   * The visibleBoundsFrame's bounds at the moment the drag operation is started
   */
  private Rectangle vbfAtDragStart;

  /** The thumbnail view that is used to display this tool */
  private ThumbnailView thumbnailView;

  /** The page on which the visible bounds frame has been rendered last */
  private Page lastRenderedPage;

  /**
   * The tolerance used to determine whether the mouse pointer is near the
   * visible bounds frame
   */
  private int frameDragTolerance = 4;

  /** The page's rendered bounds at the time the drag operation has started */
  private Rectangle renderedPageBoundsAtDragStart;

  /**
   * The normalized grab point in vbf coordinates. It's a pointer where the
   * mouse has been placed relative to the associated visible bounds frame.
   * <p>
   * Example: The grab point of 0 x 0 corresponds to the top/left absolute
   * (x=vbf.x, y=vbf.y) position in vbf coordinates. The grab point of 1 x 1
   * corresponds to the bottom/right absolute (x=vbf.x+vbf.width, y=vbf.y+
   * vbf.height).
   */
  private Point2D.Double normalizedGrabPoint;

  /**
   * Flag that indicates whether the exclusive mode is used while the mouse is
   * dragged
   */
  private boolean useExclusiveModeWhileDragging = false;

  @Override
  protected void handleMouseMoved(final MouseEditEvent mouseEvent, boolean toolWasAlreadyActive) {
    if (!(mouseEvent.getSource() instanceof ThumbnailView)) {
      // not our event
      return;
    }

    // A plain move means no button is held. Any leftover drag state is dropped here, so
    // handleMouseDragged ignores drags that did not start on the frame.
    if (vbfDragStartEvent != null) {
      // the dragging action has already finished
      vbfDragStartEvent = null;
    }

    ThumbnailView thumbnail = (ThumbnailView) mouseEvent.getSource();
    thumbnail.setCursor(isMouseOverVisibleBoundsFrame(mouseEvent, thumbnail) ? Cursor
        .getPredefinedCursor(Cursor.MOVE_CURSOR) : null);
  }

  @Override
  protected void handleMousePressed(MouseEditEvent mouseEvent, boolean toolWasAlreadyActive) {
    if (!(mouseEvent.getSource() instanceof ThumbnailView)) {
      // not our event
      return;
    }
    ThumbnailView thumbnailView = (ThumbnailView) mouseEvent.getSource();
    PageView pageView = thumbnailView.getPageView();
    if (null == pageView) {
      return;
    }

    // A press only starts a drag when it hits the frame. Otherwise the event is left unconsumed
    // for other tools.
    if (isMouseOverVisibleBoundsFrame(mouseEvent, thumbnailView)) {
      vbfDragStartEvent = mouseEvent;
      this.vbfAtDragStart = getVisibleBounds(pageView, thumbnailView, mouseEvent.getPage(), mouseEvent
          .getPageRenderControls(), mouseEvent.getRenderedSize());
      this.renderedPageBoundsAtDragStart = mouseEvent.getRenderedPageBounds();

      // calculate the grab point in relation to the vbf's bounds in
      // relation to the rendered page's upper left position
      double x = mouseEvent.getX() - vbfAtDragStart.getX() - renderedPageBoundsAtDragStart.getX();
      double y = mouseEvent.getY() - vbfAtDragStart.getY() - renderedPageBoundsAtDragStart.getY();
      // The grab point is normalized because handleMouseDragged recomputes the frame each time, so
      // the frame's size may differ from vbfAtDragStart. Example: mouse x 50, page x 10, frame x
      // 20, width 40 gives (50-20-10)/40 = 0.5, the frame's horizontal centre.
      normalizedGrabPoint = new Point2D.Double(x / vbfAtDragStart.getWidth(), y / vbfAtDragStart.getHeight());
      mouseEvent.consume();

      // This must pair with setNonExclusive in handleMouseReleased, which reads the same flag.
      // Changing the flag during a drag breaks the pairing.
      if (isUseExclusiveModeWhileDragging()) {
        getManager().setExclusive(getClass());
        getManager().getViewComponent().repaint();
      }
    }
  }

  @Override
  protected void handleMouseReleased(MouseEditEvent mouseEvent, boolean toolWasAlreadyActive) {
    // Only a release that ends a drag started on the frame is consumed.
    if (vbfDragStartEvent != null) {
      vbfDragStartEvent = null;
      mouseEvent.consume();
      if (isUseExclusiveModeWhileDragging()) {
        getManager().setNonExclusive(getClass());
        getManager().getViewComponent().repaint();
      }
    }
  }

  @Override
  protected void handleMouseDragged(MouseEditEvent mouseEvent, boolean toolWasAlreadyActive) {
    if (!(mouseEvent.getSource() instanceof ThumbnailView)) {
      // not our event
      return;
    } else if (null == vbfDragStartEvent) {
      return;
    }

    ThumbnailView thumbnailView = (ThumbnailView) mouseEvent.getSource();
    PageView pageView = thumbnailView.getPageView();
    if (null == pageView) {
      return;
    }

    Rectangle renderedPageBounds = mouseEvent.getRenderedPageBounds();
    Page page = mouseEvent.getPage();

    // apply the new location, relative to the grab point, on our current
    // visible bounds frame's bounds
    Rectangle vbf = getVisibleBounds(pageView, thumbnailView, mouseEvent.getPage(), mouseEvent.getPageRenderControls(),
        mouseEvent.getRenderedSize());
    // This is the new frame left edge in rendered-page coordinates that keeps the grab point under
    // the mouse. Example: mouse x 110, page x 10, width 40, grab x 0.5 gives 110-10-20 = 80. The
    // cast truncates toward zero.
    int dX = (int) (mouseEvent.getX() - renderedPageBounds.getX() - vbf.getWidth() * normalizedGrabPoint.getX());
    int dY = (int) (mouseEvent.getY() - renderedPageBounds.getY() - vbf.getHeight() * normalizedGrabPoint.getY());
    vbf.setLocation(dX, dY);

    // the visible bounds of the current page also include any results
    // of the base settings of the PageRenderControls; here they are
    // inverted
    RenderControls rc = mouseEvent.getPageRenderControls();
    // The frame is undone back into untransformed page coordinates, the space getVisibleBounds
    // started from, before it is handed to the page view.
    vbf = AffineTransforms.createTransformedBounds(rc.getBaseRenderSettings().getInverseTransform(page.getSize()), vbf);

    // update the page views representation of the visible bounds
    pageView.scrollRectToVisible(mouseEvent.getPage(), vbf);
    mouseEvent.consume();
  }

  /**
   * Returns whether the event's mouse point is within the tolerance of the
   * visible bounds frame.
   */
  private boolean isMouseOverVisibleBoundsFrame(MouseEditEvent mouseEvent, ThumbnailView thumbnailView) {
    PageView pageView = thumbnailView.getPageView();

    // Hit testing follows what was last drawn, not the page view's current page.
    if (null == pageView) {
      return false;
    } else if (mouseEvent.getPage() != lastRenderedPage) {
      // the visible bounds frame cannot be hit because the visible bounds
      // frame is not drawn on the event's page
      return false;
    }

    Dimension imageSize = mouseEvent.getRenderedSize();
    Rectangle vbfBounds = getVisibleBounds(pageView, thumbnailView, mouseEvent.getPage(), mouseEvent
        .getPageRenderControls(), imageSize);

    Point p = mouseEvent.getPoint();
    int tolerance = frameDragTolerance;
    int x = p.x;
    int y = p.y;
    int minX = vbfBounds.x;
    int maxX = minX + vbfBounds.width;
    int minY = vbfBounds.y;
    int maxY = minY + vbfBounds.height;

    // Along each edge the accepted span reaches one tolerance before the start and two tolerances
    // past the end. Example: tolerance 4 and frame y 10..50 accept y 6..58 near a vertical edge.
    boolean isNearPerpendicularLine = (Numbers.isNeighbor(x, minX, tolerance) || Numbers.isNeighbor(x, maxX, tolerance))
        && Numbers.isWithin(y, minY - tolerance, maxY + 2 * tolerance);
    boolean isNearHorizontalLine = (Numbers.isNeighbor(y, minY, tolerance) || Numbers.isNeighbor(y, maxY, tolerance))
        && Numbers.isWithin(x, minX - tolerance, maxX + 2 * tolerance);

    return isNearPerpendicularLine || isNearHorizontalLine;
  }

  /** Returns the currently visible bounds of the current page of the page view */
  private Rectangle getVisibleBounds(PageView pageView, ThumbnailView thumbnailView, Page page,
      RenderControls renderControls, Dimension renderedSize) {
    // The visible bounds of the current page also include any results
    // of the base settings of the PageRenderControls so here they are
    // applied/transformed and bound to the image boundaries.
    Rectangle result = AffineTransforms.createTransformedBounds(renderControls.getBaseRenderSettings()
        .getAffineTransform(page.getSize()), pageView.getCurrentPageVisibleBounds());
    // these are also needed due to rounding errors
    result.width = Math.min(result.width, renderedSize.width);
    // Only width and height are clamped to the rendered image. The position is left as
    // transformed.
    result.height = Math.min(result.height, renderedSize.height);
    return result;
  }

  @Override
  protected void render(RenderParameters params, boolean toolWasAlreadyActive) {
    ViewComponent vc = params.getViewComponent();
    if (!(vc instanceof ThumbnailView)) {
      return;
    }
    ThumbnailView thumbnailView = (ThumbnailView) vc;
    PageView pageView = thumbnailView.getPageView();
    if (null == pageView) {
      return;
    }

    Page page = params.getPage();
    // Other thumbnails get no frame. This check is also what keeps lastRenderedPage on the current
    // page.
    if (page != pageView.getCurrentPage()) {
      // display only the visible bounds frame of the current page
      return;
    }
    Rectangle vbfBounds = getVisibleBounds(pageView, thumbnailView, page, params.getRenderControls(), params
        .getRenderSize());

    Border vbfBorder = UIManager.getBorder("ThumbnailView.visibleBoundsBorder");
    // If the look and feel defines no such border, nothing is drawn. lastRenderedPage is still
    // updated, so the invisible frame remains draggable.
    if (null != vbfBorder) {
      vbfBorder.paintBorder(thumbnailView, params.getGraphics(), vbfBounds.x, vbfBounds.y, vbfBounds.width,
          vbfBounds.height);
    }
    // Remember the page for which the vbf has been displayed
    lastRenderedPage = page;
  }

  @Override
  protected void setManager(ToolManager manager) {
    // The superclass is set even when the view component is rejected below. In that case any
    // previous thumbnailView and its listeners stay in place.
    super.setManager(manager);
    ViewComponent vc = manager.getViewComponent();

    // currently the thumbnail view is the only one supported
    if (vc == null || !(vc instanceof ThumbnailView)) {
      LOGGER.warn("The " + this.getClass().getName() + " cannot be used with the following view component: " + vc);
      return;
    }
    // Detaching from the previous view first prevents duplicate listener registration when the
    // manager is set again.
    if (null != thumbnailView) {
      thumbnailView.removePropertyChangeListener("pageView", thumbnailViewChangeListener);
      PageView pv = thumbnailView.getPageView();
      if (null != pv) {
        pv.removePropertyChangeListener(pageViewListener);
      }
    }
    thumbnailView = (ThumbnailView) vc;
    if (null != thumbnailView) {
      thumbnailView.addPropertyChangeListener("pageView", thumbnailViewChangeListener);
      PageView pv = thumbnailView.getPageView();
      if (null != pv) {
        pv.addPropertyChangeListener(pageViewListener);
      }
    }
  }

  /**
   * Returns the tolerance used to determine whether the mouse pointer is near
   * the visible bounds frame
   */
  public int getFrameDragTolerance() {
    return frameDragTolerance;
  }

  /** Sets the tolerance used to determine whether the mouse pointer is near the visible bounds frame */
  public void setFrameDragTolerance(int newFrameDragTolerance) {
    this.frameDragTolerance = newFrameDragTolerance;
  }

  /**
   * Sets the flag that indicates whether the exclusive mode is used while the
   * mouse is dragged
   */
  public void setUseExclusiveModeWhileDragging(boolean newUseExclusiveModeWhileDragging) {
    this.useExclusiveModeWhileDragging = newUseExclusiveModeWhileDragging;
  }

  /**
   * Gets the flag that indicates whether the exclusive mode is used while the
   * mouse is dragged
   */
  public boolean isUseExclusiveModeWhileDragging() {
    return useExclusiveModeWhileDragging;
  }
}
