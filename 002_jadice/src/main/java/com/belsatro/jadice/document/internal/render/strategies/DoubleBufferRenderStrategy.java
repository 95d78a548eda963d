package com.belsatro.jadice.document.internal.render.strategies;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.mm.CompositeCache;
import com.belsatro.jadice.document.internal.mm.WeakCompositeKey;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.model.DocTreeProcessor;
import com.belsatro.jadice.document.internal.model.DocTreeProcessorDecorator;
import com.belsatro.jadice.document.internal.model.RenderRoot;
import com.belsatro.jadice.document.internal.render.GraphicsContext;
import com.belsatro.jadice.document.internal.render.GraphicsContextRenderer;
import com.belsatro.jadice.document.internal.render.GraphicsContextRenderer.RenderProcessingContext;
import com.belsatro.jadice.document.internal.render.RenderLogMessages;
import com.belsatro.jadice.document.internal.render.debug.DebugOptions;
import com.belsatro.jadice.document.internal.render.font.DefaultTextRenderStrategy;
import com.belsatro.jadice.document.internal.render.font.TextRenderStrategy;
import com.belsatro.jadice.document.internal.render.j2d.Graphics2DBridge;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.render.RenderResult;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.concurrent.tasks.AbstractTask;
import com.belsatro.util.concurrent.tasks.TaskExecutor;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;
import com.belsatro.util.mm.Cache;
import com.belsatro.util.mm.CacheManager;
import com.belsatro.util.mm.LRUCache;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;

/**
 * A <code>RenderStrategy</code> that uses tiling and double buffering to
 * reduce memory consumption, flickering and jerking of the user interface during
 * scrolling.
 * 
 */
public abstract class DoubleBufferRenderStrategy implements RenderStrategy {

  private static final QualifiedLogger log = LoggerFactory
      .getQualifiedLogger(DoubleBufferRenderStrategy.class);

  /**
   * This is both the starting tile size and the upper bound applied from the display modes in the
   * constructor.
   */
  private static final int DEFAULT_TILE_SIZE = 1000;

  /**
   * Returns <code>true</code> if <code>root</code> shall be rendered with
   * double buffering. Double buffering is used if the internal render strategy
   * renders efficiently using the given {@link GraphicsDevice} and we want to
   * reduce the memory needs. If it is more efficient to use pure {@link Image}
   * rendering <code>false</code> should be returned.
   * 
   * @param root the render root to be (possibly) double buffered
   * 
   * @return <code>true</code> if double buffering shall be used
   */
  abstract protected boolean shallApplyDoubleBuffering(RenderRoot root);

  private int tileSize = DEFAULT_TILE_SIZE;

  /**
   * If set to <code>true</code> one temporary {@link LRUCache} is used for
   * <b>all</b> tiles. The size of the cache is set to 10% of the maximum memory.
   * All other rendered images are removed from the cache during the double-buffer
   * rendering but are restored <b>afterwards</b>.
   * <p>
   * Warning: This might cause a {@link java.lang.OutOfMemoryError} situation.
   * <p>
   * Default is <code>false</code>.
   */
  private boolean enableSeparateTileRenderCache = false;

  /**
   * One renderer instance is shared by every DoubleBufferingTask, including tasks running
   * concurrently on the executor. It renders tile contents with its own BasicRenderStrategy.
   */
  private final GraphicsContextRenderer tileRenderer = new GraphicsContextRenderer(

  new BasicRenderStrategy());

  protected final TaskExecutor<RenderResult> taskExecutor;

  /* (non-Javadoc)
   * @see com.belsatro.jadice.document.internal.render.strategies.RenderStrategy#decorateProcessor(com.belsatro.jadice.document.internal.model.DocTreeProcessor, com.belsatro.jadice.document.internal.render.GraphicsContextRenderer.RenderProcessingContext)
   */
  @Override
  public DocTreeProcessor decorateProcessor(DocTreeProcessor processor,
      GraphicsContextRenderer.RenderProcessingContext context) {
    // A new decorator is created per call, and it intercepts enter() for each RenderRoot.
    return new DoubleBufferRenderer(processor, context);
  }

  private final TextRenderStrategy<GraphicsContext> textRenderStrategy = new DefaultTextRenderStrategy();

