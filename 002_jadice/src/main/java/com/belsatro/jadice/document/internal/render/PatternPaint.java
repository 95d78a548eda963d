package com.belsatro.jadice.document.internal.render;

import com.belsatro.jadice.document.internal.model.Pattern;
import com.belsatro.jadice.document.internal.render.debug.DebugOptions;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;

/**
 * Java2D {@link Paint} implementation to render a pattern into a specified user
 * space.
 */
public class PatternPaint implements Paint {

  private static final Logger LOG = LoggerFactory.getLogger(PatternPaint.class);

  private static final boolean MAY_OPTIMIZE = !DebugOptions.DEBUG_PATTERN_NEVER_OPTIMIZE;

  /**
   * Transforms with any of these bits disable the optimized path. Translation, scaling and flips
   * remain allowed.
   */
  private static final int OPTIMIZABLE_TYPES = AffineTransform.TYPE_GENERAL_ROTATION
      | AffineTransform.TYPE_GENERAL_TRANSFORM;

  private final Pattern pattern;
  private final RenderControls renderControls;

  private final AffineTransform user2deviceInitial;

  /**
   * Create a new {@link PatternPaint} based on the given {@link Pattern}.
   *
   * @param pattern            the {@link Pattern} to paint
   * @param rc                 {@link RenderControls} to be used when rendering the pattern
   * @param user2deviceInitial the {@link AffineTransform} which defines the initial transformation
   *                           applied to the corresponding graphics context with origin at left-top on
   *                           current page.
   */
  protected PatternPaint(final Pattern pattern, final RenderControls rc,
                         final AffineTransform user2deviceInitial) {
    this.pattern = pattern;
    this.renderControls = rc;
    this.user2deviceInitial = user2deviceInitial;
  }

  @Override
  public int getTransparency() {
    if (pattern.isTranslucent()) {
      return Transparency.TRANSLUCENT;
    } else {
      return Transparency.OPAQUE;
    }
  }

  @Override
  public PaintContext createContext(final ColorModel cm, final Rectangle deviceBounds,
                                    final Rectangle2D userBounds, final AffineTransform userToDevice,
                                    final RenderingHints hints) {
    // check whether we can run an optimized algorithm or need the more
    // general approach
    final int deviceType = userToDevice.getType();
    final int patternType = pattern.getAffineTransform().getType();
    final boolean isOptimizedType = (deviceType & OPTIMIZABLE_TYPES) == 0;
    final boolean isOptimizedPatternType = (patternType & OPTIMIZABLE_TYPES) == 0;

    // A null initial transform falls back to the current one. The result becomes the optimized
    // context's user2device.
    final AffineTransform effectiveInitialTransform = user2deviceInitial != null ? user2deviceInitial
        : userToDevice;

    // Must mirror createTexture's texture-bounds computation, using the same transform. Otherwise
    // the limit checks a different size than the one actually allocated.
    final boolean sizeLimitReached = isTextureSizeLimitReached(effectiveInitialTransform,
        userBounds);

    // CHECKSTYLE:OFF
    final ColorModel newCm = new DirectColorModel(32, 0x00ff0000, /* RGB */ 0x0000ff00,
        0x000000ff, 0xff000000);
    // CHECKSTYLE:ON

    if (MAY_OPTIMIZE && isOptimizedType && isOptimizedPatternType && !sizeLimitReached) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Using optimized pattern painting");
      }

      return new OptimizedPatternPaintContext(pattern, newCm, userToDevice,
          effectiveInitialTransform, hints,
          renderControls, userBounds, deviceBounds);
    } else {
      if (LOG.isInfoEnabled()) {
        LOG.info("Using general pattern painting");
      }

      // The general path receives neither the user bounds nor the initial transform.
      return new GeneralPatternPaintContext(pattern, newCm, userToDevice, hints, renderControls);
    }
  }

  private boolean isTextureSizeLimitReached(final AffineTransform tx, final Rectangle2D userBounds) {
    final AffineTransform pattern2user = pattern.getAffineTransform();
    final double x = pattern.getPositionAndSize().getX();
    final double y = pattern.getPositionAndSize().getY();
    final double gapX = pattern.getStepX();
    final double gapY = pattern.getStepY();

    // Texture is set to the key cell unless the pattern's own extent
    // is smaller than a step
    final double textureW = Math.min(gapX, pattern.getPositionAndSize().getWidth());
    final double textureH = Math.min(gapY, pattern.getPositionAndSize().getHeight());

    // texture bounds in pattern coordinates
    final Rectangle2D patTexture = new Rectangle2D.Double(x, y, textureW, textureH);
    Rectangle2D pattCellBounds = AffineTransforms
        .createTransformedBounds2D(pattern2user, patTexture);

    // If the texture covers the whole user bounds, limit it to those bounds
    if (pattCellBounds.contains(userBounds)) {
      pattCellBounds = pattCellBounds.createIntersection(userBounds);
    }

    // Transform these bounds into their device representation by applying
    // the user to device mapping
    final Rectangle2D deviceCellBounds = AffineTransforms.createTransformedBounds2D(tx,
        pattCellBounds);

    final Rectangle2D keyCell = new OptimizedPatternPaintContext.MinimalErrorSnappingRectangle(deviceCellBounds)
        .asRectangle();

    // Limit of 4,000,000 pixels, about 16 MB at 4 bytes per pixel. Rectangle.getWidth/getHeight
    // return double, so the product cannot overflow int.
    return keyCell.getWidth() * keyCell.getHeight() > 2000 * 2000;
  }
}
