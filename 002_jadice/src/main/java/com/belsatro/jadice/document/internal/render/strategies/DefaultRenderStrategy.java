/*
 * Decides for each render root whether to draw it through tiled double buffering, by comparing
 * counts from DocumentModelStatistics against fixed limits, and supplies a fixed chain of image
 * render stages. When a task executor is given, it is shared by the asynchronous image stage and
 * by a traversal that skips roots not yet initialized, submitting their initialization as tasks
 * instead.
 */
package com.belsatro.jadice.document.internal.render.strategies;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.DocTreeProcessor;
import com.belsatro.jadice.document.internal.model.RenderRoot;
import com.belsatro.jadice.document.internal.render.BackToFrontTraversal;
import com.belsatro.jadice.document.internal.render.DocTreeTraversal;
import com.belsatro.jadice.document.internal.render.DocumentModelStatistics;
import com.belsatro.jadice.document.internal.render.debug.DebugOptions;
import com.belsatro.jadice.document.render.RenderResult;
import com.belsatro.util.concurrent.tasks.AbstractTask;
import com.belsatro.util.concurrent.tasks.TaskExecutor;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

/**
 * The <code>DefaultRenderStrategy</code> offers a good compromise between
 * rendering quality and rendering performance.
 * 
 */
public class DefaultRenderStrategy extends DoubleBufferRenderStrategy {
  static final QualifiedLogger log = LoggerFactory
      .getQualifiedLogger(DoubleBufferRenderStrategy.class);

  /**
   * Every limit is compared with a strict greater-than, so four glyph vectors trigger double
   * buffering but three do not.
   */
  private static final int RENDER_ELEMENT_GLYPH_VECTOR_THRESHOLD = 3;

  private static final int SHAPE_COUNT_THRESHOLD = 150;

  private static final int IMAGE_COUNT_THRESHOLD = 10;
  
  /**
   * This initializer runs after the superclass constructor has assigned taskExecutor, so the
   * asynchronous stage receives the real executor, or null. The stages are listed in the order
   * each hands over to the next.
   */
  private final ImageRenderStrategy imageRenderStrategy = new CompositeImageRenderStrategy(
      // converts the color space
      new ConvertColorSpaceIRS(),
      // apply the render settings
      new ApplyImageRenderSettingsIRS(),
      // cache images of small size
      new CacheAllBelowSizeIRS(),
      // apply some smart subsampling to improve performance 
      new ApplySubsamplingIRS(),
      // transform image to device space
      new ApplyImageTransformationIRS(),
      // commit async rendering task, if possible 
      new AsynchronousIRS(taskExecutor),
      // enable image tiling
      new TileSlicingIRS()
      );
  
  public DefaultRenderStrategy() {
    // With a null executor, tiles are rendered on the calling thread and getTraversal returns
    // DEFAULT_TRAVERSAL.
    this(null);
  }

  public DefaultRenderStrategy(final TaskExecutor<RenderResult> taskExecutor) {
    super(taskExecutor);
  }

  @Override
  public ImageRenderStrategy getImageRenderStrategy() {
    return imageRenderStrategy;
  }
  
  @Override
  protected boolean shallApplyDoubleBuffering(final RenderRoot root) {
    // The debug flag overrides the statistics, so every root is double buffered.
    if (DebugOptions.DEBUG_FORCE_DOUBLE_BUFFERING) {
      return true;
    }

    // The checks run in a fixed order: images, then glyph vectors, then shapes. The first count
    // above its limit decides, so 11 images return true without the other counts being examined.
    final DocumentModelStatistics stats = DocumentModelStatistics.get(root);

    if (stats.getNumberOfImages() > IMAGE_COUNT_THRESHOLD) {
      if (log.isDebugEnabled())
        log.debug("Using double buffering because the " + root.getClass().getSimpleName() +
            " contains " + stats.getNumberOfImages() + " images");
      return true;
    }

    if (stats.getNumberOfRenderElementGlyphVectors() > RENDER_ELEMENT_GLYPH_VECTOR_THRESHOLD) {
      if (log.isDebugEnabled())
        log.debug("Using double buffering because the " + root.getClass().getSimpleName()
            + " contains " + stats.getNumberOfRenderElementGlyphVectors() + " RenderElementGlyphVectors");
      return true;
    }

    if (stats.getNumberOfShapes() > SHAPE_COUNT_THRESHOLD) {
      if (log.isDebugEnabled())
        log.debug("Using double buffering because the " + root.getClass().getSimpleName() +
            " contains " + stats.getNumberOfShapes() + " shapes");
      return true;
    }

    return false;
  }

  @Override
  public DocTreeTraversal getTraversal() {
    // A traversal is created on each call only when an executor is present.
    if (null == taskExecutor)
      return DEFAULT_TRAVERSAL;
    else
      return new AynchronousRenderRootInitializationTraversal();
  }

  /**
   * A document tree traversal which starts the initialization of
   * not already initiated {@link RenderRoot}s in seperate tasks. 
   * 
   */
  private final class AynchronousRenderRootInitializationTraversal extends BackToFrontTraversal {
    @Override
    public void traverse(final RenderRoot root, final DocTreeProcessor processor)
        throws JadiceException {
      // An uninitialized root is not traversed in this pass; only its createRendering call is
      // submitted to the executor.
      if (root.isInitialized())
        super.traverse(root, processor);
      else
        taskExecutor.execute(new AbstractTask<RenderResult>(root, "createRendering() of " + root) {
          public RenderResult call() throws Exception {
            root.createRendering();
            // The task result carries the root's bounds, read after createRendering has finished.
            return new RenderResult(root.getBounds());
          }
        });
    }
  }
}
