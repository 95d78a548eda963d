/*
 * Pairs one page with the rectangle it occupies in a page view. The size comes from the page's
 * rendered size under given render controls, and the position is set by a layout.
 */
package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Pages;
import com.belsatro.jadice.document.render.RenderControls;

import java.awt.Dimension;
import java.awt.Rectangle;

class RenderedPage {

  private final Page page;
  private final Rectangle bounds = new Rectangle();

  public RenderedPage(Page page) {
    this.page = page;
  }

  /**
   * Compares without storing anything; a null page counts as zero size.
   */
  public boolean sizeChanged(RenderControls rc) {
    final Dimension newSize = null != page ? Pages.getRenderedSize(page, rc) : new Dimension();
    return bounds.width != newSize.width || bounds.height != newSize.height;
  }
  
  /**
   * Returns true only when the stored size actually changed, so layouts can OR the results to
   * decide whether to revalidate.
   */
  public boolean updateSize(RenderControls rc) {
    final Dimension newSize = null != page ? Pages.getRenderedSize(page, rc) : new Dimension();
    if (newSize.width != bounds.width || newSize.height != bounds.height) {
      bounds.setSize(newSize);
      return true;
    }
    return false;
  }

  public boolean setLocation(int x, int y) {
    if (bounds.x != x || bounds.y != y) {
      bounds.setLocation(x, y);
      return true;
    }
    return false;
  }

  /**
   * @return Returns the page.
   */
  public Page getPage() {
    return page;
  }

  /**
   * @return Returns the bounds.
   */
  public Rectangle getBounds() {
    // The internal rectangle itself, so later size and location updates show through it.
    return bounds;
  }

}
