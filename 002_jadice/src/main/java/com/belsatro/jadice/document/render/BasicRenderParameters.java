package com.belsatro.jadice.document.render;

import com.belsatro.jadice.document.Page;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/**
 * Bundles the inputs for rendering one page. The fields are final except the transform, which is
 * computed lazily.
 */
public class BasicRenderParameters {

  /**
   * The page this (potentially) partial rendering is done for.
   */
  protected final Page            page;

  /**
   * The index of the page.
   */
  protected final int             pageIndex;

  /**
   * The bounds of the rendered page.
   */
  protected final Rectangle       renderedPageBounds;

  /**
   * The render controls used for this (potentially partial) rendering.
   */
  protected final RenderControls  renderControls;

  /**
   * Graphics2D instrument to render on
   */
  protected final Graphics2D      graphics;

  /**
   * Transform to map document page coordinates into render coordinates
   */
  protected AffineTransform transform;

  public BasicRenderParameters(Page page, int pageIndex, Rectangle renderedPageBounds, Graphics2D graphics, RenderControls renderControls) {
    this.page = page;
    this.pageIndex = pageIndex;
    this.renderedPageBounds = renderedPageBounds;
    this.graphics = graphics;
    this.renderControls = renderControls;

  }

  /**
   * The page this (potentially) partial rendering is done for.
   */
  public Page getPage() {
    return page;
  }

  /**
   * @return The index of the page.
   */
  public int getPageIndex() {
    return pageIndex;
  }

  /**
   * @return The size of the rendered page bounds
   */
  public Dimension getRenderSize() {
    // Rectangle.getSize returns a new Dimension, so changing it does not affect the stored bounds.
    return renderedPageBounds.getSize();
  }

  /**
   * The bounds of the rendered page.
   */
  public Rectangle getRenderedPageBounds() {
    // Returns the stored Rectangle itself, so changes made by callers affect these parameters.
    return renderedPageBounds;
  }

  /**
   * The render controls used for this (potentially partial) rendering.
   */
  public RenderControls getRenderControls() {
    return renderControls;
  }

  /**
   *
   * @return Graphics2D instrument to render on
   */
  public Graphics2D getGraphics() {
    return graphics;
  }

  /**
   * Transform to map document page coordinates into render coordinates, computed lazily.
   */
  public AffineTransform getTransform() {
    // Computed once from the base render settings and page size current at the first call, then
    // cached. Later settings changes are not reflected. renderControls and page must be non-null
    // here.
    if (null == transform) {
      transform = this.renderControls.getBaseRenderSettings().getAffineTransform(this.page.getSize());
    }

    return transform;
  }

}
