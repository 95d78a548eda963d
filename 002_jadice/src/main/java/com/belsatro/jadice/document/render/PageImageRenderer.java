package com.belsatro.jadice.document.render;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Pages;
import com.belsatro.jadice.document.internal.mm.CompositeKey;
import com.belsatro.jadice.document.internal.render.GraphicsContext;
import com.belsatro.jadice.document.internal.render.GraphicsContextRenderer;
import com.belsatro.jadice.document.internal.render.j2d.Graphics2DBridge;
import com.belsatro.jadice.document.internal.render.strategies.BasicRenderStrategy;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.mm.CacheManager;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;

/**
 * The PageImageRenderer can render a {@link com.belsatro.jadice.document.Page}
 * into a {@link java.awt.image.BufferedImage}.
 * 
 * Use the {@link #getRenderArea()} and {@link #setRenderArea(java.awt.Rectangle)} methods to control the area to be
 * rendered.
 * 
 */
public class PageImageRenderer
    extends AbstractPageRenderer {

  /**
   * This logger is an instance field and is not static, so every renderer holds its own reference.
   */
  protected final Logger LOGGER = LoggerFactory.getLogger(PageImageRenderer.class);

  private Rectangle renderArea;
  
  /**
   * One renderer with the basic strategy serves every render call of this instance. The strategy
   * never changes here, unlike in PageRenderer.
   */
  private final GraphicsContextRenderer graphicsContextRenderer =
      new GraphicsContextRenderer(new BasicRenderStrategy());

  /**
   * Flag to signal if the rendering of the page should be enhanced by using the
   * {@link CacheManager}. Defaults to <code>false</code>
   */
  private boolean enableCaching = false;

  /**
   * Creates a new PageImageRenderer with the given
   * {@link com.belsatro.jadice.document.Page} and {@link com.belsatro.jadice.document.render.RenderControls}.
   * 
   * @param page the page to render.
   * @param renderControls the context used to control the rendering process.
   */
  public PageImageRenderer(final Page page, final RenderControls renderControls) {
    // Both values may be null. The render methods check the page at call time and fall back to
    // default controls when none are set.
    setPage(page);
    setRenderControls(renderControls);
  }

  /**
   * Creates a new PageImageRenderer for the given {@link com.belsatro.jadice.document.Page} without
   * {@link com.belsatro.jadice.document.render.RenderControls}. Default controls are used if none are set.
   */
  public PageImageRenderer(final Page page) {
    this(page, null);
  }

  /**
   * Creates a new not initialized PageImageRenderer. Be sure to set a valid
   * {@link com.belsatro.jadice.document.Page} and {@link com.belsatro.jadice.document.render.RenderControls} before
   * using this renderer.
   */
  public PageImageRenderer() {
    this(null, null);
  }

  /**
   * Returns the area that should be rendered. If no area to render was set, then the whole page area is returned.
   * 
   * @see com.belsatro.jadice.document.render.RenderControls
   * @return the area to render, never <code>null</code>
   * @see #setRenderArea(java.awt.Rectangle)
   */
  public Rectangle getRenderArea() {
    // A new Rectangle is returned in both branches, so callers cannot change the stored area
    // through the result. With no area set, the full rendered page size is recomputed from the
    // current controls on every call.
    return renderArea == null ? new Rectangle(Pages.getRenderedSize(getPage(), getRenderControls()))
        : new Rectangle(renderArea);
  }

  /**
   * Sets the area that should be rendered. The given area must be contained in the page area.
   * 
   * @param renderArea the area to render, may be <code>null</code>. In this case the whole page area will be
   *          rendered.
   * @see #getRenderArea()
   */
  public void setRenderArea(final Rectangle renderArea) {
    // Null clears the area and is accepted even without a page. A non-null area needs the page
    // first, because the bounds come from its rendered size.
    if (null != renderArea) {
      final Page page = getPage();

      if (null == page) {
        throw new IllegalStateException("Page must not be null.");
      }
      final Rectangle bounds = new Rectangle(Pages.getRenderedSize(page, getRenderControls()));

      // The area is checked only here, against the controls in effect now. A later change of
      // controls or page does not check it again.
      if (!bounds.contains(renderArea)) {
        throw new IllegalArgumentException("Render area must be contained in the page bounds.");
      }
    }
    this.renderArea = renderArea;
  }

  /**
   * Renders the selected area of the {@link com.belsatro.jadice.document.Page} into a new instance of
   * {@link BufferedImage}. In contrast the method {@link #render} will render the selected page area to the given
   * Graphics2D object.
   * 
   * @return a newly created <code>BufferedImage</code> instance that contains the rendered image or <code>null</code>
   *         if anything goes wrong while rendering.
   */
  public BufferedImage renderImage() {
    CompositeKey key = null;
    if (isEnableCaching()) {
      // The key combines the renderer class, the render controls and the area. The page is passed
      // to the cache separately, so an entry applies only to that page with those exact settings.
      key = new CompositeKey(getClass(), getRenderControls(), getRenderArea());

      final BufferedImage bufferedImage = (BufferedImage) CacheManager.get().get(getPage(), key);
      if (null != bufferedImage) {
        // A cache hit returns before the page checks below.
        return bufferedImage;
      }
    }

    final Page page = getPage();
    if (page == null) {
      if (LOGGER.isFatalEnabled()) {
        LOGGER.fatal("Unable to render the page. Page is NULL.");
      }
      // This is a programming error
      throw new IllegalStateException("Page must not be NULL.");
    }

    if (page.getPageSegments().size() == 0) {
      throw new IllegalArgumentException("Can't render empty pages");
    }

    // BufferedImage rejects a width or height of zero, so a degenerate page is reported here
    // instead.
    if ((page.getSize().getWidth() <= 0) || (page.getSize().getHeight() <= 0)) {
      throw new IllegalArgumentException("Can't render pages with a zero size");
    }

    final Rectangle rect = safeGetAreaToRender(page);

    // TYPE_INT_RGB has no alpha channel. Pixels the page does not paint keep the image's initial
    // value.
    final BufferedImage bufferedImage = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_RGB);
    final Graphics2D targetGraphics = bufferedImage.createGraphics();
    try {
      // render applies the clip and the negative translation, so pixel (0,0) of the image shows
      // the area's top-left corner.
      render(targetGraphics);
    } catch (Throwable t) {
      if (LOGGER.isErrorEnabled()) {
        LOGGER.error("Unexpected exception occurs while rendering selected page area into an image.", t);
      }
      // Any Throwable, including Errors, ends in null. Nothing is cached for a failed render.
      return null; // returning null says nothing about the bufferedImage state
    } finally {
      // The graphics is disposed on success and on failure. The early return above still runs
      // this.
      targetGraphics.dispose();
    }

    if (isEnableCaching()) {
      // For TYPE_INT_RGB there is one data element per pixel, and getDataTypeSize gives 32 for
      // TYPE_INT. A 100 x 140 image gives 100 * 140 * 1 * 32 = 448000.
      final int datasizeInBytes =
          bufferedImage.getWidth() * bufferedImage.getHeight() * bufferedImage.getSampleModel().getNumDataElements()
              * DataBuffer.getDataTypeSize(bufferedImage.getSampleModel().getDataType());

      // Only successful renders reach this point. The cache then holds this same image under the
      // page and key.
      CacheManager.get().put(getPage(), key, bufferedImage, datasizeInBytes);
    }

    return bufferedImage;
  }

  /**
   * This is the main rendering method and does the concrete work of putting the data to the {@link Graphics2D}.
   * 
   * @param g the Graphics2D object to paint to.
   * @throws JadiceException if the rendering fails.
   */
  @Override
  protected void render(Graphics2D g) throws JadiceException {
    final Page page = getPage();
    if (page == null) {
      if (LOGGER.isFatalEnabled()) {
        LOGGER.fatal("Unable to render the page. Page is NULL.");
      }
      throw new NullPointerException("No page to render. Page is NULL.");
    }
    final GraphicsContext gc = new Graphics2DBridge(g);

    final Rectangle rect = safeGetAreaToRender(page);
    // The clip is set before the translation, so it stays in image coordinates: 0..width by
    // 0..height.
    gc.setClip(0, 0, rect.width, rect.height);
    // Example: area (50, 30, 200, 100) draws page point (50, 30) at image pixel (0, 0) and clips
    // to 200 x 100.
    gc.translate(-rect.x, -rect.y);

    // A snapshot is used, so changes to the controls during this pass do not affect it.
    final RenderControls workingControls = safeGetRenderControls();
    graphicsContextRenderer.render(page, gc, workingControls);
  }

  /**
   * A little helper method to automatically fall back to defaults if depended on values are <code>null</code>.
   * 
   * @param page the already checked page.
   * @return a valid rectangle to render.
   */
  private Rectangle safeGetAreaToRender(final Page page) {
    // getRenderArea already substitutes the full page when no area is set.
    Rectangle rect = getRenderArea();
    if (rect == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Selected page area to render is NULL. Assume the whole page should be rendered.");
      }
      final RenderControls rs = safeGetRenderControls();
      rect = new Rectangle(Pages.getRenderedSize(page, rs));
    }
    return rect;
  }

  /**
   * A little helper method to automatically fall back to defaults ({@link DefaultRenderControls}) if
   * {@link RenderControls} is <code>null</code>.
   * 
   * @return a snapshot of the current RenderControls or new default controls.
   */
  private RenderControls safeGetRenderControls() {
    RenderControls renderControls = getRenderControls();
    if (null == renderControls) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Given render control is NULL. Use default render control instead.");
      }
      // Without controls, new defaults are created on every call.
      renderControls = new DefaultRenderControls();
    } else {
      // The snapshot fixes the settings for one render pass.
      renderControls = renderControls.createSnapshot();
    }

    return renderControls;
  }

  /**
   * Gets the flag to signal if the rendering of the page should be enhanced by using the {@link com.belsatro.util.mm.CacheManager}. Defaults to <code>false</code>
   * 
   * @return flag to signal the optionally use of the {@link com.belsatro.util.mm.CacheManager}.
   */
  public boolean isEnableCaching() {
    return enableCaching;
  }

  /**
   * Enables the use of the {@link CacheManager} while rendering the page to an image. The cache is filled with images
   * for each Page/renderArea/RenderControls/PageRenderer-combination. If switched off the cache is not used at all.
   * 
   * <br>
   * <br>
   * The initialise default value of this property is <code>false</code>.
   * 
   * @param active to switch use of the {@link com.belsatro.util.mm.CacheManager}.
   */
  public void setEnableCaching(boolean active) {
    this.enableCaching = active;
  }

}
