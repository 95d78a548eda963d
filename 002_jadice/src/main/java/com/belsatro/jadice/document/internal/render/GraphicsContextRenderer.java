/*
 * Renders document model trees onto a GraphicsContext by sending each model element to a handler
 * chosen by its class: glyph vectors, shapes and images. Each public render call saves the
 * context's state, builds a RenderProcessingContext that applies the base transform, clip,
 * anti-aliasing hints and an optional background fill, and wraps the base processor in
 * RenderProcessor decorators, filter-factory settings and the strategy's decoration. It then runs
 * the traversal and restores the saved state. RenderProcessor also handles transparency groups:
 * entering a significant group sends drawing into an offscreen ARGB image kept on the context's
 * group stack, and leaving it composites that image back onto the parent. Blend modes, alpha and
 * transparency-mode changes read and write the compositing state of the innermost open group, and
 * image renderings and watermark roots are cached through the CacheManager.
 */
package com.belsatro.jadice.document.internal.render;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.internal.JadL;
import com.belsatro.jadice.document.internal.mm.CompositeKey;
import com.belsatro.jadice.document.internal.model.AWTShape;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.DocTreeFilterFactory;
import com.belsatro.jadice.document.internal.model.DocTreeProcessor;
import com.belsatro.jadice.document.internal.model.DocTreeProcessorDecorator;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.jadice.document.internal.model.Pattern;
import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.jadice.document.internal.model.RenderRoot;
import com.belsatro.jadice.document.internal.model.Shape;
import com.belsatro.jadice.document.internal.model.TransparencyGroupContainer;
import com.belsatro.jadice.document.internal.model.WatermarkRenderRoot;
import com.belsatro.jadice.document.internal.model.font.AWTGlyphVector;
import com.belsatro.jadice.document.internal.model.font.AbstractGlyphVector;
import com.belsatro.jadice.document.internal.model.font.JadiceGlyphVector;
import com.belsatro.jadice.document.internal.model.font.JadiceGlyphVector2;
import com.belsatro.jadice.document.internal.model.font.OutlineGlyphVector;
import com.belsatro.jadice.document.internal.model.font.RenderElementGlyphVector;
import com.belsatro.jadice.document.internal.render.debug.DebugOptions;
import com.belsatro.jadice.document.internal.render.debug.PartialResultsDebugger;
import com.belsatro.jadice.document.internal.render.font.EmbeddedRenderer;
import com.belsatro.jadice.document.internal.render.font.GraphicsContextOutlineFontRenderer2;
import com.belsatro.jadice.document.internal.render.font.TextRenderStrategy;
import com.belsatro.jadice.document.internal.render.j2d.Graphics2DBridge;
import com.belsatro.jadice.document.internal.render.j2d.rendered.ShapeMaskImage;
import com.belsatro.jadice.document.internal.render.j2d.rendered.TileSliceImage;
import com.belsatro.jadice.document.internal.render.strategies.ImageRenderStrategy;
import com.belsatro.jadice.document.internal.render.strategies.RenderStrategy;
import com.belsatro.jadice.document.internal.specref.Refer;
import com.belsatro.jadice.document.internal.specref.Spec;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.document.render.ImageRenderSettings;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.render.RenderSettings;
import com.belsatro.jadice.document.render.TextRenderSettings;
import com.belsatro.jadice.document.util.SystemEnvironment;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;
import com.belsatro.util.mm.CacheManager;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.internal.image.compositing.BlendMode;
import com.belsatro.util.swing.internal.image.compositing.TransparencyMode;
import com.belsatro.util.swing.internal.image.compositing.pdf.BackdropRemovalComposite;
import com.belsatro.util.swing.internal.image.compositing.pdf.PdfBlendMode;
import com.belsatro.util.swing.internal.image.compositing.pdf.PdfBlendModeComposite;
import com.belsatro.util.swing.internal.image.compositing.pdf.TransparencyGroupCompositingState;
import com.belsatro.util.swing.internal.image.compositing.simple.SimpleBlendMode;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The handlers registered in renderHandlers have no fields of their own; each call receives the
 * shared RenderProcessingContext and the RenderProcessor, so nested content they produce goes back
 * through the same traversal.
 */
public class GraphicsContextRenderer extends AbstractRenderer {
  static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(GraphicsContextRenderer.class);

  /**
   * Used only to lay out the multi-line debug message written when a transparency group is
   * entered.
   */
  private static final String NEWLINE = System.getProperty("line.separator");

