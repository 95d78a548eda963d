package com.belsatro.jadice.document.internal.render;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.model.Pattern;
import com.belsatro.jadice.document.internal.render.debug.DebugOptions;
import com.belsatro.jadice.document.internal.render.debug.PartialResultsDebugger;
import com.belsatro.jadice.document.internal.render.j2d.Graphics2DBridge;
import com.belsatro.jadice.document.internal.render.strategies.BasicRenderStrategy;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * The pattern paint context for optimized painting.
 */
public class OptimizedPatternPaintContext implements PaintContext {

  private static final Logger logger = LoggerFactory
      .getLogger(OptimizedPatternPaintContext.class);

  private final Pattern pattern;
  private final ColorModel cm;
  private final RenderingHints hints;
  private final RenderControls renderControls;

  private final AffineTransform user2device;
  private final Rectangle deviceBounds;
  private final Rectangle2D userBounds;

  private final AffineTransform contentTx;

  private BufferedImage textureImage;
  private Rectangle textureImageBounds;
  private Rectangle patternKeyCell;

  /**
   * The caller passes its current user-to-device transform as initialTx and the page's initial
   * transform (or the same one) as user2device. The texture and key cell are built in
   * user2device's device space, and getRaster uses contentTx only to shift into that space.
   */
  public OptimizedPatternPaintContext(final Pattern pattern,
      final ColorModel cm, final AffineTransform initialTx,
      final AffineTransform user2device, final RenderingHints hints,
      final RenderControls renderControls, final Rectangle2D userBounds,
      final Rectangle deviceBounds) {
    this.pattern = pattern;
    this.cm = cm;
    this.contentTx = initialTx;
    this.user2device = user2device;
    this.hints = hints;
    this.renderControls = renderControls;

    this.userBounds = userBounds;
    this.deviceBounds = deviceBounds;

    // Runs eagerly, so getRaster can rely on textureImage, textureImageBounds and patternKeyCell
    // being set.
    createTexture();
  }

  @Override
  public void dispose() {
    // currently do nothing
  }

  @Override
  public ColorModel getColorModel() {
    return cm;
  }

  /**
   * Return the # of pixels between a given intermediate position and the next
   * higher pattern key cell boundary to the left/top if <code>pos</code> is
   * located to the left/top of <code>origin</code>. If <code>pos</code> is
   * located to the right/bottom of <code>origin</code>, pixels are measured
   * down to the next lower cell boundary.
   *
   * @param pos      the position to measure from
   * @param origin   the key cell origin coordinate
   * @param cellSize key cell width/height of the current pattern
   * @return #of pixels if <code>pos</code> is not located on a cell boundary.
   *         0 if <code>pos</code> is located on a cell boundary
   */
  private int getOffsetCoord(final int pos, final int origin, final int cellSize) {
    // The result is pos's offset inside its cell, always in [0, cellSize). Example with origin=10,
    // cellSize=4: pos=3 gives 1 (boundary at 2), pos=15 gives 1 (boundary at 14), pos=14 gives 0.
    // cellSize must be non-zero; the snapped key cell is always at least 1 pixel wide and high.
    int res = 0;
    if (pos < origin) {
      res = Math.abs(pos - (origin - ((1 + ((origin - pos) / cellSize)) * cellSize)));
    } else if (pos > origin) {
      res = Math.abs(pos - (origin + (((pos - origin) / cellSize) * cellSize)));
    }
    // Only the left branch can yield cellSize, when pos sits exactly on a boundary. Example:
    // pos=6, origin=10, cellSize=4 gives 6-2=4, mapped to 0.
    if (res == cellSize) {
      // i.e. cell boundary is hit
      res = 0;
    }
    return res;
  }

