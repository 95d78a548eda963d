/*
 * Base for page renderers: a subclass draws the page given to setPage onto a Graphics2D and reads
 * its options from getRenderControls.
 */
package com.belsatro.jadice.document.render;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;

import java.awt.Graphics2D;

public abstract class AbstractPageRenderer {

  private Page page;

  private RenderControls renderControls;

  /**
   * Renders the page onto the given graphics.
   */
  protected abstract void render(Graphics2D g) throws JadiceException;

  public Page getPage() {
    return page;
  }

  public void setPage(Page page) {
    this.page = page;
  }

  public RenderControls getRenderControls() {
    // Created on first access if none was set. Setting null brings back a new
    // DefaultRenderControls on the next call.
    if (renderControls == null) {
      renderControls = new DefaultRenderControls();
    }
    return renderControls;
  }

  public void setRenderControls(RenderControls renderControls) {
    this.renderControls = renderControls;
  }

}
