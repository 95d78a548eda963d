package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.swing.tool.MouseWheelEditEvent;
import com.belsatro.jadice.swing.tool.Tool;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;

import javax.swing.BoundedRangeModel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Position;

/**
 * A {@link Tool} that handles MouseWheelEvents to scroll the {@link PageView}
 * displaying the page. Scrolling is delegated to the enclosing scrollpane. The
 * behavior of this tool depends on the page layout style in use.
 * <p>
 * In non-continuous layout styles (PAGE and SPREAD), it is additionally used
 * for paging when the view is scrolled to its top or bottom. By default the
 * <code>skipPageAtTopAndBottom</code> flag is true.
 * <p>
 * In continuous layout styles (CONTINUOUS_PAGE, CONTINUOUS_SPREAD and GRID),
 * the MouseWheelTool is used for scrolling through the set of pages.
 * 
 */
public class MouseWheelTool extends Tool {

  private static final Logger log = LoggerFactory.getLogger(MouseWheelTool.class);

  /**
   * See {@link MouseWheelTool#setSkipPageAtTopAndBottom(boolean)}.
   * This value is only meaningful in non-continuous layouts. It is ignored in
   * continuous layouts.
   */
  private boolean skipPageAtTopAndBottom = true;

  @Override
  protected void handleMouseWheelMoved(MouseWheelEditEvent e, boolean consumed) {
    // Already consumed events (e.g. by zooming) and zero rotation, which gives no direction, are
    // ignored.
    if (e.isConsumed() || (e.getWheelRotation() == 0)) {
      return;
    }

    if ((null == getManager()) || (null == getManager().getViewComponent()) || !(getManager().getViewComponent() instanceof PageView)) {
      return;
    }
    
    final PageView documentViewPort = (PageView)getManager().getViewComponent();

    final int pageCount = documentViewPort.getPageCount();

    // With no pages there is nothing to scroll or page through.
    if (pageCount == 0) {
      if (log.isInfoEnabled()) {
        log.info("Do nothing, not document to scroll.");
      }
      return;
    }

    final JScrollPane scroll = (JScrollPane)SwingUtilities.getAncestorOfClass(JScrollPane.class, documentViewPort);
      // When the scroll pane has wheel scrolling disabled, the event is neither forwarded nor
      // consumed.
      if (scroll != null && scroll.isWheelScrollingEnabled()) {

        final String scrollName = (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) ? "unitScroll" : "scroll";
        final BoundedRangeModel model = scroll.getVerticalScrollBar().getModel();

        if (e.getInputEvent().getWheelRotation() < 0) {
          // Wheel Up
          // At the top of the view, the mousewheel takes you to the previous page
          switch (documentViewPort.getPageLayoutStyle()) {
            case CONTINUOUS_PAGE:
            case CONTINUOUS_SPREAD:
            case GRID:
              break;

            case PAGE:
            case SPREAD:
              // Breaking here falls through to normal scrolling when paging is off or the view is
              // not yet at the top.
              if (!skipPageAtTopAndBottom || model.getValue() > model.getMinimum()) {
                break;
              }

              final int prevIndex = documentViewPort.getAdjacentNavigationIndex(Position.Bias.Backward);

              // Backward index 0 while on page 0 means there is no previous page.
              if (prevIndex == 0 && documentViewPort.getCurrentPageIndex() == 0) {
                return; // already at the first page
              }

              Page page = documentViewPort.getDocument().getPage(prevIndex);
              Dimension2D pageSize = page.getSize();
              // Shows the last pixel row of the previous page, so paging up lands at its bottom
              // edge.
              documentViewPort.scrollRectToVisible(page, new Rectangle2D.Double(0, pageSize.getHeight() - 1, 1, 1));
              return;

            default:
              return;
          }
          // Forwards the original wheel event to the scroll pane and consumes the edit event.
          performAction(e, scroll, scrollName + "Up");

        } else {
          // Wheel Down
          // At the bottom of the view, the mousewheel takes you to the next page
          switch (documentViewPort.getPageLayoutStyle()) {
            case CONTINUOUS_PAGE:
            case CONTINUOUS_SPREAD:
            case GRID:
              break;
            case PAGE:
            case SPREAD:

              if (!skipPageAtTopAndBottom || model.getValue() + model.getExtent() < model.getMaximum()) {
                break;
              }

              final int nextIndex = documentViewPort.getAdjacentNavigationIndex(Position.Bias.Forward);

              // Already on the last page: nothing to page to.
              if (nextIndex >= pageCount - 1 && documentViewPort.getCurrentPageIndex() >= pageCount - 1) {
                return;
              }

              Page page = documentViewPort.getDocument().getPage(nextIndex);
              // An empty rectangle at the origin shows the top of the next page.
              documentViewPort.scrollRectToVisible(page, new Rectangle());
              return;

            default:
              return;
          }
          performAction(e, scroll, scrollName + "Down");
        }
      }
  }

  private void performAction(final MouseWheelEditEvent e, final JScrollPane scroll, final String string) {
    scroll.dispatchEvent(e.getInputEvent());
    e.consume();
  }

  /**
   * @return 0
   */
  @Override
  protected int getDispatchPriority() {
    // MouseWheelZoomTool uses 1; events it has consumed are skipped here.
    return 0;
  }

  /**
   * Gets the skipPageAtTopAndBottom flag.
   * <p>
   * See {@link #setSkipPageAtTopAndBottom(boolean)}.
   * 
   * @return the value of the skipPageAtTopAndBottom flag
   */
  public boolean isSkipPageAtTopAndBottom() {
    return skipPageAtTopAndBottom;
  }

  /**
   * Sets whether, in the PAGE and SPREAD layout styles, turning the mouse wheel
   * up at the top or down at the bottom of the view moves to the previous or
   * next page. If the flag is false, wheel events are always passed on to the
   * scroll pane.
   * 
   * @param skipPageAtTopAndBottom
   *          whether the mouse wheel shall advance pages at the top and bottom
   *          of the view
   */
  public void setSkipPageAtTopAndBottom(boolean skipPageAtTopAndBottom) {
    this.skipPageAtTopAndBottom = skipPageAtTopAndBottom;
  }
}