  /**
   * Creates a {@link DoubleBufferRenderStrategy} working with an {@link TaskExecutor}.
   * Command submission with {@link TaskExecutor#execute(com.belsatro.util.concurrent.tasks.Task)}
   * will trigger the rendering.
   * <p>
   * The tile size is computed from the screen {@link GraphicsDevice}s using {@link GraphicsDevice#getDisplayMode()}.
   * If the size is above the default tile size {@link #DEFAULT_TILE_SIZE} it will be limited. 
   * 
   * @param taskExecutor the {@link TaskExecutor} used for rendering
   * 
   */
  public DoubleBufferRenderStrategy(

  final TaskExecutor<RenderResult> taskExecutor) {
    this.taskExecutor = taskExecutor;

    // In a headless environment the tile size stays at DEFAULT_TILE_SIZE.
    setTileSize(DEFAULT_TILE_SIZE);
    
    if (!GraphicsEnvironment.isHeadless()) {
      // limit the values to DEFAULT_TILE_SIZE
      final GraphicsDevice[] screenDevices =
          GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
      // pick maximum
      for (final GraphicsDevice d : screenDevices) {
        final DisplayMode dm = d.getDisplayMode();
        // The result is capped at DEFAULT_TILE_SIZE. For example, a 1920-pixel-wide display gives
        // min(1000, 1920) = 1000. Devices without a display mode are skipped.
        if (null != dm)
          setTileSize(Math.min(DEFAULT_TILE_SIZE, Math.max(getTileSize(), Math.max(
              dm.getWidth(), dm.getWidth()))));
      }
      log.debug("Using a tile size of {0}x{0} pixels", new Object[]{getTileSize()});
    }
  }

  public void setEnableSeparateTileRenderCache(boolean enableSeparateTileRenderCache) {
    this.enableSeparateTileRenderCache = enableSeparateTileRenderCache;
  }

  public boolean isEnableSeparateTileRenderCache() {
    return enableSeparateTileRenderCache;
  }

  /**
   * Sets the size for the internal tiles. The size is also used to compute the expected
   * size of the tiles.
   * 
   * @param tileSize tile size (width / height) in pixels, must be positive non zero.
   */
  public void setTileSize(final int tileSize) {
    // No validation is done here. The value must be positive because renderUsingDoubleBuffering
    // divides page coordinates by it to compute tile indices.
    this.tileSize = tileSize;
  }

  /**
   * Returns the tile size in pixels, as the maximum of width and height of one tile.
   * 
   * @return the tileSize
   */
  public int getTileSize() {
    return tileSize;
  }

  protected void renderUsingDoubleBuffering(final RenderRoot root,
      final RenderProcessingContext ctx) {
    final RenderControls controls = ctx.getControls();
    final GraphicsContext gc = ctx.getGraphicsContext();
    final Dimension renderSize = ctx.getRenderSize();

    // The full transform is saved here and restored in the finally block, even when a tile fails.
    final AffineTransform move = gc.getTransform();
    final Rectangle2D clip = gc.getClip().getBounds2D();

    final AffineTransform currentTx = controls.getBaseRenderSettings().getAffineTransform(renderSize);

    // note: this transform MUST NOT modify the translation parts of
    // baseTx
    final AffineTransform baseTx =
        new AffineTransform(move.getScaleX(), move.getShearY(), move.getShearX(),
            move.getScaleY(), 0, 0);

    // Only the translation stays on the graphics context. Tile positions are computed in baseTx
    // space, so drawing a tile at processTile.x/y lands at the right device location.
    gc.setTransform(AffineTransform.getTranslateInstance(move.getTranslateX(), move
        .getTranslateY()));

    try {
      // This fails when the scale or shear part of the transform is singular (for example, scale
      // 0). The failure surfaces as a RuntimeException.
      final AffineTransform inverseBaseTx = baseTx.createInverse();

      final Rectangle2D rootBounds = root.getBounds();

      // The page spans from the origin to the maximum corner of the root bounds, mapped through
      // baseTx.
      final Rectangle pageBounds =
          AffineTransforms.createTransformedBounds(baseTx, 0, 0,
              (float) rootBounds.getMaxX(), (float) rootBounds.getMaxY());

      final Rectangle2D clipInDeviceCoords =
          AffineTransforms.createTransformedBounds2D(baseTx, clip);

      final Rectangle2D visibleBounds =
          pageBounds.createIntersection(clipInDeviceCoords);

      if (log.isDebugEnabled())
        log.debug("clip: " + clipInDeviceCoords + ", pageBounds: " + pageBounds
            + ", visibleBounds: " + visibleBounds);

      final Rectangle visibleTiles = new Rectangle();

      // Tile indices use floor for the start and ceil for the end, so partially visible tiles are
      // included. With 1000-pixel tiles and visible x from 250 to 2100, the range runs from 0 to
      // ceil(2.1) = 3, and the loop visits columns 0, 1 and 2.
      visibleTiles.setFrameFromDiagonal((int) Math.floor(visibleBounds.getMinX()
          / getTileSize()), (int) Math.floor(visibleBounds.getMinY() / getTileSize()),
          (int) Math.ceil(visibleBounds.getMaxX() / getTileSize()), (int) Math
              .ceil(visibleBounds.getMaxY() / getTileSize()));

      if (log.isDebugEnabled())
        log.debug("visibleTiles: " + visibleTiles);

      for (int x = visibleTiles.x; x < visibleTiles.x + visibleTiles.width; x++)
        for (int y = visibleTiles.y; y < visibleTiles.y + visibleTiles.height; y++) {

          // Each tile is cut to the page bounds, so tiles at the right and bottom edges can be
          // smaller than getTileSize().
          final Rectangle processTile =
              new Rectangle(getTileSize() * x, getTileSize() * y, getTileSize(),
                  getTileSize()).intersection(pageBounds);

          if (log.isDebugEnabled())
            log.debug("processTile: " + processTile + " "
                + inverseBaseTx.transform(processTile.getLocation(), null));

          renderTile(root, controls, processTile, baseTx, renderSize, currentTx,
                ctx);
        }
    } catch (final NoninvertibleTransformException e) {
      // The inverse is only used for debug logging, but computing it still aborts rendering of
      // this root if the transform cannot be inverted.
      throw new RuntimeException("should not happen", e);
    } finally {
      gc.setTransform(move);
    }
  }