  @Override
  public Raster getRaster(final int x, final int y, final int w, final int h) {
    final WritableRaster textureRaster = textureImage.getRaster();

    // compute the device space position for (x,y)
    final int devX = (int) user2device.getTranslateX();
    final int devY = (int) user2device.getTranslateY();

    final int contX = (int) contentTx.getTranslateX();
    final int contY = (int) contentTx.getTranslateY();

    // Only the translations of the two transforms are compared. The requested device position is
    // shifted by their signed difference into the space where patternKeyCell was computed.
    final int curWorldPosX = x + (devX - contX);
    final int curWorldPosY = y + (devY - contY);

    // new raster for the result
    final WritableRaster result = textureRaster.createCompatibleWritableRaster(
        0, 0, w, h);

    // Offset of the texture image inside the key cell. The texture can be smaller than the cell,
    // when the pattern extent is below a step or it was clipped to userBounds. Cell pixels outside
    // it stay zero in the freshly allocated result, which is transparent in the ARGB model
    // supplied by PatternPaint.
    final int xAdj = textureImageBounds.x - patternKeyCell.x;
    final int yAdj = textureImageBounds.y - patternKeyCell.y;

    // treat texture image bounds as subrectangle of the texture raster and
    // adjust it by the pattern key cell offset
    final Rectangle textureBounds = new Rectangle(xAdj, yAdj, textureRaster.getWidth(), textureRaster.getHeight());

    final int sXOffset = getOffsetCoord(curWorldPosX, patternKeyCell.x,
        patternKeyCell.width);
    final int sYOffset = getOffsetCoord(curWorldPosY, patternKeyCell.y,
        patternKeyCell.height);
    int dX = 0;
    int dY = 0;

    if (logger.isDebugEnabled()) {
      logger.debug("getRaster() info:");
      logger.debug("patternKeyCell:       " + patternKeyCell);
      logger.debug("user2device:          " + user2device);
      logger.debug("contentTx:            " + contentTx);
      logger.debug("textureImageBounds:   " + textureImageBounds);
      logger.debug("textureBounds:        " + textureBounds);
      logger.debug("initial cell offsets: (" + sXOffset + "," + sYOffset + ")");
      logger.debug("request (x,y) wxh:    (" + curWorldPosX + ","
          + curWorldPosY + ") " + w + "x" + h);
      logger.debug("+++++++++++++++++++");
    }

    // Walks the result in cell-sized pieces. Only the first row and column start at the computed
    // offset inside a cell; later ones start at 0. With w or h of 0, each loop runs once with a
    // zero extent and exits.
    int sY = sYOffset;

    // sx, sy, w, h in the current cell
    // dx, dy, w, h in the result raster

    do {
      // determine height
      final int height = Math.min(patternKeyCell.height - sY, h - dY);

      int sX = sXOffset;
      do {
        final int width = Math.min(patternKeyCell.width - sX, w - dX);

        // Find the currently wanted texture rectangle and its intersection with
        // the texture image
        Rectangle currentRect = new Rectangle(sX, sY, width, height);
        Rectangle intersection = textureBounds.intersection(currentRect);

        // Adjust the intersection such that its coordinates now refer to the
        // texture image (0, 0, w, h) vs. the textureBounds (xAdj, yAdj, w, h).
        intersection.x -= xAdj;
        intersection.y -= yAdj;

        // create child raster for a non-empty intersection
        if (!intersection.isEmpty()) {
          final Raster child = textureRaster.createChild(intersection.x,
              intersection.y, intersection.width, intersection.height, 0, 0,
              null);
          // intersection.x + xAdj - sX is where the copied texture part starts relative to the
          // current piece. Example: xAdj=0, texture 10 wide, sX=5, piece 15 wide: pixels 5..10
          // land at dX+0.
          result.setRect(dX + intersection.x + xAdj - sX, dY + intersection.y
              + yAdj - sY, child);
        }

        // update dX and set sX=0 (there will be another tile only if
        // the width was truncated by w)
        dX += width;
        sX = 0;

      } while (dX < w);

      // update dY and set dX=sY=0 (there will be another tile only if
      // the height was truncated by h)
      dX = 0;
      dY += height;
      sY = 0;

    } while (dY < h);

    if (DebugOptions.DEBUG_PATTERN_TILE_BOUNDS) {
      // Wraps the result raster itself, so the outline is drawn into the returned pixels.
      final BufferedImage resRaster = new BufferedImage(cm, result, cm
          .isAlphaPremultiplied(), null);

      final GraphicsContext gc = new Graphics2DBridge(resRaster.createGraphics());
      gc.setColor(Color.GREEN);
      gc.drawRect(0, 0, w - 1, h - 1);
    }

    if (DebugOptions.DEBUG_PATTERN_CELL_PARTIAL_RESULTS) {
      PartialResultsDebugger.getInstance().addDebugResult(result,
          textureImage.getColorModel(),
          "getRaster(" + curWorldPosX + ", " + curWorldPosY + ", " + w + ", " + h + ")");
    }

    return result;
  }

