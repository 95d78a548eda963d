/*
 * Zooms the page view so that the first selection's bounds fill it, scrolls that area into view,
 * and then clears the selection.
 */
package com.belsatro.jadice.swing.commands;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Selection;
import com.belsatro.jadice.swing.internal.pageview.ZoomUtil;
import com.belsatro.jadice.swing.pageview.PageView;

import java.awt.geom.Rectangle2D;

/**
 * Sets the view's zoom factor to fill an selected area. 
 *
 */
public class ZoomToSelectionCommand extends AbstractSelectionCommand {
  
  /* (non-Javadoc)
   * @see com.belsatro.jadice.swing.commands.AbstractDocumentCommand#execute()
   */
  @Override
  protected void execute() {
    PageView pageView = this.getPageView();
    Selection selection = getFirstSelection();
    Page page = selection.getPage();
    Rectangle2D b = selection.getBounds();
    // The zoom factor is computed by ZoomUtil from the selection bounds, the view and the page,
    // and is set on that page's render settings.
    pageView.getPageControls(page, false).getBaseRenderSettings().
        setZoom(ZoomUtil.getZoomToAreaFactor(b, pageView, page));
    // This runs after the zoom is set, so it scrolls to the selection at its new size.
    pageView.scrollRectToVisible(page, b);
    
    // The selection is cleared only after its page and bounds have been read.
    this.clearFirstSelection();
  }

}