  protected void drawTile(final BufferedImage tile, final Rectangle processTile,
      final RenderProcessingContext ctx) {
    final GraphicsContext gc = ctx.getGraphicsContext();
    // The tile is drawn unscaled, because the context holds only the translation set in
    // renderUsingDoubleBuffering.
    gc.drawImage(tile, null, processTile.x, processTile.y);

    if (DebugOptions.DEBUG_TILE_BOUNDS) {
      // The marker length is 10 device pixels expressed in user units. For example, a scale of 2
      // gives 5.
      final int bLen = (int) (1 / gc.getTransform().getScaleX() * 10);

      gc.setStroke(new BasicStroke((float) (1 / gc.getTransform().getScaleX())));
      gc.setColor(Color.BLUE);
      gc.drawRect(processTile.x, processTile.y, processTile.width, processTile.height);
      gc.setColor(Color.GREEN);
      gc.drawLine(-bLen, -bLen, bLen, bLen);
      gc.drawLine(-bLen, bLen, bLen, -bLen);

      gc.setColor(Color.BLACK);
      gc.drawString(processTile.x + "/" + processTile.y, processTile.x, processTile.y
          + gc.getFontMetrics().getHeight());
    }
  }

  /**
   * @param root
   * @param controls 
   * @param processTile
   * @param baseTx control the transformation from page to screen space
   * @param renderSize
   * @param currentTx
   * @param ctx
   */
  protected void renderTile(final RenderRoot root, final RenderControls controls,
      final Rectangle processTile, final AffineTransform baseTx,
      final Dimension renderSize, final AffineTransform currentTx,
      final RenderProcessingContext ctx) {
    // The key combines the root, the tile rectangle and a snapshot of the render controls. A
    // change in zoom, tile bounds or controls therefore produces a cache miss and a new tile.
    final WeakCompositeKey<RenderRoot> cacheKey =
        new WeakCompositeKey<RenderRoot>(root, processTile, controls.createSnapshot());

    // Three outcomes are possible: a cached tile, a cached failure, or nothing.
    final Object objFromCache = CacheManager.get().get(root, cacheKey);
    if (objFromCache instanceof BufferedImage) {
      final BufferedImage tile = (BufferedImage) objFromCache;
      drawTile(tile, processTile, ctx);
    }
    // catch errors in the cache
    else if (objFromCache instanceof Throwable) {
      // A Throwable is cached by a failed DoubleBufferingTask. Drawing the broken-image marker
      // avoids retrying a failing render on every repaint.
      GraphicsContextRenderer.drawBrokenImage(ctx.getGraphicsContext(), baseTx);
    }
    // we dont have a cached tile. render it!
    else {
      // Note that the argument named baseTx in createTile receives currentTx, which comes from the
      // base render settings.
      createTile(controls, processTile, renderSize, currentTx, ctx, cacheKey);
    }
  }

