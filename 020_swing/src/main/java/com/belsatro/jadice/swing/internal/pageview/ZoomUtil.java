/*
 * Computes the zoom at which a page area fills the viewport of a PageView's enclosing JScrollPane.
 * It returns -1 when there is no current page or the viewport's parent is not a scroll pane. The
 * area is measured on a snapshot of the page's render controls at zoom 1.0 and fitted by zoomArea.
 * If the area is still wider or taller than the available space, that space is reduced by the
 * other axis's scrollbar and the fit is repeated.
 */
package com.belsatro.jadice.swing.internal.pageview;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.base.AffineTransforms;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class ZoomUtil {

  private ZoomUtil() {
  }

  public static float getZoomToAreaFactor(final Rectangle2D area, final PageView pageView, final Page page) {

    final Page currentPage = pageView.getCurrentPage();
    if (currentPage == null) {
      return -1f;
    }

    final JViewport viewport = pageView.findViewport();
    final Container viewportParent = viewport.getParent();

    if (viewportParent != null && viewportParent instanceof JScrollPane) {
      final JScrollPane pane = (JScrollPane) viewportParent;

      // Starts from the full pane interior, as if no scrollbars were shown.
      final Dimension viewportSize = getViewportSize(viewport, pane);

      final RenderControls viewportRenderControls = pageView.getPageControls(page, false).createSnapshot();

      // Zoom is reset to 1.0 before the transform is taken, so the area is measured in unzoomed
      // coordinates.
      viewportRenderControls.getBaseRenderSettings().setZoom(1.0f);

      // Area is transformed into RenderSettings "CoordinateSystem"
      Rectangle zoomedArea = AffineTransforms.createTransformedBounds(
          viewportRenderControls.getBaseRenderSettings().getAffineTransform(), area);

      zoomArea(currentPage, viewportSize, viewportRenderControls, zoomedArea);

      // zoomArea does not change zoomedArea, so this compares the area at zoom 1.0 against the
      // space left.
      if (zoomedArea.width > viewportSize.width) {
        viewportRenderControls.getBaseRenderSettings().setZoom(1.0f);

        // horizontal scrollbar may cover part of the area -- leave room for it
        viewportSize.height -= pane.getHorizontalScrollBar().getMinimumSize().height;

        zoomArea(currentPage, viewportSize, viewportRenderControls, zoomedArea);
      }

      // The reductions add up, so both scrollbars can be subtracted before the last fit.
      if (zoomedArea.height > viewportSize.height) {
        viewportRenderControls.getBaseRenderSettings().setZoom(1.0f);
        // vertical scrollbar may cover part of the area -- leave room for it
        viewportSize.width -= pane.getVerticalScrollBar().getMinimumSize().width;

        zoomArea(currentPage, viewportSize, viewportRenderControls, zoomedArea);
      }

      // Holds the last fitted factor, or 1.0 if every fit was skipped because its factor was
      // negative.
      return viewportRenderControls.getBaseRenderSettings().getZoom();
    }

    // viewport is not inside a JScrollPane
    return -1f;
  }

  /**
   * Takes the smaller of the height and width ratios so the whole area fits on both axes. For
   * example, pane 801x601 and area 400x200 give min(600/200, 800/400) = 2. A zero area dimension
   * yields Infinity for that ratio, so the other ratio decides. A negative factor leaves the zoom
   * unchanged.
   */
  private static void zoomArea(final Page masterPage, final Dimension paneSize,
      final RenderControls viewportRenderControls,
      final Rectangle zoomedArea) {
    // -1 : small problems with rounding of input datatype is not critical
    final float zoomFactor = Math.min(
        (paneSize.height - 1) / (float) zoomedArea.height,
        (paneSize.width - 1) / (float) zoomedArea.width);


    if (zoomFactor >= 0) {
      viewportRenderControls.getBaseRenderSettings().setZoom(zoomFactor);
    }
  }

  /**
   * Component.getSize returns a new Dimension, so the later in-place subtractions do not resize
   * the viewport.
   */
  private static Dimension getViewportSize(final JViewport viewport, final JScrollPane pane) {
    final Dimension viewportSize = viewport.getSize();

    // include the space taken by visible scroll bars
    if (pane.getVerticalScrollBar().isVisible()) {
      viewportSize.width += pane.getVerticalScrollBar().getMinimumSize().width;
    }

    if (pane.getHorizontalScrollBar().isVisible()) {
      viewportSize.height += pane.getHorizontalScrollBar().getMinimumSize().height;
    }
    return viewportSize;
  }
}
