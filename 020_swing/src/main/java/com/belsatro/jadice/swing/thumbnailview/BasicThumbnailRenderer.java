/*
 * Renders one page thumbnail: the render controls scale the page to fit the configured thumbnail
 * size, and the image comes from a thumbnail provider through a background task executor. When a
 * task finishes, the executor's scope repaints the parent component, so a thumbnail that was not
 * ready at paint time shows up on a later paint. setPage and setThumbnailProvider first check that
 * they run on the event dispatch thread.
 */
package com.belsatro.jadice.swing.thumbnailview;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.document.render.DefaultRenderControls;
import com.belsatro.jadice.document.render.DefaultThumbnailProvider;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.render.ThumbnailProvider;
import com.belsatro.jadice.document.util.GraphicsEnvironment;
import com.belsatro.util.concurrent.tasks.Task;
import com.belsatro.util.concurrent.tasks.TaskExecutor;
import com.belsatro.util.concurrent.tasks.TaskScope;
import com.belsatro.util.concurrent.tasks.ThreadPoolTaskService;
import com.belsatro.util.swing.DropShadowBorder;
import com.belsatro.util.swing.TGASwingUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.RenderedImage;

import javax.swing.JComponent;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class BasicThumbnailRenderer extends AbstractThumbnailRenderer {
  private static final long serialVersionUID = 1L;

  private ThumbnailProvider thumbnailProvider;

  private final TaskExecutor<Page> taskExecutor;

  public BasicThumbnailRenderer() {
    // Uses a 100x100 target size and the shared default provider instance.
    this(new Dimension(100, 100), DefaultThumbnailProvider.getInstance());
  }

  public BasicThumbnailRenderer(Dimension thumbnailSize) {
    this(thumbnailSize, DefaultThumbnailProvider.getInstance());
  }

  public BasicThumbnailRenderer(Dimension thumbnailSize, ThumbnailProvider thumbnailProvider) {
    super();
    // These checks run after super(), which has already installed the base icon.
    if (null == thumbnailProvider) {
      throw new IllegalArgumentException("thumbnailProvider must not be null");
    }
    if (null == thumbnailSize) {
      throw new IllegalArgumentException("thumbnailSize must not be null");
    }

    this.thumbnailProvider = thumbnailProvider;
    // Recomputes the decorated size from the new size and the current decoration border.
    setThumbnailSize(thumbnailSize);

    // The scope's callbacks receive the page whose thumbnail task finished or failed.
    taskExecutor = ThreadPoolTaskService.getDefault().getExecutor(new TaskScope<Page>() {

      @Override
      public void taskCompleted(Page param) {
        JComponent repainter = BasicThumbnailRenderer.this;
        // The base class makes this renderer's own repaint() a no-op, so the parent is repainted
        // when it is a JComponent.
        if (repainter.getParent() != null && repainter.getParent() instanceof JComponent) {
          repainter = (JComponent) repainter.getParent();
        }
        repainter.repaint();
      }

      // A failed task triggers no repaint, so the cell keeps the white placeholder from
      // paintNoThumbnailImage until something else repaints it.
      public void taskFailed(Task<Page> task, Throwable trouble) {
      }
    });

    setIcon(new BasicThumbnailRendererIcon());
    setBorder(new EmptyBorder(5, 5, 5, 5));
    // The decoration border's insets enlarge the icon's size beyond the thumbnail size: the width
    // grows by twice the larger side inset, the height by top plus bottom.
    setThumbnailDecorationBorder(new CompoundBorder(new DropShadowBorder(128, 2, 2, 2), new LineBorder(Color.BLACK,
            1)));

  }

  /**
   * Set the page to render the thumbnail for.
   *
   * This Method must be called from the AWT event dispatch thread!
   *
   * @param page
   *          The page to render.
   */
  @Override
  public void setPage(Page page) {
    TGASwingUtil.ensureEventDispatchThread();

    super.setPage(page);
  }

  @Override
  public Page getPage() {
    return super.getPage();
  }

  /**
   * Configure a thumbnail provider.
   *
   * This Method must be called from the AWT event dispatch thread!
   *
   * @param thumbnailProvider
   *          The thumbnail provider to use.
   */
  public void setThumbnailProvider(ThumbnailProvider thumbnailProvider) {
    TGASwingUtil.ensureEventDispatchThread();

    if (null == thumbnailProvider) {
      throw new IllegalArgumentException("thumbnailProvider must not be null");
    }
    this.thumbnailProvider = thumbnailProvider;
  }

  /**
   * Get the current thumbnail provider.
   *
   * @return The current thumbnail provider.
   */
  public ThumbnailProvider getThumbnailProvider() {
    return thumbnailProvider;
  }

  @Override
  protected RenderedImage getThumbnail(Page page, RenderControls renderControls) {
    if (null == page) {
      return null;
    }

    // Every call passes true as the final argument, the flag the cell renderer computes as
    // wantThumbnail.
    return thumbnailProvider.getThumbnail(page, taskExecutor, renderControls, true);
  }

  @Override
  protected RenderControls getThumbnailRenderControls(Page page) {
    final DefaultRenderControls renderControls = new DefaultRenderControls();
    final BaseRenderSettings settings = renderControls.getBaseRenderSettings();

    int resolution = GraphicsEnvironment.getScreenResolution();
    settings.setDeviceResolution(resolution);
    // Zoom 1 makes baseToDevice below yield the page's unscaled size in screen pixels.
    settings.setZoom(1);

    // With no page, the controls stay at zoom 1.
    if (null != page) {
      double pageHeight = settings.baseToDevice(page.getSize().getHeight());
      double pageWidth = settings.baseToDevice(page.getSize().getWidth());

      final Dimension thumbnailSize = getThumbnailSize();
      float zoomX = (float) (thumbnailSize.width / pageWidth);
      float zoomY = (float) (thumbnailSize.height / pageHeight);

      // The smaller factor makes the page fit both ways: for a 100x100 target and an 800x1100
      // page, zoomX is 0.125 and zoomY about 0.091, so the height fills 100 pixels and the width
      // comes to about 73.
      settings.setZoom(Math.min(zoomX, zoomY));
    }

    return renderControls;
  }
}
