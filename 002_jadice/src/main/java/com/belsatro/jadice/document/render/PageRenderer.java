package com.belsatro.jadice.document.render;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.internal.render.GraphicsContextRenderer;
import com.belsatro.jadice.document.internal.render.j2d.Graphics2DBridge;
import com.belsatro.jadice.document.internal.render.strategies.BasicRenderStrategy;
import com.belsatro.jadice.document.internal.render.strategies.DefaultRenderStrategy;
import com.belsatro.util.concurrent.tasks.TaskScope;
import com.belsatro.util.concurrent.tasks.ThreadPoolTaskService;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.Graphics2D;

/**
 * The PageRenderer can render an {@link com.belsatro.jadice.document.Page} into the given {@link Graphics2D} object.
 */
public class PageRenderer
    extends AbstractPageRenderer {

  private static final Logger LOGGER = LoggerFactory.getLogger(PageRenderer.class);

  private GraphicsContextRenderer graphicsContextRenderer =
      new GraphicsContextRenderer(new BasicRenderStrategy());

  /**
   * Controls the execution of subsequent and parallel running tasks that rely on background damage information from the
   * render result of this renderer.
   *
   */
  private TaskScope<RenderResult> repaintScope;

  @Override
  public void render(Graphics2D g) throws JadiceException {

    Page page = getPage();

    if (null == page) {
      throw new IllegalStateException("Page must not be NULL.");
    }

    RenderControls workingControls;

    RenderControls realRenderControls = getRenderControls();
    if (null == realRenderControls) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Given render context is NULL. Use default render context instead.");
      }
      workingControls = new DefaultRenderControls();
    } else {
      // A snapshot keeps later changes to the controls out of this pass.
      workingControls = realRenderControls.createSnapshot();
    }

    // Render the page
    Graphics2D cloneGraphics = (Graphics2D) g.create();
    // The renderer draws on a copy of g, so clip or transform changes never reach the caller's
    // graphics. The copy is disposed in finally.
    Graphics2DBridge gc = new Graphics2DBridge(cloneGraphics);
    
    try {
      // Rendering errors reach the caller, and the copy is still disposed.
      graphicsContextRenderer.render(page, gc, workingControls);
    } catch (JadiceException e) {
      /*
       * Rendering errors are logged and forwarded to the caller.
       */
      LOGGER.error("Rendering of page failed.", e);
      throw e;
    } finally {
      cloneGraphics.dispose();
    }

  }

  /**
   * Gets the TaskScope which is currently active to limit the repaint executions.
   * Proceeding tasks scheduled with this scope are guaranteed to only run <b>after</b> the scope has been
   * finished.
   *
   * @return the active TaskScope<RenderResult> or null if no such scope exist.
   */
  public TaskScope<RenderResult> getRepaintScope() {
    return repaintScope;
  }

  /**
   * Sets the TaskScope<RenderResult> which is currently active to schedule the repaint requests.
   * The procceding tasks scheduled with this scope are guaranteed to only run <b>after</b> the scope has been finished.
   * Be sure to release this scope as soon as possible to ensure parallel computation if no procceding task has to be
   * grouped together sequencial.
   *
   * @param repaintScope the TaskScope<RenderResult> instance or <code>null</code> to reset it.
   *
   * @see #getRepaintScope()
   */
  public void setRepaintScope(TaskScope<RenderResult> repaintScope) {
    // Setting the same scope again keeps the current renderer.
    if (this.repaintScope == repaintScope) {
      return;
    }

    this.repaintScope = repaintScope;

    // Replacing the renderer makes the next render use the new strategy. Null goes back to the
    // basic strategy, as after construction.
    graphicsContextRenderer =
        new GraphicsContextRenderer(
            repaintScope == null ? new BasicRenderStrategy() : 
              new DefaultRenderStrategy(ThreadPoolTaskService.getDefault().getExecutor(repaintScope, 1)));
  }

}