  /**
   * Identity sentinel: an ImageRenderSpec holding this exact 1x1 image marks a rendering that
   * failed, and ImageHandler tests for it with ==. drawBrokenImage also uses it as the cache key
   * under which the broken-image icon is stored.
   */
  protected static final RenderedImage BROKEN_IMAGE_MARKER = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_INDEXED);

  /**
   * Minimum gap in pixels between the broken-image frame and the icon; when the frame cannot hold
   * the icon plus this gap, the icon is shrunk by the shortfall.
   */
  private static final int MINIMUM_BROKEN_IMAGE_BORDER = 10;

  /**
   * Evaluated once at class initialization, and install() is only attempted when the manager
   * reports it is not yet installed. When false, ImageHandler masks images by hand for
   * non-rectangular clips under composites other than plain AlphaComposite.
   */
  protected static final boolean WORKAROUND_ANY_BLIT_INSTALLED = WorkaroundAnyBlitManager.INSTANCE.isInstalled() || WorkaroundAnyBlitManager.INSTANCE.install();

  /**
   * A flag indicating whether the current environment is or contains the OpenJDK.
   */
  protected static final boolean WORKAROUND_OPENJDK =
      SystemEnvironment.getSystemPropertySecure("java.runtime.name", "").toLowerCase().contains("openjdk") ||
      SystemEnvironment.getSystemPropertySecure("java.vm.name", "").toLowerCase().contains("openjdk");

  /**
   * Draws text through AWT's own GlyphVector. In SHAPE text render mode it instead re-enters the
   * traversal with the element's outline shape, so the text is handled like any other Shape.
   */
  static class AWTGlyphVectorHandler implements RenderHandler<AWTGlyphVector> {
    @Override
    public void handle(final AWTGlyphVector renderElement,
        final RenderProcessingContext processingContext,
        final RenderProcessor processor) throws JadiceException {

      final AbstractRenderer.ProcessingContext.GraphicsState graphicsState = processingContext.getGraphicsState();
      final GraphicsContext graphicsContext = processingContext.getGraphicsContext();
      final RenderControls controls = processingContext.getControls();

      // Only FILL_TEXT sets the paint from the non-stroking graphics state; other rendering modes
      // draw with whatever paint the context already holds.
      switch (renderElement.getRenderingMode()) {
        case FILL_TEXT:
          graphicsContext.setPaint(GraphicsContextRenderer.toAWTPaint(graphicsState.getNonStrokingPaint(), processingContext));

          break;

        default:
          // nothing to do for other modes
      }

      switch (controls.getTextRenderSettings().getRenderMode()) {
        case SHAPE:
          processor.render(renderElement.getShape());

          break;

        default: {
          // Use temporal transform...
          final AffineTransform tempTransform = renderElement.getRenderTransform();
          // The per-element transform is concatenated only when it is not the identity, and the
          // same flag decides whether the finally block has to restore the context transform.
          final boolean isIdentity = tempTransform.isIdentity();

          if(!isIdentity) {
            // Works on a copy so that concatenate does not change the context's own transform
            // object.
            AffineTransform newTransform = new AffineTransform(processingContext.getTransform());

            newTransform.concatenate(tempTransform);

            graphicsContext.setTransform(newTransform);
          }

          try {
            // Respect changes with temporal transform...
            float[] pos = new float[]{renderElement.getPosX(), renderElement.getPosY()};
            if(!isIdentity) {
              tempTransform.transform(pos, 0, pos, 0, 1);
            }

            // The boolean asks the element for a glyph vector that matches whether anti-aliasing
            // is enabled in the text render settings.
            GlyphVector awtGlyphVector =
                renderElement.getAWTGlyphVector(controls.getTextRenderSettings().getAntiAliasingMode() != TextRenderSettings.AntiAliasingMode.NONE);
            // Drawing holds the glyph vector's monitor, so concurrent draws of the same instance
            // from several threads run one at a time.
            synchronized (awtGlyphVector) {
              // draw with awt...
              graphicsContext.drawGlyphVector(awtGlyphVector, pos[0], pos[1]);
            }
          }
          finally {
            // Restores the context transform even when drawing throws, so later elements do not
            // inherit this element's transform.
            if(!isIdentity) {
              graphicsContext.setTransform(processingContext.getTransform());
            }
          }
        }
      }
    }
  }

  /**
   * Fills a precomputed outline at the element's position. It only fills, never strokes, and sets
   * the paint only for FILL_TEXT.
   */
  static class OutlineGlyphVectorHandler implements RenderHandler<OutlineGlyphVector> {
    @Override
    public void handle(final OutlineGlyphVector renderElement,
        final RenderProcessingContext processingContext,
        final RenderProcessor processor) throws JadiceException {

      final GraphicsContext graphicsContext = processingContext.getGraphicsContext();

      final AbstractRenderer.ProcessingContext.GraphicsState graphicsState = processingContext.getGraphicsState();

      switch (renderElement.getRenderingMode()) {
        case FILL_TEXT:
          graphicsContext.setPaint(GraphicsContextRenderer.toAWTPaint(graphicsState.getNonStrokingPaint(), processingContext));

          break;

        default:
          // nothing to do for other modes
      }

      // The finally block undoes the translation by setting the context transform back as a whole,
      // not by translating by the negated offset.
      graphicsContext.translate(renderElement.getPosX(), renderElement.getPosY());

      try {
        graphicsContext.fill(renderElement.getOutline());
      }
      finally {
        graphicsContext.setTransform(processingContext.getTransform());
      }
    }
  }

  /**
   * Hands each element to a new GraphicsContextOutlineFontRenderer2 with both paints already
   * converted. The stroke is put on the context only for the two stroking modes.
   */
  static class JadiceGlyphVector2Handler implements RenderHandler<JadiceGlyphVector2> {
    @Override
    public void handle(final JadiceGlyphVector2 renderElement,
        final RenderProcessingContext processingContext,
        final RenderProcessor processor) throws JadiceException {

      GraphicsContext graphicsContext = processingContext.getGraphicsContext();

      JadiceGlyphVector2.RenderingMode mode = renderElement.getRenderingMode();
      // There is no default branch, so FILL_TEXT and any other mode keep the context's current
      // stroke.
      switch (mode) {
        case STROKE_TEXT:
        case STROKE_AND_FILL_TEXT:
          graphicsContext.setStroke(processingContext.getGraphicsState().getStroke());
          break;
      }

      RenderControls controls = processingContext.getControls();

      final AbstractRenderer.ProcessingContext.GraphicsState g = processingContext.getGraphicsState();

      // Both paints are converted even when the mode uses only one; toAWTPaint throws for any
      // paint type other than Color and Pattern.
      Paint nonStrokePaint = toAWTPaint(g.getNonStrokingPaint(), processingContext);
      Paint strokePaint = toAWTPaint(g.getStrokingPaint(), processingContext);

      GraphicsContextOutlineFontRenderer2 fontRenderer = new GraphicsContextOutlineFontRenderer2();
      fontRenderer.render(renderElement, graphicsContext, processor, controls, nonStrokePaint, strokePaint);
    }
  }

  /**
   * Follows the JadiceGlyphVector2 path, except that the context's text render strategy picks the
   * glyph-vector renderer for this element, context and controls.
   */
  static class JadiceGlyphVectorHandler implements RenderHandler<JadiceGlyphVector> {
    @Override
    public void handle(final JadiceGlyphVector renderElement,
        final RenderProcessingContext processingContext,
        final RenderProcessor processor) throws JadiceException {

      GraphicsContext graphicsContext = processingContext.getGraphicsContext();

      AbstractGlyphVector.RenderingMode renderingMode = renderElement.getRenderingMode();
      if(renderingMode == AbstractGlyphVector.RenderingMode.STROKE_TEXT || renderingMode == AbstractGlyphVector.RenderingMode.STROKE_AND_FILL_TEXT) {
        graphicsContext.setStroke(processingContext.getGraphicsState().getStroke());
      }

      // The text strategy comes from the context's render strategy, which is the renderer's
      // strategy passed in when the context was created.
      TextRenderStrategy textRenderStrategy = processingContext.getRenderStrategy().getTextRenderStrategy();

      RenderControls controls = processingContext.getControls();

      final AbstractRenderer.ProcessingContext.GraphicsState g = processingContext.getGraphicsState();

      Paint nonStrokePaint = toAWTPaint(g.getNonStrokingPaint(), processingContext);
      Paint strokePaint = toAWTPaint(g.getStrokingPaint(), processingContext);

      textRenderStrategy.getGlyphVectorRenderer(renderElement, graphicsContext, controls).render(renderElement, graphicsContext, processor, controls, nonStrokePaint, strokePaint);
    }
  }

  /**
   * Draws nothing itself: the element's text rendering structure is pushed back through the
   * traversal via processor.render.
   */
  static class RenderElementGlyphVectorHandler implements RenderHandler<RenderElementGlyphVector> {
    @Override
    public void handle(final RenderElementGlyphVector renderElement,
        final RenderProcessingContext processingContext,
        final RenderProcessor processor) throws JadiceException {

      // render
      processor.render(renderElement.getTextRenderingStructure());
    }
  }

  /**
   * Renders a model image in four steps: obtain a cached rendering at device resolution, snap its
   * translation to whole pixels, draw it tile by tile within the clip, and fall back to a
   * broken-image placeholder when creating or drawing the rendering fails.
   */
  protected static class ImageHandler implements RenderHandler<com.belsatro.jadice.document.internal.model.Image> {
    @Override
    public void handle(final com.belsatro.jadice.document.internal.model.Image image,
        final RenderProcessingContext processingContext,
        final RenderProcessor processor) throws JadiceException {
      final AffineTransform transform = processingContext.getTransform();

      // Returns early when the clip path's bounds miss the image bounding box, before any cache
      // lookup or rendering work.
      if(!processingContext.getClipPath().getBounds2D().intersects(image.getBoundingBox())) {
        return;
      }

      final RenderControls controls = processingContext.getControls();

      // We don't want to create a new rendering of the image when the canvas gets translated.
      // Instead, we want to reuse an existing rendering that was created at a slightly different translation offset.
      final AffineTransform nonTranslatingTransform = AffineTransforms.getNonTranslatingTransform(transform);

      final com.belsatro.jadice.document.internal.model.Paint transformFillColor = processingContext.getGraphicsState().getNonStrokingPaint();

      final ImageRenderStrategy imageRenderStrategy = processingContext.getRenderStrategy().getImageRenderStrategy();

      // The key combines the transform without translation, the controls, the fill paint handed to
      // the rendering call and the strategy, so a change in any of them gives a separate cache
      // entry for the same image.
      final CompositeKey key = new CompositeKey(nonTranslatingTransform, controls, transformFillColor, imageRenderStrategy);

      final ImageRenderStrategy.ImageRenderSpec spec;

      {
        final ImageRenderStrategy.ImageRenderSpec specCacheResult =
            (ImageRenderStrategy.ImageRenderSpec) CacheManager.get().get(image, key);

        if(null == specCacheResult) {
          if(log.isDebugEnabled()) {
            log.debug("Cache MISS for rendering of {0} with key {1}", new Object[]{image, key});
          }

          ImageRenderStrategy.ImageRenderSpec createdSpec = null;
          try {
            createdSpec = imageRenderStrategy.createRendering(image, nonTranslatingTransform, toAWTPaint(transformFillColor, processingContext), controls);
          }
          catch (Throwable e) {
            if(log.isErrorEnabled()) {
              log.error(RenderLogMessages.SDRB_IMAGE_RENDER_ERROR, e);
            }

            createdSpec = new ImageRenderStrategy.ImageRenderSpec(BROKEN_IMAGE_MARKER, new ImageTransformation(image, image.getRenderable(), nonTranslatingTransform));
          }

          CacheManager.get().put(image, key, createdSpec, 10000);
          spec = createdSpec;
        }
        else {
          if(log.isDebugEnabled()) {
            log.debug("Cache hit for rendering of " + image + " with key " + key);
          }

          spec = specCacheResult;
        }
      }

      RenderedImage renderedImage = spec.getImage();

      final GraphicsContext gc = processingContext.getGraphicsContext();

      // Identity test against the sentinel. A failed rendering draws the frame and icon over the
      // image's unit square and skips everything below.
      if(spec.getImage() == BROKEN_IMAGE_MARKER) {
        drawBrokenImage(gc, transform);
        return;
      }

      // Only the translation is kept, rounded to whole device pixels, because the rendering
      // already contains scale, rotation and shear; e.g. a translation of (12.6, -3.4) becomes
      // (13, -3).
      final AffineTransform snappedTransform =
          AffineTransform.getTranslateInstance(Math.round(transform.getTranslateX()), Math.round(transform.getTranslateY()));

      if(DebugOptions.DEBUG_FORCE_NON_INTEGER_PAINT_TRANSFORM) {
        // use strange translate instead of simply taking over the original transform
        snappedTransform.translate(0, 1E-13);
      }

      try {
        AffineTransform delta = null;
        // When the strategy reports incomplete scaling, the paint transform is enlarged to fit the
        // image's bounding box on the canvas. For example, a box 400 px wide over a 200 px
        // rendering gives a width ratio of 2. Scaling happens only when one of the ratios exceeds
        // 1.
        if(spec.getIt().scalingIncomplete) {
          final java.awt.Shape imageBoundingBoxOnCanvas =
              AffineTransforms.createTransformedShape(nonTranslatingTransform,
                  AffineTransforms.createTransformedShape(image.getTransformToUserSpace(), image.getBoundingBox()));

          final Rectangle boundingBox = imageBoundingBoxOnCanvas.getBounds();

          final double widthRatio = Math.abs(boundingBox.getWidth() / renderedImage.getWidth());
          final double heightRatio = Math.abs(boundingBox.getHeight() / renderedImage.getHeight());

          if(widthRatio > 1 || heightRatio > 1) {
            if(log.isDebugEnabled()) {
              log.debug("Post-scaling paint transform by " + widthRatio + "/" + heightRatio);
            }

            // Keeps the unscaled snapped transform so that the debug overlays after drawing are
            // painted without the extra scale.
            delta = (AffineTransform) snappedTransform.clone();

            snappedTransform.scale(widthRatio, heightRatio);
          }
        }

        gc.setTransform(snappedTransform);

        // Clip bounds are read after the snapped transform is set, so they are in the rendering's
        // pixel space and can be intersected directly with the raster bounds.
        Rectangle clipBounds = gc.getClipBounds();
        Rectangle bounds = new Rectangle(renderedImage.getMinX(), renderedImage.getMinY(), renderedImage.getWidth(), renderedImage.getHeight());

        final Rectangle effectiveBounds = clipBounds.intersection(bounds);

        if(effectiveBounds.isEmpty()) {
          // the image is outside the clip region, i.e. invisible
          return;
        }

        try {
          boolean resetClip = false;
          java.awt.Shape clip = null;

          // Composites are compared by exact class, so an AlphaComposite subclass or any other
          // composite on either side counts. Only then, and only without the blit workaround, is a
          // non-rectangular clip applied by masking.
          if(!WORKAROUND_ANY_BLIT_INSTALLED && (gc.getStrokingComposite().getClass() != AlphaComposite.class || gc.getNonStrokingComposite().getClass() != AlphaComposite.class)) {
            clip = gc.getClip();

            if(clip != null && !(clip instanceof Rectangle2D)) {
              log.debug("WorkaroundAnyBlit required for this situation but was not installed. Using manual clip path application.");

              // The clip shape becomes a mask on the image itself, sliced into 1000x1000 tiles,
              // and the context clip is widened to the image bounds. The original clip is set back
              // after drawing.
              renderedImage = new TileSliceImage(new ShapeMaskImage(renderedImage, clip), 1000, 1000);

              gc.setClip(bounds);

              resetClip = true;
            }
          }

          drawRenderedImage(gc, renderedImage, effectiveBounds, controls);

          // If post-scaling was applied, switches back to the unscaled transform before the debug
          // overlays are drawn.
          if(null != delta) {
            gc.setTransform(delta);
          }

          paintImageDebugging(image, nonTranslatingTransform, renderedImage, gc);

          if(resetClip) {
            gc.setClip(clip);
          }
        }
        catch (Exception e) {
          if(log.isErrorEnabled()) {
            log.error(RenderLogMessages.SDRB_IMAGE_RENDERED_ERROR, e);
          }

          CacheManager.get().put(image, key, spec, 100);

          gc.setTransform(transform);

          drawBrokenImage(gc, transform);
        }
      }
      finally {
        // Whatever happened above, later elements see the context's own transform again.
        gc.setTransform(transform);
      }
    }

    private void dumpRenderedImageChain(int level, RenderedImage ri) {
      final StringBuilder i = new StringBuilder();
      for (int q = 0; q < level; ++q) {
        i.append("\t");
      }

      i.append(ri);
      log.info(i.toString());

      ++level;
      Collection<RenderedImage> sources = ri.getSources();
      if(sources != null) {
        for (RenderedImage src : sources) {
          dumpRenderedImageChain(level, src);
        }
      }
    }

    /**
     * Draws only the tiles of the rendering that meet boundingBox, each cut down to its part
     * inside the box, at its pixel position in the current transform's space. Tiles returned as
     * null are skipped.
     */
    protected void drawRenderedImage(GraphicsContext gc, RenderedImage renderedImage, Rectangle boundingBox, final RenderControls controls) {
      int xOffset = renderedImage.getTileGridXOffset();
      int yOffset = renderedImage.getTileGridYOffset();

      final int tileWidth = renderedImage.getTileWidth();
      final int tileHeight = renderedImage.getTileHeight();

      // Computes the tile range that covers the box; the max indices use the last pixel inside it.
      // For example, x=300, width=300, tile width 256 and offset 0 give tiles 1 to
      // getTileIndex(599) = 2.
      final int tileXMin = this.getTileIndex(boundingBox.x, xOffset, tileWidth);
      final int tileYMin = this.getTileIndex(boundingBox.y, yOffset, tileHeight);
      final int tileXMax = this.getTileIndex(boundingBox.x + boundingBox.width - 1, xOffset, tileWidth);
      final int tileYMax = this.getTileIndex(boundingBox.y + boundingBox.height - 1, yOffset, tileHeight);

      if(log.isDebugEnabled()) {
        log.debug("Rendering " + renderedImage + " at " + boundingBox + ", tiles " + tileXMin + "/" + tileYMin + "..." + tileXMax + "/" + tileYMax);
      }

      ColorModel colorModel = renderedImage.getColorModel();

      Rectangle drawRect = new Rectangle();

      for (int tileY = tileYMin; tileY <= tileYMax; ++tileY) {
        for (int tileX = tileXMin; tileX <= tileXMax; ++tileX) {
          final Raster tile = renderedImage.getTile(tileX, tileY);

          if(null == tile) {
            continue;
          }

          drawRect.x = tileX * tileWidth + xOffset;
          drawRect.y = tileY * tileHeight + yOffset;
          drawRect.width = tileWidth;
          drawRect.height = tileHeight;

          // Cuts the full tile rectangle down to the bounding box; tiles in the computed range
          // always meet the box, so the result is not empty here.
          clipTo(drawRect, boundingBox);

          // we have to use a BufferedImage to draw the clipped raster
          // this seems to be the only image object we can draw on a Graphics that
          // we can also set the clip for
          Raster owningRaster;
          WritableRaster destRaster = null;
          // A writable tile is used directly. Otherwise a writable raster is created over the
          // tile's own sample model and data buffer at the same origin, so no pixel data is
          // copied.
          if(tile instanceof WritableRaster) {
            owningRaster = destRaster = (WritableRaster) tile;
          }
          else {
            owningRaster = tile;
          }

          if(null == destRaster) {
            destRaster =
                Raster.createWritableRaster(owningRaster.getSampleModel(), owningRaster.getDataBuffer(), new Point(owningRaster.getMinX(), owningRaster.getMinY()));
          }

          // The child covers only the clipped rectangle and is rebased to (0, 0), so the
          // BufferedImage wraps just that region and is drawn at drawRect's position.
          WritableRaster child =
              destRaster.createWritableChild(drawRect.x, drawRect.y, drawRect.width, drawRect.height, 0, 0, null);

          // Uses the rendering's color model and its premultiplication flag, so the wrapped pixels
          // are read the same way as in the source.
          BufferedImage im =
              new BufferedImage(colorModel, child, colorModel.isAlphaPremultiplied(), null);
          gc.drawImage(im, drawRect.x, drawRect.y, null);
        }
      }
    }

    /**
     * Floor division of a pixel coordinate by the tile size, relative to the grid offset. Integer
     * division truncates toward zero, so negative values are shifted first: with tile width 256
     * and offset 0, -1 becomes -256 and gives index -1, while 255 gives 0 and 256 gives 1.
     */
    protected int getTileIndex(final int tc, final int tileGridXOffset,
        final int tileWidth) {
      int xt = tc - tileGridXOffset;
      if(xt < 0) {
        xt += 1 - tileWidth;
      }

      return xt / tileWidth;
    }

    /**
     * Intersects r1 with r2 in place and returns whether they overlap. For example, r1
     * (0,0,256,256) and r2 (100,50,300,100) give r1 = (100,50,156,100). Rectangles that only touch
     * give zero width and still return true; disjoint ones set r1's size to -1, leave its x and y
     * unchanged and return false.
     */
    protected boolean clipTo(Rectangle r1, Rectangle r2) {
      int x1 = Math.max(r1.x, r2.x);
      int x2 = Math.min(r1.x + r1.width, r2.x + r2.width);
      int y1 = Math.max(r1.y, r2.y);
      int y2 = Math.min(r1.y + r1.height, r2.y + r2.height);

      if(x2 - x1 < 0 || y2 - y1 < 0) {
        r1.width = -1;
        r1.height = -1;
        return false;
      }

      r1.x = x1;
      r1.y = y1;
      r1.width = x2 - x1;
      r1.height = y2 - y1;
      return true;
    }

    /**
     * Each overlay has its own DebugOptions flag: a red cross at the current origin, the image
     * bounding box in blue, and in green the raster bounds with a grid line at each tile boundary.
     */
    private void paintImageDebugging(final com.belsatro.jadice.document.internal.model.Image key, final AffineTransform nonTranslatingTransform, final RenderedImage renderedImage, final GraphicsContext gc) {
      if(DebugOptions.DEBUG_IMAGE_ORIGIN) {
        gc.setColor(Color.RED);
        gc.drawRect(-5, -5, 10, 10);
        gc.drawLine(-5, -5, 5, 5);
        gc.drawLine(5, -5, -5, 5);
      }

      if(DebugOptions.DEBUG_IMAGE_BOUNDS) {
        gc.setColor(Color.BLUE);
        gc.setStroke(new BasicStroke(1f));

        java.awt.Shape bounds = AffineTransforms.createTransformedShape(nonTranslatingTransform, AffineTransforms.createTransformedShape(key.getTransformToUserSpace(), key
            .getBoundingBox()));
        gc.draw(bounds);
      }

      if(DebugOptions.DEBUG_RASTER_BOUNDS) {
        gc.setColor(Color.GREEN);

        final Rectangle2D bounds = new Rectangle(renderedImage.getMinX(), renderedImage.getMinY(), renderedImage.getWidth(), renderedImage.getHeight());
        gc.draw(bounds);

        final int tileWidth = renderedImage.getTileWidth();
        // The grid starts from the first tile index and the grid offset, so the lines follow the
        // actual tile layout even when the raster does not begin on a tile boundary.
        final int firstTileX = renderedImage.getMinTileX() * tileWidth + renderedImage.getTileGridXOffset();
        final int lastTileX = firstTileX + renderedImage.getNumXTiles() * tileWidth;

        final int tileHeight = renderedImage.getTileHeight();
        final int firstTileY = renderedImage.getMinTileY() * tileHeight + renderedImage.getTileGridYOffset();
        final int lastTileY = firstTileY + renderedImage.getNumYTiles() * tileHeight;

        for (int i = firstTileX; i < lastTileX; i += tileWidth) {
          gc.drawLine(i, firstTileY, i, lastTileY);
        }
        for (int i = firstTileY; i < lastTileY; i += tileHeight) {
          gc.drawLine(firstTileX, i, lastTileX, i);
        }
      }
    }
  }

  /**
   * Fills and/or strokes a model shape according to its render mode. The fill comes first, so in
   * DRAW_AND_FILL_PATH the stroke lies on top of it.
   */
  static class ShapeHandler implements RenderHandler<Shape> {
    @Override
    public void handle(final Shape renderElement,
        final RenderProcessingContext processingContext,
        final RenderProcessor processor) throws JadiceException {

      final GraphicsContext gc = processingContext.getGraphicsContext();

      final AbstractRenderer.ProcessingContext.GraphicsState g = processingContext.getGraphicsState();

      // The stroke is set in every mode, including fill-only, so the context keeps the
      // graphics-state stroke afterwards.
      gc.setStroke(g.getStroke());

      final AffineTransform transform = processingContext.getTransform();

      Shape.RenderMode renderMode = renderElement.getMode();

      if(renderMode == Shape.RenderMode.FILL_PATH || renderMode == Shape.RenderMode.DRAW_AND_FILL_PATH) {
        fillShape(renderElement, g.getNonStrokingPaint(), processingContext);
      }

      if(renderMode == Shape.RenderMode.DRAW_PATH || renderMode == Shape.RenderMode.DRAW_AND_FILL_PATH) {
        strokeShape(renderElement, g.getStrokingPaint(), processingContext);
      }

      // The debug outline is drawn in device space: the shape is transformed by hand, the
      // transform is set to identity, and the clip spans about plus or minus 2^30 pixels so that
      // clipped shapes still show.
      if(DebugOptions.DEBUG_SHAPE_OUTLINE) {
        java.awt.Shape asAWTShape = renderElement.getAWTShape();

        java.awt.Shape clip = gc.getClip();

        // make sure debugging shapes are painted, even if the clip says they
        // are outside.
        gc.setTransform(RenderElement.IDENTITY_TRANSFORM);
        try {
          gc.setClip(new Rectangle(-(1 << 30), -(1 << 30), Integer.MAX_VALUE, Integer.MAX_VALUE));
          gc.setStroke(new BasicStroke(1f));

          final java.awt.Shape transformedShape = AffineTransforms.createTransformedShape(transform, asAWTShape);

          gc.setColor(Color.PINK);
          gc.draw(transformedShape);

          gc.setClip(clip);
        }
        finally {
          gc.setTransform(transform);
        }
      }
    }

    /**
     * Puts the converted paint in place only for this fill and restores the previous AWT paint
     * afterwards. If toAWTPaint throws, the context paint is left unchanged.
     */
    private void fillShape(Shape shape, com.belsatro.jadice.document.internal.model.Paint paint, RenderProcessingContext context) throws JadiceException {
      GraphicsContext gc = context.getGraphicsContext();
      java.awt.Paint oldpnt = gc.getPaint();
      gc.setPaint(toAWTPaint(paint, context));
      gc.fill(shape.getAWTShape());
      gc.setPaint(oldpnt);
    }

    /**
     * Stroke counterpart of fillShape, using the stroke already set on the context by handle.
     */
    private void strokeShape(Shape shape, com.belsatro.jadice.document.internal.model.Paint paint, RenderProcessingContext context) throws JadiceException {
      GraphicsContext gc = context.getGraphicsContext();
      java.awt.Paint oldpnt = gc.getPaint();
      gc.setPaint(toAWTPaint(paint, context));
      gc.draw(shape.getAWTShape());
      gc.setPaint(oldpnt);
    }
  }

  /**
   * Draws a 1-pixel black frame over the image's unit square in device space and centres the
   * broken-image icon inside it. Negative extents are flipped: a transform scaling by (200, -100)
   * and translating by (50, 300) maps (0,0) to (50,300) and (1,1) to (250,200), giving the frame
   * (50, 200, 200, 100).
   */
  public static void drawBrokenImage(GraphicsContext gc, AffineTransform originalImageTransform) {
    // render broken image
    gc.setTransform(RenderElement.IDENTITY_TRANSFORM);

    Point2D.Double ul = new Point2D.Double();
    Point2D.Double lr = new Point2D.Double();
    originalImageTransform.transform(new Point2D.Double(0, 0), ul);
    originalImageTransform.transform(new Point2D.Double(1, 1), lr);
    int x = (int) ul.getX();
    int y = (int) ul.getY();
    int width = (int) (lr.getX() - ul.getX());
    int height = (int) (lr.getY() - ul.getY());
    if(height < 0) {
      height = -height;
      y -= height;
    }
    if(width < 0) {
      width = -width;
      x -= width;
    }

    Rectangle2D barrel = new Rectangle(x, y, width, height);

    gc.setStroke(new BasicStroke(1.0f));
    gc.setColor(Color.BLACK);
    gc.draw(barrel);

    Object chachedBroken = CacheManager.get().get(BROKEN_IMAGE_MARKER);
    java.awt.Image broken = null;

    int brokenImageHeight = 0;
    int brokenImageWidth = 0;

    if(chachedBroken == null || !(chachedBroken instanceof com.belsatro.jadice.document.internal.model.Image)) {
      // Loads the icon, takes its size and stores it in the cache under the marker image.
      broken = getBrokenImage();
      brokenImageHeight = broken.getHeight(null);
      brokenImageWidth = broken.getWidth(null);
      // image gets retained by cache, because it is the peer of the marker. The marker is held in the renderer.
      CacheManager.get().put(BROKEN_IMAGE_MARKER, broken, brokenImageHeight * brokenImageWidth * 2);
    }

    // Space left around the icon after the minimum gap, in the tighter dimension. With a 100x50
    // frame and a 32x32 icon, border = min(58, 8) = 8 and the icon keeps its size; with a 30x30
    // frame, border = -12 and the icon shrinks to 20x20.
    int border = (int) Math.min(barrel.getWidth() - brokenImageWidth - MINIMUM_BROKEN_IMAGE_BORDER, barrel.getHeight() - brokenImageHeight - MINIMUM_BROKEN_IMAGE_BORDER);

    if(border < 0) {
      brokenImageWidth += border;
      brokenImageHeight += border;
    }
    // Centres the icon in the frame; for a 30x30 frame and a 20x20 icon the offset is 5 on each
    // axis.
    int diffX = (int) ((barrel.getWidth() - brokenImageWidth) / 2.0 + barrel.getX());
    int diffY = (int) ((barrel.getHeight() - brokenImageHeight) / 2.0 + barrel.getY());

    // Skips the icon when shrinking left it no positive size, e.g. a frame smaller than the
    // minimum gap.
    if(Math.min(brokenImageWidth, brokenImageHeight) > 0) {
      gc.drawImage(broken, diffX, diffY, brokenImageWidth, brokenImageHeight, null);
    }
  }

  /**
   * Loaded on first use and then kept for every later placeholder.
   */
  private static java.awt.Image brokenImage;

  /**
   * On the first call, loads the image named broken from the extra-images icon resources; later
   * calls return the same object.
   */
  private static java.awt.Image getBrokenImage() {
    if(null == brokenImage) {
      IconManager im = IconManager.getInstance(GraphicsContextRenderer.class, "/com/belsatro/jadice/document/extra-images");
      brokenImage = im.getImage("broken");
    }

    return brokenImage;
  }

  /**
   * Per-render state shared by all handlers. Besides the inherited graphics state, it holds the
   * graphics context currently drawn on, which becomes an offscreen group context while a
   * transparency group is open. Clip, transform, blend-mode and alpha changes are applied to that
   * context.
   */
  public class RenderProcessingContext extends ProcessingContext {
    protected final RenderStrategy renderStrategy;

    /**
     * Cache for getCartesianTextTransform; RenderProcessor.enter(Container) clears it so it is
     * rebuilt from the transform in force in each container.
     */
    protected AffineTransform cachedCartesianTextTransform;

    /**
     * clipID and previousClip are used only by the clip-debugging output, to number each drawn
     * clip and mark it as constricting or relaxing.
     */
    private int clipID = 0;
    private java.awt.Shape previousClip;
    /**
     * Transform of the supplied context at construction, before init applies the base settings.
     */
    private final AffineTransform initialTransform;
    private Dimension renderSize;
    /**
     * Context passed in by the caller; it becomes current again when the outermost transparency
     * group is popped.
     */
    private final GraphicsContext initialGraphicsContext;
    private GraphicsContext currentGraphicsContext;

    /**
     * For one thing, must contain elements for each currently open nested Transparency Group. Then, a new element must
     * be pushed into this Context for each new Isolated Transparency Group that we enter. In this case, a new
     * BufferedImage must be created to render the new Group.
     */
    private final Deque<RenderableTransparencyGroup> tgStack = new ArrayDeque<RenderableTransparencyGroup>();

    /**
     * Integer size of the bounds given to init; null before init has run.
     */
    public Dimension getRenderSize() {
      return this.renderSize;
    }

    /**
     * Records the caller's context as both initial and current context but applies no transform,
     * clip or hints. createProcessor calls init(bounds) right after construction to do that.
     */
    public RenderProcessingContext(final GraphicsContext graphicsContext, final RenderStrategy renderStrategy, RenderControls controls) {
      super(controls);
      this.renderStrategy = renderStrategy;

      initialGraphicsContext = graphicsContext;
      currentGraphicsContext = graphicsContext;

      this.initialTransform = graphicsContext.getTransform();
    }

    /**
     * Prepares the context for rendering into bounds. The base settings' transform (scale,
     * rotation and flip for the render size) is appended to the context's transform and recorded
     * as both current and default transform. Clip, anti-aliasing hints and the optional background
     * fill follow, so their bounds are in the transformed space.
     */
    protected void init(Rectangle2D bounds) {
      this.renderSize = bounds.getBounds().getSize();

      BaseRenderSettings baseSettings = getControls().getBaseRenderSettings();

      // Scale, Rotate and Flip the GC
      getGraphicsContext().transform(baseSettings.getAffineTransform(renderSize));

      transform(getGraphicsContext().getTransform());
      defaultTransform(getGraphicsContext().getTransform());

      // With no existing clip, the bounds become the clip. With one, the existing clip and then
      // the bounds are both registered through clip(...), unless base clipping is NONE; in that
      // case the context's clip stays as given and nothing is registered.
      if(null == getGraphicsContext().getClip()) {
        // If none is defined. Set the clip to bounds.
        getGraphicsContext().setClip(bounds);

        java.awt.Shape clip = getGraphicsContext().getClip();

        clip(new AWTShape(clip), false);
      }
      else {
        if(baseSettings.getClipping() != BaseRenderSettings.Clipping.NONE) {
          final java.awt.Shape clip = getGraphicsContext().getClip();
          clip(new AWTShape(clip), false);

          clip(new AWTShape(bounds), false);
        }
      }

      // General and text anti-aliasing both follow the text setting: any mode other than NONE
      // turns both on.
      TextRenderSettings.AntiAliasingMode antiAliasingMode = getControls().getTextRenderSettings().getAntiAliasingMode();
      getGraphicsContext().setRenderingHint(RenderingHints.KEY_ANTIALIASING, antiAliasingMode == TextRenderSettings.AntiAliasingMode.NONE ?
                                                                             RenderingHints.VALUE_ANTIALIAS_OFF :
                                                                             RenderingHints.VALUE_ANTIALIAS_ON);
      getGraphicsContext().setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antiAliasingMode == TextRenderSettings.AntiAliasingMode.NONE ?
                                                                                  RenderingHints.VALUE_TEXT_ANTIALIAS_OFF :
                                                                                  RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

      // The background tone is the gradation curve's value at input 0, inverted: a value of 30
      // fills with RGB (225, 225, 225), and 0 fills with white.
      if(GraphicsContextRenderer.this.clearPageBackground) {
        int curveValue =
            this.getControls().getSettings(ImageRenderSettings.class).getGradationCurve()
                .getValueAt(0);

        if(curveValue != 0) {
          getGraphicsContext().setColor(Color.create_sRGBA(255 - curveValue, 255 - curveValue, 255 - curveValue, 255));
        }
        else {
          getGraphicsContext().setColor(Color.WHITE);
        }

        getGraphicsContext().fill(bounds);
      }
    }

    /**
     * Keeps the superclass bookkeeping, then sets the clip on whichever context is current, which
     * is the group context inside a transparency group.
     */
    @Override
    protected void applyClipPath(java.awt.Shape clipPath) {
      super.applyClipPath(clipPath);

      GraphicsContext gc = getGraphicsContext();
      gc.setClip(clipPath);

      debugClipPath(gc, clipPath);
    }

    /**
     * Copies each transform change onto the current graphics context after the superclass has
     * recorded it.
     */
    @Override
    protected void applyTransform(AffineTransform transform) {
      super.applyTransform(transform);
      getGraphicsContext().setTransform(transform);
    }

    /**
     * Turns a blend mode into separate stroking and non-stroking composites on the current
     * context. PdfBlendMode composites are bound to the innermost group's compositing state, which
     * is null outside any group. Any other mode type raises IllegalArgumentException, and with
     * DEBUG_COMPOSITE_IGNORE set the call changes nothing.
     */
    @Override
    protected void applyBlendMode(BlendMode mode) {
      if(!DebugOptions.DEBUG_COMPOSITE_IGNORE) {

        if(mode instanceof PdfBlendMode) {
          PdfBlendMode pdfBlendMode = (PdfBlendMode) mode;
          GraphicsContext gc = getGraphicsContext();
          gc.setStrokingComposite(PdfBlendModeComposite.getInstance(pdfBlendMode, getCurrentGroupCompositingState(), true));
          gc.setNonStrokingComposite(PdfBlendModeComposite.getInstance(pdfBlendMode, getCurrentGroupCompositingState(), false));
        }
        else if((Object) mode instanceof SimpleBlendMode) {
          SimpleBlendMode simpleBlendMode = (SimpleBlendMode) (Object) mode;
          // SrcOver and XOR map to the shared AlphaComposite constants; every other simple mode
          // supplies its own composite.
          switch (simpleBlendMode) {
            case SrcOver: {
              getGraphicsContext().setStrokingComposite(AlphaComposite.SrcOver);
              getGraphicsContext().setNonStrokingComposite(AlphaComposite.SrcOver);
              break;
            }

            case XOR: {
              getGraphicsContext().setStrokingComposite(AlphaComposite.Xor);
              getGraphicsContext().setNonStrokingComposite(AlphaComposite.Xor);
              break;
            }

            default: {
              getGraphicsContext().setStrokingComposite(simpleBlendMode.getComposite());
              getGraphicsContext().setNonStrokingComposite(simpleBlendMode.getComposite());
            }
          }
        }
        else {
          throw new IllegalArgumentException("Unable to deal with the following Blend Mode: " + mode);
        }
      }
    }

    /**
     * Moves constant alpha between the compositing state and the colours when the mode changes.
     * From OPACITY or SHAPE to ALPHA, the state's constant alphas are folded into Color paints and
     * reset to 1. From ALPHA to OPACITY or SHAPE, the current fill and stroke alphas move into the
     * state and the colours' alpha returns to 255. A change within OPACITY and SHAPE, or from
     * ALPHA to ALPHA, only records the mode.
     */
    @Override
    protected void applyTransparencyMode(TransparencyMode mode) {
      // The old mode is captured before the compositing state is updated. Without a group
      // compositing state, the change is logged as a warning and dropped.
      TransparencyMode oldTransparencyMode = getTransparencyMode();
      TransparencyGroupCompositingState cs = getCurrentGroupCompositingState();
      if(cs == null) {
        log.warn(RenderLogMessages.TRANSPARENCY_MISSING_GROUP_COMPOSITING_STATE);
        return;
      }
      cs.setTransparencyMode(mode);
      switch (oldTransparencyMode) {
        case OPACITY:
        case SHAPE:
          switch (mode) {
            case OPACITY:
            case SHAPE:
              // no change
              break;

            case ALPHA:
              // If the alpha used for (non-)stroking operations is not 1, then we must propagate it to all
              // (non-)stroking operations.
              // Since more than just the (non-)stroking alphas could have been set, use the current value in the
              // CompositeState instead of just using a new Color with alpha 1.

              if(getNonStrokingPaint() instanceof Color) {
                setNonStrokingPaint(((Color) getNonStrokingPaint()).alpha(cs.getConstantNonStrokingAlpha()));
              }
              if(getStrokingPaint() instanceof Color) {
                setStrokingPaint(((Color) getStrokingPaint()).alpha(cs.getConstantStrokingAlpha()));
              }

              cs.setConstantNonStrokingAlpha(new Float(1.0));
              cs.setConstantStrokingAlpha(new Float(1.0));

              // Sets the current blend mode again after the state's constant alphas have been
              // changed.
              setBlendMode(getBlendMode());

              break;

            default:
              throw new IllegalArgumentException("attempt to set unknown transparency mode: " + mode);
          }
          break;

        case ALPHA:
          switch (mode) {
            case ALPHA:
              // no change
              break;

            case OPACITY:
            case SHAPE:
              cs.setConstantNonStrokingAlpha(getFillAlpha());
              cs.setConstantStrokingAlpha(getStrokeAlpha());

              // The blend mode is set again once the state holds the moved alphas, and only then
              // are the colours' own alphas cleared.
              setBlendMode(getBlendMode());

              // Reset (non-)stroking alpha to 1.
              if(getNonStrokingPaint() instanceof Color) {
                setNonStrokingPaint(((Color) getNonStrokingPaint()).alpha(255));
              }
              if(getStrokingPaint() instanceof Color) {
                setStrokingPaint(((Color) getStrokingPaint()).alpha(255));
              }
              break;

            default:
              throw new IllegalArgumentException("attempt to set unknown transparency mode: " + mode);
          }
          break;

        default:
          throw new IllegalArgumentException("found unknown old transparency mode: " + oldTransparencyMode);
      }
    }

    /**
     * In OPACITY or SHAPE mode the fill alpha becomes the group state's constant non-stroking
     * alpha. Otherwise it is applied to the non-stroking paint, and only when that paint is a
     * Color; a Pattern paint is left unchanged.
     */
    @Override
    protected void applyFillAlpha(float alpha) {
      switch (getTransparencyMode()) {
        case OPACITY:
        case SHAPE:
          // We are in OPACITY or SHAPE mode. We must put the alpha on the corresponding CompositionState.
          // Use nonstroking and don't use blend mode.

          TransparencyGroupCompositingState cs = getCurrentGroupCompositingState();
          if(cs == null) {
            log.warn(RenderLogMessages.TRANSPARENCY_MISSING_GROUP_COMPOSITING_STATE);
            break;
          }
          cs.setConstantNonStrokingAlpha(alpha);

          break;

        default:
          if(getNonStrokingPaint() instanceof Color) {
            setNonStrokingPaint(((Color) getNonStrokingPaint()).alpha(alpha));
          }
      }
    }

    /**
     * Stroke counterpart of applyFillAlpha: it writes the state's constant stroking alpha, or the
     * alpha of the stroking Color.
     */
    @Override
    protected void applyStrokeAlpha(float alpha) {
      switch (getTransparencyMode()) {
        case OPACITY:
        case SHAPE:
          // We are in OPACITY or SHAPE mode. We must put the alpha on the corresponding CompositionState.
          // Use stroking and don't use blend mode.

          TransparencyGroupCompositingState cs = getCurrentGroupCompositingState();
          if(cs == null) {
            log.warn(RenderLogMessages.TRANSPARENCY_MISSING_GROUP_COMPOSITING_STATE);
            break;
          }
          cs.setConstantStrokingAlpha(alpha);

          break;

        default:
          if(getStrokingPaint() instanceof Color) {
            setStrokingPaint(((Color) getStrokingPaint()).alpha(alpha));
          }
      }
    }

    /**
     * Returns the rendering controls of this processing. Although this context can not influence the processing, it can
     * be used to retrieve further settings from the {@link RenderControls#getSettings() controls}.
     */
    @Override
    public RenderControls getControls() {
      return super.getControls();
    }

    /**
     * Returns the group context while a transparency group is open, otherwise the caller's
     * context. The value changes on each push and pop, so handlers fetch it per call.
     */
    public GraphicsContext getGraphicsContext() {
      return currentGraphicsContext;
    }

    protected RenderStrategy getRenderStrategy() {
      return renderStrategy;
    }

    /**
     * With DEBUG_CLIPPING set, draws each new clip outline and a numbered label in device space,
     * red when the new clip fits inside the previous one and blue otherwise, and prints the same
     * information to standard output. The context's transform and clip are put back afterwards.
     */
    private final void debugClipPath(GraphicsContext g, java.awt.Shape clip) {
      if(DebugOptions.DEBUG_CLIPPING) {
        final boolean constricting = previousClip == null || previousClip.getBounds2D().contains(clip.getBounds2D());

        java.awt.Shape gcClip = g.getClip();
        AffineTransform tx = g.getTransform();

        g.setTransform(new AffineTransform());
        g.setClip(null);

        g.setColor(constricting ? Color.RED : Color.BLUE);
        g.setStroke(new BasicStroke(1.0f));

        java.awt.Shape deviceClip = AffineTransforms.createTransformedShape(tx, clip);

        System.out.println(clipID + (constricting ? " Constrict" : " Relax    ") + ": to " + deviceClip.getBounds2D()
            + ", baseClip=" + getGraphicsState().getBaseClip().getBounds());

        Rectangle2D bbox2D = deviceClip.getBounds2D();

        Font font = new Font("Courier", Font.PLAIN, 10);
        GlyphVector gv = font.createGlyphVector(new FontRenderContext(new AffineTransform(), true, true), " "
            + (clipID++) + " Bounds: x=" + bbox2D.getX() + " y=" + bbox2D.getY() + " w=" + bbox2D.getWidth() + " h="
            + bbox2D.getHeight());
        g.draw(deviceClip);
        g.drawGlyphVector(gv, (float) bbox2D.getX(), (float) bbox2D.getY());

        g.setTransform(tx);
        g.setClip(gcClip);

        previousClip = clip;
      }
    }

    /**
     * Builds the current transform with the y axis flipped on first use; e.g. under the identity,
     * (10, 20) maps to (10, -20). The result stays cached until the next container is entered.
     */
    protected AffineTransform getCartesianTextTransform() {
      if(null == this.cachedCartesianTextTransform) {
        this.cachedCartesianTextTransform = new AffineTransform(getTransform());
        this.cachedCartesianTextTransform.scale(1.0, -1.0);
      }
      return this.cachedCartesianTextTransform;
    }

    protected AffineTransform getInitialTransform() {
      return this.initialTransform;
    }

    /**
     * Opens a transparency group. A non-isolated group takes its backdrop from an enclosing group
     * with an image and gets an IllegalStateException without one. The parent's image is stored
     * with the group for use in leave, and the group context becomes current.
     */
    void pushRenderableTransparencyGroup(TransparencyGroupCompositingState gcs, Point parentToChildTranslation,
        BufferedImage groupBI, GraphicsContext groupGC) {
      BufferedImage parentGroupBI = null;
      if(!gcs.isIsolated()) {
        RenderableTransparencyGroup parentGroup = this.tgStack.peek();
        if(parentGroup == null) {
          throw new IllegalStateException(
              "Attempt to render non-isolated group without supplying an enclosing group. By definition, the outermost transparency group must always be an isolated group!");
        }
        parentGroupBI = parentGroup.getGroupBI();
        if(parentGroupBI == null) {
          throw new IllegalStateException(
              "Attempt to render non-isolated group without supplying a BufferedImage holding the parent group's contents. By definition, the outermost transparency group must always be an isolated group!");
        }
      }
      this.tgStack.push(new RenderableTransparencyGroup(gcs, groupBI, groupGC, parentToChildTranslation, parentGroupBI));
      this.currentGraphicsContext = groupGC;
    }

    /**
     * Closes the innermost group and makes the enclosing group's context current again, or the
     * caller's context at the outermost level. ArrayDeque.pop throws NoSuchElementException when
     * no group is open.
     */
    RenderableTransparencyGroup popRenderableTransparencyGroup() {
      RenderableTransparencyGroup retval = this.tgStack.pop();
      if(!this.tgStack.isEmpty()) {
        this.currentGraphicsContext = this.tgStack.peek().getGroupGC();
      }
      else {
        this.currentGraphicsContext = this.initialGraphicsContext;
      }
      return retval;
    }

    /**
     * Image of the innermost open group; throws IllegalStateException when no group is open.
     */
    BufferedImage getCurrentGroupBI() {
      RenderableTransparencyGroup rtg = this.tgStack.peek();
      if(rtg == null) {
        throw new IllegalStateException("Unable to get current group BufferedImage. No group exists.");
      }
      return rtg.getGroupBI();
    }

    /**
     * Null when no group is open; applyTransparencyMode and the alpha setters then log a warning
     * instead of changing state.
     */
    TransparencyGroupCompositingState getCurrentGroupCompositingState() {
      RenderableTransparencyGroup rtg = this.tgStack.peek();
      return rtg == null ? null : rtg.getGroupCompositingState();
    }
  }

  /**
   * Handlers keyed by element class. RenderProcessor.process adds entries for subclasses it
   * resolved through a superclass, so the map grows as new element classes are seen.
   */
  protected final Map<Class<? extends ModelElement>, RenderHandler<?>> renderHandlers =
      new HashMap<Class<? extends ModelElement>, RenderHandler<?>>(20, 0.5F);

  /**
   * Shared debugger that collects intermediate group images and rasters while
   * DEBUG_TRANSPARENCY_GROUPS_PARTIAL_RESULTS is set.
   */
  private PartialResultsDebugger getTranspGroupDebugger() {
    return PartialResultsDebugger.getInstance();
  }

  /**
   * Read by RenderProcessingContext.init. The page render switches it off temporarily for the
   * watermark pass.
   */
  private boolean clearPageBackground = true;

  protected final RenderStrategy renderStrategy;

  /**
   * The traversal order comes from the strategy. The same strategy is later given to each new
   * context and used to decorate each processor.
   */
  public GraphicsContextRenderer(RenderStrategy renderStrategy) {
    this.renderStrategy = renderStrategy;

    setTraversal(renderStrategy.getTraversal());
  }

  public boolean isClearPageBackground() {
    return clearPageBackground;
  }

  /**
   * Controls whether the background is painted prior to rendering. If set to <code>true</code> (the default), the
   * renderer ensures that no previous content is displayed on the rendered page.
   * 
   * @param clearPageBackground
   *          tells, whether to clear the background.
   */
  public void setClearPageBackground(final boolean clearPageBackground) {
    this.clearPageBackground = clearPageBackground;
  }

  /**
   * Decorates a document-tree processor: it renders model elements through the handler map and
   * turns transparency group containers into offscreen images. As an EmbeddedRenderer it also lets
   * handlers push nested content back through the renderer's traversal.
   */
  protected class RenderProcessor extends DocTreeProcessorDecorator<DocTreeProcessor> implements EmbeddedRenderer {

    private final RenderProcessingContext processingContext;

    public RenderProcessor(DocTreeProcessor processor, RenderProcessingContext processingContext) {
      super(processor);
      this.processingContext = processingContext;
    }

    /**
     * Invisible glyph vectors are dropped first. The handler is looked up by exact class, then by
     * walking up superclasses that are still ModelElements; a match found this way is stored under
     * the concrete class so the next lookup is direct. Elements with no handler are skipped
     * without notice.
     */
    @Override
    public void process(ModelElement modelElement) throws JadiceException {
      if(modelElement instanceof AbstractGlyphVector) {
        AbstractGlyphVector asGV = (AbstractGlyphVector) modelElement;

        // skip invisible glyph vectors.
        if(asGV.getRenderingMode() == AbstractGlyphVector.RenderingMode.INVISIBLE) {
          return;
        }
      }

      Class<? extends ModelElement> clazz = modelElement.getClass();
      RenderHandler<ModelElement> handler = (RenderHandler<ModelElement>) renderHandlers.get(clazz);

      Class<?> tclazz = clazz;
      while (null == handler && ModelElement.class.isAssignableFrom(tclazz.getSuperclass())) {
        tclazz = tclazz.getSuperclass();
        handler = (RenderHandler<ModelElement>) renderHandlers.get(tclazz);
        if(null != handler) {
          renderHandlers.put(clazz, handler);
        }
      }

      if(null != handler) {
        handler.handle(modelElement, processingContext, this);
      }

      // else not renderable by Graphics2D.
    }

    @Override
    public boolean enter(Container container) throws JadiceException {
      // Entering a container may change the transform, so the cached y-flipped text transform is
      // discarded first.
      processingContext.cachedCartesianTextTransform = null;

      return super.enter(container);
    }

    @Override
    public void render(ModelElement element) throws JadiceException {
      // Nested content runs through the renderer's traversal with this processor, so it gets the
      // same handlers and group handling as top-level content.
      GraphicsContextRenderer.this.getTraversal().traverse(element, this);
    }

    /**
     * A significant group gets its own ARGB image covering its visible area in device pixels: the
     * group's bounding box, cut by its clip path's box and by the context's clip bounds, then
     * transformed and rounded outward. A non-isolated group starts from the parent's colours with
     * alpha cleared and records the parent's alpha as backdrop; an isolated one starts fully
     * transparent. Drawing is then redirected to the group context, translated by the group's
     * top-left corner.
     */
    @Override
    public boolean enter(TransparencyGroupContainer c) throws JadiceException {

      // A group that is not significant behaves like a plain container and never touches the group
      // stack; leave checks the same flag.
      if(!c.isSignificant()) {
        return enter((Container) c);
      }

      Rectangle2D renderUnion = c.getBoundingBox();

      // For example, a bounding box (0,0,100,100) and a clip box (50,50,100,100) give
      // (50,50,50,50). Disjoint boxes give a negative width, which ends in the bad-size return
      // below.
      Rectangle2D tempUnion =
          intersectRectangles(renderUnion, c.getClipPath() != null ? c.getClipPath().getBoundingBox() : null, null);

      // General contract: Never render content outside of the current clip bounds.
      Rectangle2D gcBounds = null;

      if(processingContext.getGraphicsContext().getClipBounds() != null) {
        gcBounds = processingContext.getGraphicsContext().getClipBounds().getBounds2D();

        // Writes the intersection into tempUnion itself, which is a new rectangle from the first
        // call, so the group's own bounding box is not changed.
        tempUnion = intersectRectangles(gcBounds, tempUnion, tempUnion);
      }

      if(log.isDebugEnabled())
        log.debug("Entering Transparency Group." + NEWLINE + //
            "    Bounds:  " + renderUnion + NEWLINE + //
            "    Clip:    " + c.getClipPath() + NEWLINE + //
            "    gcBounds " + gcBounds + NEWLINE + //
            "    Result:  " + tempUnion);

      Rectangle2D transformedUnion =
          AffineTransforms.createTransformedBounds2D(processingContext.getTransform(), tempUnion);

      // Rounded outward so that partly covered pixels are included: minX 10.3 and maxX 50.2 give
      // 10 and 51, a width of 41, or 42 when the OpenJDK extra pixel applies.
      Point upperLeft = new Point((int) Math.floor(transformedUnion.getMinX()), (int) Math.floor(transformedUnion
          .getMinY()));
      Point lowerRight = new Point((int) Math.ceil(transformedUnion.getMaxX()), (int) Math.ceil(transformedUnion
          .getMaxY()));

      if(!c.isIsolated()) {

        // If this is not an isolated group, then the extended upperLeft might be below (0,0) and the
        // extended lowerRight might be above (width, height). For isolated groups, this doesn't matter,
        // since the BufferedImage will simply be made large enough and any part of the image lying outside
        // of the area determined by (0, 0, width, height) will be transparent black. For non-isolated,
        // we must avoid trying to access the parent group's raster outside of its bounds.

        BufferedImage pgbi = null;
        try {
          // A non-isolated group without an enclosing group image is logged and skipped by
          // returning false.
          pgbi = processingContext.getCurrentGroupBI();
        }
        catch (Exception e) {
          log.error(RenderLogMessages.MALFORMED_TRANSPARENCY_GROUP_HIERARCHY, e);
          // silently ignore describing group:
          return false;
        }

        if(upperLeft.x < 0) {
          log.debug("Negative upper Left! upperLeft.x= " + upperLeft.x);
          upperLeft.x = 0;
        }
        if(upperLeft.y < 0) {
          log.debug("Negative upper Left! upperLeft.y= " + upperLeft.y);
          upperLeft.y = 0;
        }
        // Under OpenJDK, capping lowerRight one pixel short keeps the size, which adds that pixel
        // back, inside the parent image. With a parent width of 300, lowerRight.x becomes 299 and
        // the width 299 - upperLeft.x + 1 ends exactly at the edge.
        final int openJdkExtra = WORKAROUND_OPENJDK ? 1 : 0;
        if(lowerRight.x + openJdkExtra > pgbi.getWidth()) {
          log.debug("Requested group image is wider than group backdrop. Requested image width: " + lowerRight.x
              + "; group backdrop width: " + pgbi.getWidth());
          lowerRight.x = pgbi.getWidth() - openJdkExtra;
        }
        if(lowerRight.y + openJdkExtra > pgbi.getHeight()) {
          log.debug("Requested group image is higher than group backdrop. Requested image height: " + lowerRight.y
              + "; group backdrop height: " + pgbi.getHeight());
          lowerRight.y = pgbi.getHeight() - openJdkExtra;
        }
      }

      // Under OpenJDK the group image is one pixel wider and taller than the rounded area.
      Dimension groupImageSize = WORKAROUND_OPENJDK ?
        new Dimension(lowerRight.x - upperLeft.x + 1, lowerRight.y - upperLeft.y + 1) :
        new Dimension(lowerRight.x - upperLeft.x, lowerRight.y - upperLeft.y);
      // An empty or inverted area, such as a disjoint intersection or clamps that crossed, creates
      // no group and returns false.
      if(groupImageSize.width < 1 || groupImageSize.height < 1) {
        // no drawing
        if(log.isDebugEnabled()) {
          log.debug("attempt to create image for transparency group with bad size: width=" + groupImageSize.width
              + ", height=" + groupImageSize.height);
        }

        return false;
      }

      final TransparencyGroupCompositingState gcs = new TransparencyGroupCompositingState();

      BufferedImage groupBI;

      GraphicsContext groupGC;
      WritableRaster bufArray_shape;

      if(c.isIsolated()) {
        // A new TYPE_INT_ARGB image is all zeros, so the isolated group starts fully transparent.
        groupBI = new BufferedImage(groupImageSize.width, groupImageSize.height, BufferedImage.TYPE_INT_ARGB);

        if(c.isKnockout()) {
          gcs.setIsolatedKnockout();
        }
        else {
          gcs.setIsolatedNonKnockout();
        }

        if(DebugOptions.DEBUG_TRANSPARENCY_GROUPS_PARTIAL_RESULTS) {
          getTranspGroupDebugger().addDebugResult(groupBI, "newly created isolated group: initial group BufferedImage");
        }
      }
      else {
        // The backdrop is the matching region of the parent image; getSubimage shares the parent's
        // pixels, and the clamps above keep the region inside it.
        BufferedImage parentGBI =
            processingContext.getCurrentGroupBI().getSubimage(upperLeft.x, upperLeft.y, groupImageSize.width,
                groupImageSize.height);

        Raster Alpha_B;
        // The backdrop alpha is the parent image's own alpha for an isolated parent, or the
        // matching part of the parent's accumulated alpha raster for a non-isolated one.
        if(processingContext.getCurrentGroupCompositingState().isIsolated()) {
          Raster parentAlphaRaster = parentGBI.getAlphaRaster();
          Alpha_B = parentAlphaRaster;
        }
        else {
          Raster parentAcc_Alpha = processingContext.getCurrentGroupCompositingState().getAccumulatedAlphaRaster();
          Alpha_B = parentAcc_Alpha.createChild(upperLeft.x, upperLeft.y, groupImageSize.width,
              groupImageSize.height, 0, 0, null);
        }
        if(DebugOptions.DEBUG_TRANSPARENCY_GROUPS_PARTIAL_RESULTS) {
          getTranspGroupDebugger().addDebugResult(parentGBI, "beginning of non-isol transp group: group backdrop");
          getTranspGroupDebugger().addDebugResult(Alpha_B, 10, "beginning of non-isol transp group: Alpha_0 Raster");
        }

        // Alpha_0 copies the backdrop alpha into a new raster at origin (0,0), so accumulation
        // inside the group does not write into the parent's alpha.
        WritableRaster Alpha_0 =
            Raster.createWritableRaster(Alpha_B.getSampleModel(), new Point());
        Alpha_0.setRect(Alpha_B);

        if(DebugOptions.DEBUG_TRANSPARENCY_GROUPS_PARTIAL_RESULTS) {
          getTranspGroupDebugger().addDebugResult(Alpha_0, 10, "non-isol transp group. initial accumulated alpha raster");
        }

        // A knockout group also keeps the backdrop image; a non-knockout group needs only the two
        // alpha rasters.
        if(c.isKnockout()) {
          gcs.setNonIsolatedKnockout(Alpha_B, parentGBI, Alpha_0);
        }
        else {
          gcs.setNonIsolatedNonKnockout(Alpha_B, Alpha_0);
        }

        groupBI = new BufferedImage(groupImageSize.width, groupImageSize.height, BufferedImage.TYPE_INT_ARGB);

        // Create the initial group image from the current value of parentGBI by zeroing out the group's alpha.
        for (int i = 0; i < groupBI.getHeight(); i++) {
          for (int j = 0; j < groupBI.getWidth(); j++) {
            // Keeps each backdrop colour but zeroes its alpha, e.g. 0xFF336699 becomes 0x00336699.
            groupBI.setRGB(j, i, parentGBI.getRGB(j, i) & 0x00FFFFFF);
          }
        }
      }
      // A knockout group, or a group inside a parent that computes shape values, gets a grey
      // raster of the group size for per-pixel shape values.
      if(needsShapeValues(c, processingContext.getCurrentGroupCompositingState())) {
        bufArray_shape =
            new BufferedImage(groupImageSize.width, groupImageSize.height, BufferedImage.TYPE_BYTE_GRAY).getRaster();
        gcs.setDoComputeShapeValues(bufArray_shape);
      }

      // The group context copies the current context's rendering hints so that the group is drawn
      // with the same quality settings.
      groupGC = new Graphics2DBridge(groupBI.createGraphics());
      groupGC.setRenderingHints(processingContext.getGraphicsContext().getRenderingHints());

      // The clip is given in group-image pixels, shifted by the group's top-left corner.
      groupGC.setClip(new Rectangle2D.Double(transformedUnion.getMinX() - upperLeft.x, transformedUnion.getMinY()
          - upperLeft.y, transformedUnion.getMaxX() - upperLeft.x, transformedUnion.getMaxY() - upperLeft.y));

      // The order matters. The group is pushed first so the current graphics context switches,
      // then the graphics state is saved, then a translation by the negated corner is applied with
      // preTransform so drawing lands in the group image. leave undoes these steps in reverse.
      processingContext.pushRenderableTransparencyGroup(gcs, upperLeft, groupBI, groupGC);
      processingContext.pushGraphicsState();
      processingContext.preTransform(AffineTransform.getTranslateInstance(-upperLeft.x, -upperLeft.y));

      return enter((Container) c);
    }

    /**
     * Finishes the container first. For a significant group it then pops the group and restores
     * the graphics state. For a non-isolated group it processes the backdrop, and finally it
     * composites the group image onto the now-current parent context at its corner with an
     * identity transform. The parent's transform is restored in finally.
     */
    @Override
    public void leave(TransparencyGroupContainer container) throws JadiceException {
      leave((Container) container);

      if(!container.isSignificant()) {
        return;
      }

      RenderableTransparencyGroup rtg = processingContext.popRenderableTransparencyGroup();

      GraphicsContext groupGC = rtg.getGroupGC();
      BufferedImage groupBI = rtg.getGroupBI();
      Point p = rtg.getParentToChildTranslation();
      TransparencyGroupCompositingState gcs = rtg.getGroupCompositingState();

      processingContext.popGraphicsState();

      if(DebugOptions.DEBUG_TRANSPARENCY_GROUPS_PARTIAL_RESULTS) {
        getTranspGroupDebugger().addDebugResult(groupBI, "Group Result Image");
      }

      GraphicsContext gc = processingContext.getGraphicsContext();

      try {

        gc.setTransform(new AffineTransform());

        TransparencyGroupCompositingState oldGCS = processingContext.getCurrentGroupCompositingState();
        WritableRaster maskRaster = null;
        // For a non-isolated group, draws the parent backdrop onto the group image through a
        // BackdropRemovalComposite. The composite is built from the parent's image alpha if the
        // parent is isolated, else from the parent's accumulated alpha raster.
        if(!rtg.isIsolated()) {
          BufferedImage parentGroupBI;
          parentGroupBI =
              rtg.getParentBI().getSubimage(p.x, p.y, groupBI.getWidth(), groupBI.getHeight());

          if(oldGCS.isIsolated()) {
            maskRaster = parentGroupBI.getAlphaRaster();
          }
          else {
            maskRaster = oldGCS.getAccumulatedAlphaRaster();
          }
          groupGC.setNonStrokingComposite(new BackdropRemovalComposite(maskRaster));
          groupGC.setTransform(new AffineTransform());
          groupGC.drawImage(parentGroupBI, null, 0, 0);
          if(DebugOptions.DEBUG_TRANSPARENCY_GROUPS_PARTIAL_RESULTS) {
            getTranspGroupDebugger().addDebugResult(groupBI, "Group Result Image (Backdrop Removed)");
          }
        }

        // The group context is disposed before its image is composited; the BufferedImage itself
        // stays usable.
        groupGC.dispose();

        if(DebugOptions.DEBUG_TRANSPARENCY_GROUPS_PARTIAL_RESULTS) {
          getTranspGroupDebugger().addDebugResult(groupBI.getAlphaRaster(), 10, "Group Result: Group Alpha");
          if(gcs.getAccumulatedAlphaRaster() != null) {
            getTranspGroupDebugger().addDebugResult(gcs.getAccumulatedAlphaRaster(), 10, "Group Result: Acc Alpha");
          }
        }

        // When the enclosing group computes shape values or is a knockout group, its state reads
        // this group's shape raster only for the following drawImage and is switched back right
        // after it.
        if(oldGCS != null) {
          if(oldGCS.isComputeGroupShapeValues() || oldGCS.isKnockout()) {
            oldGCS.setDoUseSourceShapeValuesRaster(gcs.getGroupShapeValuesRaster());
            if(DebugOptions.DEBUG_TRANSPARENCY_GROUPS_PARTIAL_RESULTS) {
              getTranspGroupDebugger().addDebugResult(gcs.getGroupShapeValuesRaster(), 10, "Group Result: Group Shape");
            }
          }
        }

        // Draws at the corner recorded on entry; with the identity transform set above, the group
        // lands on the device pixels it covered.
        gc.drawImage(groupBI, null, p.x, p.y);

        if(oldGCS != null) {
          if(oldGCS.isComputeGroupShapeValues() || oldGCS.isKnockout()) {
            oldGCS.setDoNotUseSourceShapeValuesRaster();
          }
        }

      }
      finally {
        gc.setTransform(processingContext.getTransform());
      }
    }

    /**
     * Shape values are needed for knockout groups and whenever the enclosing state already
     * computes them; a null state counts as not computing.
     */
    @Refer(to = Spec.PDF32000_1, page = 338, section = "11.4.6", called = "Knockout Groups")
    private boolean needsShapeValues(TransparencyGroupContainer c, TransparencyGroupCompositingState gcs) {
      return c.isKnockout() || gcs != null && gcs.isComputeGroupShapeValues();
    }

    /**
     * Intersects into dest, allocating it when dest is null. When one input is null the other is
     * copied; when both are null, dest is returned unchanged, which for a newly allocated
     * rectangle is empty.
     */
    private Rectangle2D intersectRectangles(Rectangle2D rec1, Rectangle2D rec2, Rectangle2D dest) {
      if(dest == null) {
        dest = new Rectangle2D.Double();
      }
      if(rec1 != null && rec2 != null) {
        // here's the main case. Intersect both rectangles and place this
        // intersection into the destination Rect.
        Rectangle2D.intersect(rec1, rec2, dest);
      }
      else if(rec1 == null) {
        // Received rec1 is null. Return a copy of rec2.
        if(rec2 != dest) {
          dest.setRect(rec2);
        }
      }
      else if(rec2 == null) {
        // Received rec2 is null. Return a copy of rec1.
        if(rec1 != dest) {
          dest.setRect(rec1);
        }
      }
      return dest;
    }
  }

  /**
   * Builds the processor for one render call. Handlers are registered, and a new context is
   * created and initialized, which may already paint the background. The base processor is wrapped
   * by two RenderProcessors sharing that context, then by each setting that is a
   * DocTreeFilterFactory in the order the controls list them, and last by the strategy.
   */
  protected DocTreeProcessor createProcessor(GraphicsContext graphicsContext, RenderControls controls,
      Rectangle2D bounds) {
    // Handlers are registered again on every call; entries already cached for subclasses stay in
    // the map.
    initRenderHandlers();

    final RenderProcessingContext processingContext = createContext(graphicsContext, controls);

    processingContext.init(bounds);

    DocTreeProcessor processor =
        new RenderProcessor(new RenderProcessor(super.createProcessor(processingContext), processingContext),
            processingContext);

    for (RenderSettings setting : controls.getSettings()) {
      if(setting instanceof DocTreeFilterFactory) {
        processor = ((DocTreeFilterFactory) setting).filter(processor, controls);
      }
    }

    return renderStrategy.decorateProcessor(processor, processingContext);
  }

  /**
   * Hook for subclasses that need a different context type; the context always receives the
   * renderer's own strategy.
   */
  protected RenderProcessingContext createContext(final GraphicsContext graphicsContext, RenderControls controls) {
    return new RenderProcessingContext(graphicsContext, renderStrategy, controls);
  }

  /**
   * Seven handlers, one per directly supported element class; subclasses of these classes reach
   * them through the lookup in RenderProcessor.process.
   */
  protected void initRenderHandlers() {
    renderHandlers.put(RenderElementGlyphVector.class, new RenderElementGlyphVectorHandler());
    renderHandlers.put(JadiceGlyphVector.class, new JadiceGlyphVectorHandler());
    renderHandlers.put(JadiceGlyphVector2.class, new JadiceGlyphVector2Handler());
    renderHandlers.put(OutlineGlyphVector.class, new OutlineGlyphVectorHandler());
    renderHandlers.put(AWTGlyphVector.class, new AWTGlyphVectorHandler());
    renderHandlers.put(Shape.class, new ShapeHandler());
    renderHandlers.put(com.belsatro.jadice.document.internal.model.Image.class, new ImageHandler());
  }

  /**
   * Renders the whole page area, from (0,0) to the page size.
   */
  public void render(Page page, GraphicsContext graphicsContext, RenderControls controls) throws JadiceException {
    Dimension2D size = page.getSize();

    render(page, graphicsContext, controls, new Rectangle2D.Double(0, 0, size.getWidth(), size.getHeight()));
  }

  /**
   * Renders the page, then its watermark on top with the same controls and bounds. The context
   * state is saved once and restored after each pass, so the watermark starts from the caller's
   * state. Background clearing is off for the watermark pass only, so it does not paint over the
   * page.
   */
  public void render(Page p, GraphicsContext graphicsContext, RenderControls controls, Rectangle2D bounds)
      throws JadiceException {
    GCMemento memento = new GCMemento(graphicsContext);

    try {
      super.process(p, createProcessor(graphicsContext, controls, bounds), controls);
    }
    finally {
      memento.restore();
    }

    try {
      // render the watermark, if any
      WatermarkRenderRoot watermark = getWatermarkRenderRoot(p);

      // prevent clearing the background by setting our flag temporarily to
      // false:
      boolean oldClear = clearPageBackground;
      setClearPageBackground(false);

      try {
        super.process(watermark, createProcessor(graphicsContext, controls, bounds));
      }
      finally {
        // restore old clearPageBackground flag.
        setClearPageBackground(oldClear);
      }
    }
    finally {
      memento.restore();
    }
  }

  /**
   * Watermark roots are cached per page and keyed by the page size, so a new size creates a new
   * root.
   */
  private WatermarkRenderRoot getWatermarkRenderRoot(Page p) {
    Dimension2D dim = p.getSize();

    WatermarkRenderRoot root = (WatermarkRenderRoot) CacheManager.get().get(p, dim);
    if(null == root) {
      if(log.isDebugEnabled()) {
        log.debug("Cache MISS for rendering of watermark for Page {0} with size key {1}", new Object[]{p, dim});
      }

      root = JadL.createWatermarkRoot(dim);

      CacheManager.get().put(p, dim, root, 1000);
    }

    return root;
  }

  /**
   * Uses the element's bounding box as the render bounds.
   */
  public void render(RenderElement element, GraphicsContext graphicsContext, RenderControls controls)
      throws JadiceException {
    render(element, graphicsContext, controls, element.getBoundingBox());
  }

  /**
   * Renders any model element within bounds and restores the caller's context state afterwards,
   * even when rendering fails.
   */
  public void render(ModelElement element, GraphicsContext graphicsContext, RenderControls controls, Rectangle2D bounds)
      throws JadiceException {
    GCMemento memento = new GCMemento(graphicsContext);

    try {
      super.process(element, createProcessor(graphicsContext, controls, bounds));
    }
    finally {
      memento.restore();
    }
  }

  public void render(RenderRoot root, GraphicsContext graphicsContext, RenderControls controls) throws JadiceException {
    render(root, graphicsContext, controls, root.getBounds());
  }

  /**
   * Each call renders a rendering newly created from the root, within the given bounds.
   */
  public void render(RenderRoot root, GraphicsContext graphicsContext, RenderControls controls, Rectangle2D bounds)
      throws JadiceException {
    GCMemento memento = new GCMemento(graphicsContext);

    try {
      super.process(root.createRendering(), createProcessor(graphicsContext, controls, bounds));
    }
    finally {
      memento.restore();
    }
  }

  /**
   * One processor serves all roots, and with it a single init with one background fill and clip
   * setup. The roots are drawn over each other in collection order.
   */
  public void render(Collection<RenderRoot> roots, GraphicsContext graphicsContext, RenderControls controls,
      Rectangle2D bounds) throws JadiceException {

    GCMemento memento = new GCMemento(graphicsContext);

    try {
      DocTreeProcessor processor = createProcessor(graphicsContext, controls, bounds);

      for (RenderRoot renderRoot : roots) {
        super.process(renderRoot.createRendering(), processor);
      }
    }
    finally {
      memento.restore();
    }
  }

  /**
   * Converts a model paint to AWT. Colours convert directly; patterns become a PatternPaint
   * anchored at the default transform rather than the current one. Other types raise
   * IllegalArgumentException, and a null paint fails on p.getClass() with a NullPointerException.
   */
  private static java.awt.Paint toAWTPaint(com.belsatro.jadice.document.internal.model.Paint p, RenderProcessingContext ctx) {
    if(p instanceof com.belsatro.jadice.document.internal.model.Color) {
      return ((com.belsatro.jadice.document.internal.model.Color) p).toAWTColor();
    }
    else if(p instanceof com.belsatro.jadice.document.internal.model.Pattern) {
      final RenderControls controls = ctx.getControls();
      final AffineTransform transform = ctx.getDefaultTransform();

      return new PatternPaint((Pattern) p, controls, transform);
    }

    throw new IllegalArgumentException("don't know how to deal with Paint instances of type " + p.getClass().getName());
  }

  /**
   * Snapshot of the context's transform, colours, stroke, both composites, clip and font, taken
   * before rendering and written back by restore. Other properties, such as paint and rendering
   * hints, are not part of the snapshot.
   */
  private static class GCMemento {
    private final AffineTransform tx;
    private final Color bg;
    private final Color color;
    private final Stroke stroke;
    private final Composite strokingComposite;
    private final Composite nonStrokingComposite;
    private final java.awt.Shape clip;
    private final Font font;
    private final GraphicsContext gc;

    public GCMemento(GraphicsContext graphicsContext) {
      this.gc = graphicsContext;

      this.tx = graphicsContext.getTransform();
      this.bg = graphicsContext.getBackground();
      this.color = graphicsContext.getColor();
      this.stroke = graphicsContext.getStroke();

      this.strokingComposite = graphicsContext.getStrokingComposite();
      this.nonStrokingComposite = graphicsContext.getNonStrokingComposite();

      this.clip = graphicsContext.getClip();
      this.font = graphicsContext.getFont();
    }

    /**
     * May run more than once, as the page render does after each pass, and writes back the same
     * snapshot each time.
     */
    public void restore() {
      gc.setStrokingComposite(strokingComposite);
      gc.setNonStrokingComposite(nonStrokingComposite);
      gc.setColor(color);
      gc.setBackground(bg);
      gc.setTransform(tx);
      gc.setStroke(stroke);
      gc.setClip(clip);
      gc.setFont(font);
    }
  }
}
