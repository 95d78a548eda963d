package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.render.j2d.rendered.ResizedImage;
import com.belsatro.jadice.document.internal.render.j2d.rendered.TransformedImage;

import java.awt.Dimension;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;

/**
 * typischer parent für jedes Rable einer rendered die von uns erzeut wurde.
 * Das rendered wird bei erstmaligem bedarf über #createRendering() erzeugt
 */
public abstract class BaseFactoryRable extends BaseRable {
  /**
   * The caller's Dimension is stored, not copied, and getSize returns that same instance, so
   * setSize changes are seen by every holder, including snapshots built from it.
   */
  protected final Dimension size;

  /**
   * creates Rable with a size of 1x1
   */
  public BaseFactoryRable() {
    this(new Dimension(1, 1));
  }

  /**
   * creates Rable with given size
   * 
   * @param size
   */
  public BaseFactoryRable(Dimension size) {
    this.size = size;
  }

  /**
   * change the size of the rable
   * 
   * @param width
   * @param height
   */
  protected void setSize(int width, int height) {
    this.size.setSize(width, height);
  }

  /**
   * create unaltered rendered
   * 
   * @param renderingHints
   *          selected rendering hints
   * @return RenderedImage
   */
  public RenderedImage createRendering(RenderingHints renderingHints) {
    // Subclasses rendered through the other overloads must override this; the base version only
    // throws.
    throw new UnsupportedOperationException();
  }

  /**
   * create scaled rendered (rescaled by scaleX/scaleY relative to "raw"
   * rendering)
   * 
   * @param renderingHints
   *          selected rendering hints
   * @return RenderedImage
   */
  public RenderedImage createRendering(RenderingHints renderingHints, double scaleX, double scaleY) {
    return new ResizedImage(createRendering(renderingHints), scaleX, scaleY, renderingHints);
  }

  /**
   * returns the rendereable image according to the given render context. The
   * data will be created using createRendering(RenderingHints)
   * 
   * @param context
   *          the render context (transform + hints)
   * @see com.belsatro.jadice.document.internal.model.renderable.Rable#createRendering(java.awt.image.renderable.RenderContext)
   * @see #createRendering(RenderingHints)
   */
  public RenderedImage createRendering(RenderContext context) {
    RenderingHints hints = context.getRenderingHints();
    AffineTransform tf = context.getTransform();

    // An identity transform needs no resampling, so the raw rendering is returned unchanged.
    if (tf.isIdentity())
    {
      return createRendering(hints);
    }
    // pure scaling transform
    if ((tf.getType() & ~AffineTransform.TYPE_MASK_SCALE) == 0)
    {
      // No type bits outside the scale mask are set, so there is no translation, flip, rotation or
      // shear; e.g. scale(2, 0.5) becomes a ResizedImage of the raw rendering.
      return createRendering(hints, tf.getScaleX(), tf.getScaleY());
    }
    // Any other transform renders raw and then transforms the whole image.
    return new TransformedImage(createRendering(hints), tf, context.getRenderingHints());
  }

  /**
   * returns rendered width for this element
   * 
   * @return float width in pixel
   */
  public float getWidth() {
    return (float) size.getWidth();
  }

  /**
   * returns rendered height for this element
   * 
   * @return float height in pixel
   */
  public float getHeight() {
    return (float) size.getHeight();
  }

  public Dimension getSize() {
    return size;
  }
}
