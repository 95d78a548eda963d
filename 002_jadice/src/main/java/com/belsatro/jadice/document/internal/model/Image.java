package com.belsatro.jadice.document.internal.model;

import com.belsatro.jadice.document.internal.model.renderable.BaseRable;
import com.belsatro.jadice.document.internal.model.renderable.ImageMaskRable;
import com.belsatro.jadice.document.internal.model.renderable.Rable;
import com.belsatro.jadice.document.internal.render.j2d.ImageRenderException;

import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;

/**
 * A raster image of the model. It covers the unit square of its parent's user space; the first
 * raster row lies at y = 1 and the last at y = 0, so a parent flipping the y axis shows it upright.
 */
public class Image implements RenderElement {
  private final Rable renderable;
  private final Rectangle2D bounds = new Rectangle2D.Double(0, 0, 1, 1);

  public Image(Rable renderable) {
    this.renderable = renderable;
  }

  /**
   * Returns an image whose rendering always fails, so that renderers draw their broken-image
   * placeholder in its place.
   */
  public static Image createBrokenImage() {
    return new Image(new BaseRable() {
      @Override
      public Rable createSnapshot() {
        return this;
      }

      @Override
      public RenderedImage createRendering(RenderContext c) {
        throw new ImageRenderException(ModelMessages.BROKEN_IMAGE);
      }
    });
  }

  public Rable getRenderable() {
    return renderable;
  }

  /**
   * Returns a new transform from normalized image space (raster size scaled to 1 x 1) to user
   * space; callers may modify it.
   */
  public AffineTransform getTransformToUserSpace() {
    return new AffineTransform(1, 0, 0, -1, 0, 1);
  }

  @Override
  public Rectangle2D getBoundingBox() {
    return bounds;
  }

  /**
   * Returns whether the image holds colors other than grays, judged by its color model.
   */
  public boolean isColored() {
    ColorModel cm = getColorModel();
    if (cm instanceof IndexColorModel) {
      IndexColorModel icm = (IndexColorModel) cm;
      for (int i = 0; i < icm.getMapSize(); i++) {
        if (icm.getRed(i) != icm.getGreen(i) || icm.getGreen(i) != icm.getBlue(i)) {
          return true;
        }
      }
      return false;
    }
    return cm.getColorSpace().getType() != ColorSpace.TYPE_GRAY;
  }

  public boolean hasAlpha() {
    return getColorModel().hasAlpha();
  }

  private ColorModel getColorModel() {
    // image masks need a paint to render
    RenderingHints hints = new RenderingHints(ImageMaskRable.KEY_NONSTROKING_PAINT, java.awt.Color.BLACK);
    return renderable.createRendering(new RenderContext(new AffineTransform(), hints)).getColorModel();
  }
}
