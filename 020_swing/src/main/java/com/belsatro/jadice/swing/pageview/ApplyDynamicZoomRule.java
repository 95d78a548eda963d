package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Pages;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.render.RenderSettingsEvent;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * Rule that triggers fitting page content to the viewport 
 * <em>according to the current</em> {@link PageViewSettings#getDynamicZoomMode()}.
 */
public class ApplyDynamicZoomRule extends AbstractPresentationRule {

  /**
   * Set while this rule changes the zoom itself. The resulting "zoom" event must not be mistaken
   * for a user change that switches dynamic zoom off.
   */
  private boolean zoomChangeInProgress;

  public ApplyDynamicZoomRule() {}

  @Override
  public void renderSettingChanged(final PageView view, RenderSettingsEvent event) {
    // do *not* reset the dynamic zoom mode after the zoom
    // has been changed programmatically by this rule.
    //
    if (!zoomChangeInProgress) {
      // settings changed?
      if (event.getSource() instanceof BaseRenderSettings) {
        // zoom change from outside?
        if (event.getPropertyName().equals("zoom")) {
          // switch dynamic zoom off
          PageViewSettings pvs = event.getSourceControls().getSettings(PageViewSettings.class);
          pvs.setDynamicZoomMode(PageViewSettings.ZOOM_MODE_NONE);
        }
        // other change from outside?
        else {
          // Any other base setting change can alter the rendered page size, so the active fit is
          // recomputed.
          PageViewSettings pvs = view.getCurrentPageControls().getSettings(PageViewSettings.class);
          // apply dynamic zoom level
          if(pvs.getDynamicZoomMode() != PageViewSettings.ZOOM_MODE_NONE) {
            applyDynamicZoom(view);
          }
        }
      }
    }
    // dynamic zoom setting fired?
    if ((event.getSource() instanceof PageViewSettings) && event.getPropertyName().equals("dynamicZoomMode")) {
      PageViewSettings pvs = view.getCurrentPageControls().getSettings(PageViewSettings.class);
      // apply dynamic zoom level?
      if(pvs.getDynamicZoomMode() != PageViewSettings.ZOOM_MODE_NONE) {
        applyDynamicZoom(view);
      }
    }
  }

  @Override
  public void viewResized(PageView view) {
    // always need to check if any of the resize triggers zoom change
    PageViewSettings pvs = view.getCurrentPageControls().getSettings(PageViewSettings.class);
    if(pvs.getDynamicZoomMode() != PageViewSettings.ZOOM_MODE_NONE) {
      applyDynamicZoom(view);
    }
  }

  @Override
  public void currentPageChanged(PageView view, Page page) {
    if (null == page) {
      // no page => no formatting
      return;
    }
    PageViewSettings pvs = view.getCurrentPageControls().getSettings(PageViewSettings.class);
    // zoom change active?
    if(pvs.getDynamicZoomMode() != PageViewSettings.ZOOM_MODE_NONE) {
      applyDynamicZoom(view);
    }
  }

  private void applyDynamicZoom(PageView view) {
    // no dynamic zoom without pages
    if (view.getPageCount() == 0) {
      return;
    }

    // get the settings
    BaseRenderSettings brs = view.getCurrentPageControls().getBaseRenderSettings();

    // get the current zoom to fall back on in situations 
    // where it makes no sense to further adhere to the 
    // dynamic zoom setting
    //
    float fz = brs.getZoom();

    // set the zoom suitable for the current setting
    PageViewSettings pvs = view.getCurrentPageControls().getSettings(PageViewSettings.class);
    switch (pvs.getDynamicZoomMode()) {
    case PageViewSettings.ZOOM_MODE_FIT_WIDTH: // zoom to width
      fz = getZoomToWidthFactor(view);
      break;

    case PageViewSettings.ZOOM_MODE_FIT_HEIGHT: // zoom to height
      fz = getZoomToHeightFactor(view);
      break;

    case PageViewSettings.ZOOM_MODE_FIT_BOTH: // zoom to page
      // The smaller factor makes the whole page fit. Example: width factor 1.5 and height factor
      // 0.8 give 0.8.
      fz = Math.min(getZoomToWidthFactor(view), getZoomToHeightFactor(view));
      break;

    default:
      // do nothing in others cases
    }

    // The helpers return -1 when there is no current page or the viewport is not inside a
    // JScrollPane. The zoom is then left unchanged.
    if (fz > 0) {
      zoomChangeInProgress = true;
      brs.setZoom(fz);
      zoomChangeInProgress = false;
    }

  }

  private float getZoomToHeightFactor(PageView view) {
    Page p = view.getCurrentPage();
    if (p != null) {

      // get the controls and clone them
      JViewport viewport = view.findViewport();
      Container sp = viewport.getParent();
      if (sp != null && sp instanceof JScrollPane) {
        JScrollPane scrollPane = (JScrollPane) sp;

        Dimension viewerSize = getViewportSize(viewport, scrollPane);
        // Trial zooms are applied to a snapshot, so the live settings fire no events until the
        // final setZoom.
        RenderControls rc = view.getCurrentPageControls().createSnapshot();

        // reset zoom
        rc.getBaseRenderSettings().setZoom(1);
        // zoom height
        zoomHeight(p, viewerSize, rc);

        // image too wide? leave room for the horizontal scroll bar
        if (Pages.getRenderedSize(p, rc).width > viewerSize.width) {
          // reset zoom
          rc.getBaseRenderSettings().setZoom(1f);

          // At this zoom the page is wider than the viewport, so a horizontal scroll bar will
          // appear. Its height is removed before refitting.
          viewerSize.height = viewerSize.height - scrollPane.getHorizontalScrollBar().getMinimumSize().height;
          zoomHeight(p, viewerSize, rc);
        }
        return rc.getBaseRenderSettings().getZoom();
      } else {
        return -1;
      }
    } else {
      return -1;
    }
  }

  private Dimension getViewportSize(final JViewport viewport, final JScrollPane scrollPane) {
    // Visible scroll bars are added back, giving the full area as if no bars were shown. Example:
    // a 780x600 viewport with a 20px vertical bar becomes 800x600.
    Dimension viewerSize = viewport.getSize();
    if (scrollPane.getVerticalScrollBar().isVisible())
      viewerSize.width += scrollPane.getVerticalScrollBar().getMinimumSize().width;
    if (scrollPane.getHorizontalScrollBar().isVisible())
      viewerSize.height += scrollPane.getHorizontalScrollBar().getMinimumSize().height;
    return viewerSize;
  }

  private void zoomHeight(Page p, Dimension viewerSize, RenderControls rc) {
    // Measured at zoom 1, so the ratio is the absolute zoom. The -1 leaves a one-pixel margin.
    // Example: height 801 over page height 1000 gives 0.8. A zero-height viewport or page gives a
    // negative, infinite or NaN result, which the check below skips.
    float thisZoom = (viewerSize.height - 1) / ((float) Pages.getRenderedSize(p, rc).height);

    if (thisZoom >= 0) {
      rc.getBaseRenderSettings().setZoom(thisZoom);
    }
  }

  private float getZoomToWidthFactor(PageView view) {
    Page p = view.getCurrentPage();
    if (p != null) {
      // get the controls and clone them
      JViewport viewport = view.findViewport();

      Container sp = viewport.getParent();
      if (sp != null && sp instanceof JScrollPane) {
        JScrollPane scrollPane = (JScrollPane) sp;
        Dimension viewerSize = getViewportSize(viewport, scrollPane);
        RenderControls rc = view.getCurrentPageControls().createSnapshot();

        // reset zoom
        rc.getBaseRenderSettings().setZoom(1);
        // zoom to page width
        zoomWidth(p, viewerSize, rc);

        // image too tall? leave room for the vertical scroll bar
        if (Pages.getRenderedSize(p, rc).height > viewerSize.height) {
          // reset zoom
          rc.getBaseRenderSettings().setZoom(1f);
          // At this zoom the page is taller than the viewport, so a vertical scroll bar will
          // appear. Its width is removed before refitting.
          viewerSize.width = viewerSize.width - scrollPane.getVerticalScrollBar().getMinimumSize().width;
          zoomWidth(p, viewerSize, rc);
        }
        return rc.getBaseRenderSettings().getZoom();
      } else {
        return -1;
      }
    } else {
      return -1;
    }
  }

  private void zoomWidth(Page p, Dimension viewerSize, RenderControls rc) {
    // Same fit as zoomHeight, but on width. Example: width 601 over page width 750 gives 0.8.
    float thisZoom = (viewerSize.width - 1) / ((float) Pages.getRenderedSize(p, rc).width);
    if (thisZoom >= 0) {
      rc.getBaseRenderSettings().setZoom(thisZoom);
    }
  }

}