  /**
   * Submit the asynchronous rendering task for the new tile.
   *  
   * @param controls
   *            the render controls to use
   * @param processTile
   *            the boundaries of the tile to render (in page coordinates)
   * @param renderSize
   *            the target dimension
   * @param baseTx
   *            the control transformation from document to device space
   * @param ctx
   *            the rendering context
   * @param cacheKey
   *            the caching key for the generated tile
   */
  protected void createTile(RenderControls controls, final Rectangle processTile,
      final Dimension renderSize, final AffineTransform baseTx,
      final RenderProcessingContext ctx, final WeakCompositeKey<RenderRoot> cacheKey) {
    final DoubleBufferingTask dbt =
        new DoubleBufferingTask(cacheKey, processTile, controls, renderSize, baseTx);

    if (null != taskExecutor) {
      // Asynchronous mode draws nothing in this pass. Only later passes find the finished tile in
      // the cache.
      taskExecutor.execute(dbt);
    } else {
      // The result is null when the root has been discarded or rendering failed. In both cases
      // nothing is drawn.
      final DoubleBufferingResult result = dbt.call();
      if (null != result && null != result.getTile())
        drawTile(result.getTile(), processTile, ctx);
    }
  }

  /**
   * A {@link DoubleBufferingTask} renders one tile of the document. The result of {@link #call()}
   * is
   * <ol>
   * <li>stored in the {@link CacheManager} with key <code>cacheKey</code>.</li>
   * <li>and returned as a {@link DoubleBufferingResult}.</li>
   * </ol>
   * 
   * 
   */
  protected class DoubleBufferingTask extends AbstractTask<DoubleBufferingResult> {
    /**
     * cacheKey and key always hold the same object, once typed as Object and once as
     * WeakCompositeKey.
     */
    private final Object cacheKey;
    private final Rectangle tileRect;
    private final WeakCompositeKey<RenderRoot> key;
    private final Dimension renderSize;
    private final AffineTransform renderTx;

    // the cache which is temporarily set as thread cache
    private Cache tempCache;

    // storage to store the previous thread cache
    private Cache previousThreadLocalCache;

    private final RenderControls renderControls;

    DoubleBufferingTask(final WeakCompositeKey<RenderRoot> cacheKey,
        final Rectangle tileRect, final RenderControls renderControls,
        final Dimension renderSize, final AffineTransform renderTx) {
      // The task is identified by its cache key.
      super(cacheKey, "double buffering: " + cacheKey.get());
      this.key = cacheKey;
      this.cacheKey = cacheKey;
      this.tileRect = tileRect;
      this.renderControls = renderControls;
      this.renderSize = renderSize;
      this.renderTx = renderTx;
    }

    @Override
    public DoubleBufferingResult call() {
      final RenderRoot root = key.get();

      // key.get() returning null means the root is gone. Nothing is rendered or cached.
      if (null == root)
        // if root is null the object is already discarded and never will be rendered
        return null;

      if (log.isDebugEnabled())
        log.debug("Rendering a double-buffered tile @{0}/{1} for {2}", new Object[]{tileRect.x,
            tileRect.y, root});

      BufferedImage tile;

      try {
        // Every path after prepareCaching reaches resetCaching, the success path at the end of the
        // try and the failure path in the catch, so the thread-local cache is always restored.
        prepareCaching();

        // In a headless environment getDefaultScreenDevice throws HeadlessException. The catch
        // block then caches it as a failed tile.
        tile =
            GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration().createCompatibleImage(tileRect.width,
                    tileRect.height, Transparency.TRANSLUCENT);

        final Graphics2D gr = tile.createGraphics();
        try {
          // Clipping is limited to the tile. The first translate maps the tile's page-space origin
          // to the image origin, and the second removes the translation of renderTx.
          gr.setClip(0, 0, tile.getWidth(), tile.getHeight());
          gr.translate(-tileRect.x, -tileRect.y);
          gr.translate(-renderTx.getTranslateX(), -renderTx.getTranslateY());

          // note: we render in page space! 
          if (root instanceof RenderRoot)
            tileRenderer.render(root, new Graphics2DBridge(gr), renderControls,
                new Rectangle(renderSize));
        } finally {
          gr.dispose();
        }

        resetCaching();

      } catch (final Exception ex) {
        if (log.isFatalEnabled())
          log.fatal(RenderLogMessages.TS_UNCAUGHT_EXCEPTION_IN_TASK, new Object[]{this, ex});
        resetCaching();
        // Caching the exception with a nominal size of 100 makes renderTile draw a broken image
        // instead of starting this task again.
        CacheManager.get().put(root, cacheKey, ex, 100);
        return null;
      }

      // estimate size
      final DataBuffer buf = tile.getRaster().getDataBuffer();
      // Bytes are estimated as elements times bits per element divided by 8. For example, an
      // int-packed 1000x1000 tile gives 1,000,000 * 32 / 8 = 4,000,000.
      final int estimatedSize =
          buf.getSize() * DataBuffer.getDataTypeSize(buf.getDataType()) / 8;

      // add the tile image to the cache
      CacheManager.get().put(root, cacheKey, tile, estimatedSize);
      return new DoubleBufferingResult(tileRect, tile);
    }