  /**
   * Creates the texture according to the pattern cell bounds and pattern full
   * size bounds in pattern user coordinate system.
   */
  private void createTexture() {
    final AffineTransform pattern2user = pattern.getAffineTransform();
    final double x = pattern.getPositionAndSize().getX();
    final double y = pattern.getPositionAndSize().getY();
    final double gapX = pattern.getStepX();
    final double gapY = pattern.getStepY();

    // Texture is set to the key cell unless the pattern's own extent
    // is smaller than a step
    final double textureW = Math.min(gapX, pattern.getPositionAndSize().getWidth());
    final double textureH = Math.min(gapY, pattern.getPositionAndSize().getHeight());

    // pattern cell and texture bounds in pattern coordinates
    final Rectangle2D patCell = new Rectangle2D.Double(x, y, gapX, gapY);
    final Rectangle2D patTexture = new Rectangle2D.Double(x, y, textureW, textureH);

    // pattern cell and texture bounds in user coordinates
    Rectangle2D usrCell = AffineTransforms.createTransformedBounds2D(pattern2user, patCell);
    Rectangle2D usrTexture = AffineTransforms.createTransformedBounds2D(pattern2user, patTexture);

    // If the texture covers the whole user bounds, limit it to those bounds
    if (usrTexture.contains(userBounds)) {
      usrTexture = usrTexture.createIntersection(userBounds);
    }

    // Transform this pattern cell and texture extents into
    // its corresponding device representation by applying
    // the global rendering transform
    final Rectangle2D deviceCell = AffineTransforms.createTransformedBounds2D(user2device, usrCell);
    final Rectangle2D deviceTexture = AffineTransforms.createTransformedBounds2D(user2device, usrTexture);

    // We now can align the generated texture to device pixel grid
    final SnappingRectangle alignedDeviceCell = new MinimalErrorSnappingRectangle(deviceCell);
    final SnappingRectangle alignedDeviceTexture = new MinimalErrorSnappingRectangle(deviceTexture);

    patternKeyCell = alignedDeviceCell.asRectangle();
    textureImageBounds = alignedDeviceTexture.asRectangle();

    renderTexture(alignedDeviceCell.getSnappingTransform());

    if (DebugOptions.DEBUG_PATTERN_CELL_PARTIAL_RESULTS) {
      PartialResultsDebugger.getInstance().addDebugResult(
          textureImage,
          "Rendered Texture: width=" + textureImageBounds.width + ", height="
              + textureImageBounds.height + ", cellWidth="
              + alignedDeviceCell.getWidth() + ", cellHeight="
              + alignedDeviceCell.getHeight());
    }

    if (logger.isDebugEnabled()) {
      logger.debug("createTexture() info:");
      logger.debug("user2device:        " + user2device);
      logger.debug("pattern2user:       " + pattern2user);
      logger.debug("userBounds:         " + userBounds);
      logger.debug("deviceBounds:       " + deviceBounds);
      logger.debug("patternKeyCell:     " + patternKeyCell);
      logger.debug("textureImageBounds: " + textureImageBounds);
      logger.debug("+++++++++++++++++++");
    }
  }

