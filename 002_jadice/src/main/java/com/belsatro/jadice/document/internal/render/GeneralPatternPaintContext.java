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
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * This class implements an Paint context to produce patterned paintings. This
 * means the layer content is repeated infinitely into both dimensions.
 * <p/>
 * For every invocation of {@link #getRaster(int, int, int, int)} the whole
 * pattern cell is rendered again. The result might then be cached by the calling
 * frame work.
 * 
 */
public class GeneralPatternPaintContext implements PaintContext {
  /**
   * Shared by every instance; only errors from rendering a pattern tile are logged here.
   */
  private static final Logger LOG = LoggerFactory.getLogger(GeneralPatternPaintContext.class);

  private final Pattern pattern;
  private final ColorModel cm;
  private final AffineTransform user2device;
  private final RenderingHints hints;
  private final RenderControls renderControls;

  /**
   * References are stored as given, not copied, and are read again on each getRaster call.
   */
  public GeneralPatternPaintContext(Pattern pattern, ColorModel cm, AffineTransform user2device, RenderingHints hints, RenderControls renderControls) {
    this.pattern = pattern;
    this.cm = cm;
    this.user2device = user2device;
    this.hints = hints;
    this.renderControls = renderControls;
  }

  @Override
  public void dispose() {
    // we create the rasters on the fly and do not cache them.
  }

  @Override
  public Raster getRaster(int x, int y, int w, int h) {
    AffineTransform patternTransform = pattern.getAffineTransform();

    // the transformation without user2device, therefore these are the
    // transformations to the pattern cell coordinates.
    // (x,y) coordinates in device coordinates space must be transformed to
    // pattern cell coordinates by the inverse of patternTransform and the
    // inverse of user2device transformation
    final AffineTransform inverseP2D;
    final AffineTransform userTransform;
    try {
      inverseP2D = patternTransform.createInverse();
      userTransform = user2device.createInverse();
    } catch (NoninvertibleTransformException e) {
      // A singular pattern or user2device transform fails the whole request with an unchecked
      // exception; no partial raster is returned.
      throw new IllegalStateException("Transformation noninvertible. Pattern couldn't be rendered.", e);
    }

    // generate transformation from the requested device coordinates to
    // pattern cell coordinates by mapping the given x-y-rectangle
    final Rectangle2D patternBox =
        AffineTransforms.createTransformedBounds2D(inverseP2D, AffineTransforms.createTransformedShape(userTransform, new Rectangle2D.Double(x, y, w, h)));

    // The raster covers only the requested w x h area with its origin at (0, 0), so device point
    // (x, y) lands on raster pixel (0, 0).
    final WritableRaster raster = cm.createCompatibleWritableRaster(w, h);
    final BufferedImage bi = new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);

    // render the pattern into the BufferedImage
    // set up the actual renderer with a GraphicsContext that is provided
    // by a BufferedImage
    final GraphicsContext gc = new Graphics2DBridge(bi.createGraphics());
    gc.setRenderingHints(hints);
    // Set before any transform, so the clip is in raster pixels and bounds drawing to the raster
    // itself.
    gc.setClip(0, 0, w, h);

    // since the image is to be painted into the given rectangle, no
    // translations for the clip must be applied. Otherwise the drawing would
    // take place on wrong areas.
    //
    // But, since we have calculated the patternBox in relation to
    // coordinates that are not absolute, because they won't have subtracted
    // the offset part of user2device, we now transform our context to the
    // origin (x == 0, y == 0) and after that perform the respective
    // image2device transformations on it.
    gc.translate(-x, -y);
    // The order matters: raster offset, then user2device, then the pattern transform. Together
    // they map pattern cell space to raster pixels.
    gc.transform(user2device);
    gc.transform(patternTransform);

    GraphicsContextRenderer patternContentRenderer = new GraphicsContextRenderer(new BasicRenderStrategy());

    // A snapshot is used, so clearing settings below leaves the caller's controls untouched.
    RenderControls patternRenderControls = renderControls.createSnapshot();

    // scaling of the pattern content is exclusively controlled by the
    // pattern settings, therefore we clear the base render settings here.
    patternRenderControls.clearSettings(BaseRenderSettings.class);

    /*
     * Determine the left border of of the TOP-LEFT-MOST pattern tile that
     * intersects the patternBox.
     */
    final double xIntersecting;
    // Steps must be positive, or the row loop never reaches the right border. Example: x = -25,
    // step 10 gives -(2 + 1) * 10 = -30. An exact multiple such as -20 also gives -30, which adds
    // one tile column left of the box.
    if (patternBox.getX() < 0) {
      xIntersecting = -(((int) Math.abs(patternBox.getX() / pattern.getStepX()) + 1) * pattern.getStepX());
    } else {
      // Example: x = 25, step 10 gives 25 - 5 = 20.
      xIntersecting = patternBox.getX() - patternBox.getX() % pattern.getStepX();
    }

    /*
     * Determine the upper border of of the TOP-LEFT-MOST pattern tile that
     * intersects the patternBox.
     */
    final double yIntersecting;
    if (patternBox.getY() < 0) {
      yIntersecting = -(((int) Math.abs(patternBox.getY() / pattern.getStepY()) + 1) * pattern.getStepY());
    } else {
      yIntersecting = patternBox.getY() - patternBox.getY() % pattern.getStepY();
    }

    // now translate the origin of the context to that point. All rendering is
    // relative to the current coordinate system of the context. When the
    // next render call is invoked it will be the origin point of the first
    // pattern-tile to be rendered.
    double currentX = xIntersecting;
    double currentY = yIntersecting;

    // After this the origin of the context is the corner of the first tile, so each render call
    // draws one cell at (0, 0).
    gc.translate(currentX, currentY);
    // starting at the left border - currentX and currentY have the values of
    // the border of the inner-most pattern tile.
    while (true) {
      /*
       * Acutal rendering happens here.
       */
      try {
        // A failing tile is logged and skipped, and the remaining tiles are still drawn. Its area
        // stays as the fresh raster left it.
        patternContentRenderer.render(pattern.getRenderElement(), gc, patternRenderControls);
      } catch (JadiceException e) {
        LOG.error("Error while rendering pattern texture", e);
      }
      /*
       * Serves as a visual marker for the cell bounds.
       */
      if (DebugOptions.DEBUG_PATTERN_CELL_BOUNDS) {
        gc.setColor(Color.DARK_GRAY);
        gc.draw(new Rectangle2D.Double(0d, 0d, pattern.getStepX(), pattern.getStepY()));
      }
      /*
       * Move the coordinate origin one pattern tile to the right, so that the
       * next render run will produce the next pattern tile.
       */
      currentX += pattern.getStepX();
      // Keeps the context origin in step with currentX, so both describe the same tile corner.
      gc.translate(pattern.getStepX(), 0);

      // render pattern tiles until right border of patternBox is reached.
      if (!(currentX < patternBox.getX() + patternBox.getWidth())) {
        // increment currentY before switch to left border in patternBox
        currentY += pattern.getStepY();
        // now move the context origin one pattern tile down and align it to
        // the left border.
        gc.translate(-(currentX - xIntersecting), pattern.getStepY());
        // reset currentX to left border.
        currentX = xIntersecting;

        // render pattern tiles until the lower border of patternBox is reached.
        if (!(currentY < patternBox.getY() + patternBox.getHeight())) {
          // The loop runs at least once, so one tile is rendered even for an empty box.
          break;
        }
      }
    }

    /*
     * Draw a rectangle reaching the tile borders.
     */
    if (DebugOptions.DEBUG_PATTERN_TILE_BOUNDS) {
      // Identity transform, so the marker outlines the raster in raster pixels.
      gc.setTransform(new AffineTransform());
      gc.setColor(Color.GREEN);
      gc.draw(new Rectangle(0, 0, w, h));
    }
    // Disposing only releases the graphics; the raster still holds the drawn pixels as the backing
    // store of bi.
    gc.dispose();

    if (DebugOptions.DEBUG_PATTERN_CELL_PARTIAL_RESULTS) {
      PartialResultsDebugger.getInstance().addDebugResult(bi, "getRaster(" + x + ", " + y + ", " + w + ", " + h + ")");
    }

    // A new raster is made on every call and none is kept by this context.
    return raster;
  }

  @Override
  public ColorModel getColorModel() {
    return cm;
  }
}
