package com.belsatro.jadice.swing.lazy;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Pages;
import com.belsatro.jadice.swing.tool.RenderParameters;
import com.belsatro.jadice.swing.tool.Tool;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Abstract tool implementation for displaying some kind of placeholder instead of actual page content.
 */
public abstract class AbstractPlaceholderTool extends Tool {
  private BufferedImage placeholderImage;

  /**
   * Sets the placeholder image that will be painted if a page content is not yet available.
   * 
   * @param placeholderImage
   *          an image
   */
  public void setPlaceholderImage(BufferedImage placeholderImage) {
    // The field is never set back to null, though it is null until this setter is first called.
    if (placeholderImage == null)
      throw new IllegalArgumentException("Placeholder image must not be null.");

    this.placeholderImage = placeholderImage;
  }

  /**
   * {@link AbstractPlaceholderTool} subclasses use this image to paint instead of rendering the actual page content.
   * 
   * @return the placeholder image
   */
  public BufferedImage getPlaceholderImage() {
    return placeholderImage;
  }

  /**
   * Gets the scale factor for the place holder image that is applied by
   * the default implementation of {@link #render(RenderParameters, boolean)}.
   * <p>
   * The default implementation of this method ensures that the place holder
   * image occupies at most half of the canvas width and height.
   * </p>
   * 
   * @param placeHolderImage
   *          the place holder image as returned by {@code getPlaceholderImage()}
   * @param canvas
   *          the canvas that is available for rendering
   * 
   * @return the scale factor that is used for artwork
   * 
   */
  protected double getPlaceholderImageScaleFactor(BufferedImage placeHolderImage, Dimension canvas) {
    // Uniform fit at half the canvas, keeping the aspect ratio. For an 800x600 canvas and a 100x50
    // image: min(8.0, 12.0) * 0.5 = 4.0, so the image is drawn at 400x200. The 1d factor forces
    // floating-point division.
    return Math.min(canvas.width / (1d * placeHolderImage.getWidth()), canvas.height / (1d * placeHolderImage.getHeight())) * 0.5;
  }

  /**
   * Decides whether {@link #render(RenderParameters, boolean)} will actually
   * render the place holder image.
   * <p>
   * The default implementation returns {@code true} if a page is given
   * and a placeholder image is set.
   * </p>
   * 
   * @param page
   *          the page to render (as usual, this page is <em>not</em> rotated)
   * 
   * @return {@code true} if the place holder image will be rendered, {@code false} if not
   */
  protected boolean doRenderPlaceholder(Page page) {
    return (page != null && placeholderImage != null);
  }

  /**
   * This implementation of <code>render(RenderParameters, boolean)</code> draws a
   * placeholder image on the page.
   */
  @Override
  protected void render(final RenderParameters rp, final boolean offHeap) {
    Page p = rp.getPage();
    if (!doRenderPlaceholder(p)) {
      // nothing to do
      return;
    }

    BufferedImage image = getPlaceholderImage();
    // Checked again because subclasses may override doRenderPlaceholder so that it no longer
    // requires an image.
    if (null != image) {
      // draw the image on the page
      Dimension renderedSize = Pages.getRenderedSize(p, rp.getRenderControls());
      Graphics2D g = rp.getGraphics();
      AffineTransform saveTx = g.getTransform();
      double f = getPlaceholderImageScaleFactor(image, renderedSize);
      // The translation is set before the scale, so the offset is in canvas units and centres the
      // scaled image. Continuing the example: (400 - 200, 300 - 100) = (200, 200).
      AffineTransform tx = AffineTransform.getTranslateInstance(renderedSize.width / 2.0 - f * image.getWidth() / 2.0, renderedSize.height / 2.0 - f
          * image.getHeight() / 2.0);
      tx.scale(f, f);
      g.drawImage(image, tx, rp.getViewComponent());
      // Restores the caller's transform so later painting on the same Graphics2D is unaffected.
      g.setTransform(saveTx);
    }
  }

}