  /**
   * Transforms are concatenated, so points pass pattern → user → device → shift by texture origin
   * → snapping. The clip is set before the user2device and pattern2user transforms, so it applies
   * in the shifted device space, where the texture covers (0,0)-(w,h).
   */
  private void renderTexture(final AffineTransform snappedTransform) {
    // create the new image buffer which contains
    // the pattern tile which must be rendered
    textureImage = new BufferedImage(cm, cm.createCompatibleWritableRaster(
        textureImageBounds.width, textureImageBounds.height), cm
        .isAlphaPremultiplied(), null);

    final AffineTransform pattern2user = pattern.getAffineTransform();
    final GraphicsContext gc = new Graphics2DBridge(textureImage.createGraphics());
    try {
      // apply the rendering hints
      gc.setRenderingHints(hints);

      // apply the pattern key cell snapping transform
      gc.transform(snappedTransform);

      // reset origin to (0,0) such that it
      // does not fall outside the visible region
      // of the generated texture.
      gc.translate(-textureImageBounds.x, -textureImageBounds.y);

      // set clip to the bounds of the texture
      // avoiding overpainting unnecessary pixels
      gc.clip(textureImageBounds);

      // finally apply pattern transformation until we get to the patternspace
      gc.transform(user2device);
      gc.transform(pattern2user);

      // render one single tile
      final GraphicsContextRenderer r = new GraphicsContextRenderer(new BasicRenderStrategy());
      // Snapshot, so clearing BaseRenderSettings does not alter the caller's controls.
      final RenderControls clonedRc = renderControls.createSnapshot();
      clonedRc.clearSettings(BaseRenderSettings.class);

      // avoid background clearing, the context is already empty
      r.setClearPageBackground(false);

      try {
        // A failed render is only logged. The texture then keeps whatever was drawn, and painting
        // continues.
        r.render(pattern.getRenderElement(), gc, clonedRc);
      } catch (final JadiceException e) {
        logger.error("Error while rendering pattern texture", e);
      }

      if (DebugOptions.DEBUG_PATTERN_CELL_BOUNDS) {
        gc.setColor(Color.RED);
        final double x = pattern.getPositionAndSize().getX();
        final double y = pattern.getPositionAndSize().getY();
        final double gapX = pattern.getStepX();
        final double gapY = pattern.getStepY();
        gc.draw(new Rectangle2D.Double(x, y, gapX, gapY));
      }
      if (DebugOptions.DEBUG_PATTERN_TEXTURE_BOUNDS) {
        gc.setColor(Color.ORANGE);
        // Identity transform, so the outline lies on the image's own pixel edges.
        gc.setTransform(new AffineTransform());
        gc.drawRect(0, 0, textureImageBounds.width - 1,
            textureImageBounds.height - 1);
      }
    } finally {
      gc.dispose();
    }
  }

  /**
   * Helper class encapsulating rectangle aligning/snapping functionality.
   */
  abstract static class SnappingRectangle {

    protected int x0;
    protected int y0;
    protected int x1;
    protected int y1;

    protected double scaleWidth;
    protected double scaleHeight;
    protected double translateX;
    protected double translateY;

    protected SnappingRectangle(final Rectangle2D rect) {
      snap(rect);
    }

    protected abstract void snap(final Rectangle2D rect);

    int getX0() {
      return x0;
    }

    int getY0() {
      return y0;
    }

    int getWidth() {
      return x1 - x0;
    }

    int getHeight() {
      return y1 - y0;
    }

    /**
     * Maps a point p to scale * (p + translate).
     */
    AffineTransform getSnappingTransform() {
      final AffineTransform tx = AffineTransform.getScaleInstance(scaleWidth,
          scaleHeight);
      tx.translate(translateX, translateY);
      return tx;
    }

    Rectangle2D applyTransform(final Rectangle2D r) {
      final double newX = r.getX() + translateX;
      final double newY = r.getY() + translateY;
      final double newW = r.getWidth() * scaleWidth;
      final double newH = r.getHeight() * scaleHeight;
      return new Rectangle2D.Double(newX, newY, newW, newH);
    }

    Rectangle asRectangle() {
      return new Rectangle(getX0(), getY0(), getWidth(), getHeight());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
      return "SnappingRectangle [x=" + x0 + ",y=" + y0 + ",width="
          + getWidth() + ",height=" + getHeight() + "]";
    }
  }