    /**
     * Reset the thread local cache and obtains memory back used by the
     * {@link #tempCache}.
     */
    private void resetCaching() {
      // This is a no-op when disabled, mirroring prepareCaching, so it is harmless to call on both
      // paths.
      if (!enableSeparateTileRenderCache)
        return;

      // replace the seperate tile cache before (which is now empty) by the previous one
      CacheManager.setThreadLocal(previousThreadLocalCache);
      // reset the temporary cache to free the resources in the LRUCache...
      // (although the previousThreadLocalCache does not return any relevant data)
      tempCache.clear();
      tempCache = null;
    }

    /**
     * Prepares the caches to render one tile: The current thread local cache is put in the
     * {@link #previousThreadLocalCache}. Afterwards a temporary cache is created for usage
     * in this thread and to prevent regenerating all images which are in the previous
     * cache.
     * <p>
     * The {@link #tempCache} is a {@link CompositeCache} with the current
     * {@link CacheManager#get()} as fallback cache.
     */
    private void prepareCaching() {
      if (!enableSeparateTileRenderCache)
        return;

      // alloc 10% of the max mem as the cache to be used
      // also by the other threads rendering images
      final int sizeHighwaterMark = (int) (Runtime.getRuntime().maxMemory() / 10);

      final LRUCache lruCache = new LRUCache(5000);
      lruCache.setSizeHighwaterMark(sizeHighwaterMark);
      // Falling back to the current cache keeps images that are already cached reachable while new
      // entries go to the temporary LRU cache.
      tempCache = new CompositeCache(lruCache, CacheManager.get());

      // update previousThreadLocalCache ...
      previousThreadLocalCache = CacheManager.getThreadLocal();

      // set this CompositeCache as thread cache on the ThreadLocal ...
      CacheManager.setThreadLocal(tempCache);
    }
  }

  /**
   * Carries the result of {@link DoubleBufferingTask#call()}
   */
  protected class DoubleBufferingResult extends RenderResult {
    private final BufferedImage tile;

    public DoubleBufferingResult(final Rectangle bounds, final BufferedImage tile) {
      super(bounds);
      this.tile = tile;
    }

    public BufferedImage getTile() {
      return tile;
    }
  }

  private class DoubleBufferRenderer extends DocTreeProcessorDecorator<DocTreeProcessor> {

    private final RenderProcessingContext context;

    public DoubleBufferRenderer(final DocTreeProcessor delegate,
        final RenderProcessingContext context) {
      super(delegate);
      this.context = context;

      // Every decorator construction sets this flag on the shared tileRenderer.
      tileRenderer.setClearPageBackground(false);
    }

    @Override
    public boolean enter(final RenderRoot root) throws JadiceException {
      // After the root has been drawn from tiles, false is returned instead of delegating to the
      // wrapped processor.
      if (shallApplyDoubleBuffering(root)) {
        renderUsingDoubleBuffering(root, context);
        return false;
      }

      return super.enter(root);
    }
  }

  @Override
  public TextRenderStrategy<GraphicsContext> getTextRenderStrategy() {
    return textRenderStrategy;
  }
}