  /**
   * Keeps all edges of the pattern cell on integer coordinates.
   */
  static class MinimalErrorSnappingRectangle extends SnappingRectangle {

    MinimalErrorSnappingRectangle(final Rectangle2D r) {
      super(r);
    }

    /**
     * Example: x 10.4..13.7 gives x0=10, translateX=-0.4, x1=round(13.3)=13 and scale 3/3.3 ≈
     * 0.909. A sub-pixel span 10.6..10.9 gives 11, lowered to 10, then upper bound 10 bumped to
     * 11, scale 1/0.3. A zero-width input yields an infinite scale.
     */
    @Override
    protected void snap(final Rectangle2D r) {
      // Because our coordinates are already on device space they still
      // can have translation offsets
      final double x0 = r.getMinX();
      final double y0 = r.getMinY();
      final double x1 = r.getMaxX();
      final double y1 = r.getMaxY();

      // Compute the translation offset due to snapping
      double dx0 = Math.round(x0);
      double dy0 = Math.round(y0);

      // If the extent of one dimension is below one pixel and rounding
      // moved the lower end past the upper end, round to the lower end instead
      if (r.getWidth() < 1 && dx0 >= x1) {
        dx0 -= 1.0;
      }
      if (r.getHeight() < 1 && dy0 >= y1) {
        dy0 -= 1.0;
      }

      translateX = dx0 - x0;
      translateY = dy0 - y0;

      // Derive scale factors to desired upper device R. coordinates
      double dx1 = Math.round(x1 + translateX);
      double dy1 = Math.round(y1 + translateY);

      // No Null-Pixel extent permitted
      if (dx1 == dx0) {
        dx1 += 1.0;
      }
      if (dy1 == dy0) {
        dy1 += 1.0;
      }

      scaleWidth = (dx1 - dx0) / (x1 - x0);
      scaleHeight = (dy1 - dy0) / (y1 - y0);

      // Exact integers after Math.round. Values outside the int range clamp on the cast.
      this.x0 = (int) dx0; // Assumed to be integral
      this.y0 = (int) dy0; // -"-
      this.x1 = (int) dx1; // Assumed to be integral
      this.y1 = (int) dy1; // -"-

      if (logger.isDebugEnabled()) {
        logger.debug("deltaX0=" + translateX + ", deltaY0=" + translateY);
        logger.debug("scaleFactorX=" + scaleWidth + ", scaleFactorY=" + scaleHeight);
      }
    }

  }

  /**
   * This version preserves ALL pixel of the texture. The result is a device
   * space region whose union is always greater than the input rectangle but
   * which is both on device grid.
   */
  static class EncasingRectangle extends SnappingRectangle {

    EncasingRectangle(final Rectangle2D r) {
      super(r);
    }

    /**
     * Example: x 10.4..13.7 gives x0=10, translateX=0.4, x1=14 and scale 4/3.3. Unlike
     * MinimalErrorSnappingRectangle, translateX here is x0 - floor(x0), a non-negative value.
     */
    @Override
    protected void snap(final Rectangle2D r) {
      // Because our coordinates are already on device space they still
      // can have translation offsets
      final double x0 = r.getMinX();
      final double y0 = r.getMinY();
      final double x1 = r.getMaxX();
      final double y1 = r.getMaxY();

      // Determine the next lower boundary.
      // It will be integer
      final double dx0 = Math.floor(x0);
      final double dy0 = Math.floor(y0);

      // translation into this lower boundary
      translateX = x0 - dx0;
      translateY = y0 - dy0;

      // Compute upper device R. coordinates as the next higher boundary
      final double dx1 = Math.ceil(x1);
      final double dy1 = Math.ceil(y1);

      // Derive scale factors to desired upper device R. coordinates
      scaleWidth = (dx1 - dx0) / (x1 - x0);
      scaleHeight = (dy1 - dy0) / (y1 - y0);

      this.x0 = (int) dx0; // Assumed to be integral
      this.y0 = (int) dy0; // -"-
      this.x1 = (int) dx1; // Assumed to be integral
      this.y1 = (int) dy1; // -"-
    }
  }
}
