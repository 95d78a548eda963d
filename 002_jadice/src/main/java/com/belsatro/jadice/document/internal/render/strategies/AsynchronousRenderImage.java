package com.belsatro.jadice.document.internal.render.strategies;

import com.belsatro.jadice.document.internal.mm.WeakCompositeKey;
import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.render.RenderResult;
import com.belsatro.util.concurrent.tasks.AbstractTask;
import com.belsatro.util.concurrent.tasks.TaskExecutor;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.lang.ref.WeakReference;

/**
 * This is a special version of the RasterCachingImage that overrides the
 * method <code>doCreate(Rectangle, WeakCompositeKey<jadice.Image>, Image)</code>
 * in order to exchange the synchronous rendering with asynchronous rendering.
 * The asynchronous method is based on the use of tasks instead of blocking-waiting
 * for the execution of the rendering algorithm. The submitted tasks will be queued
 * and processed by a task executor.
 *
 */
class AsynchronousRenderImage extends RasterCachingImage {

    static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(AsynchronousRenderImage.class);

    protected final TaskExecutor<RenderResult> taskExecutor;
    /**
     * Create an image that asynchronously renders tiles of the content
     * of scaledDeviceImage.
     *
     * @param  image - the jadice.Image implementation to be rendered
     * @param  scaledDeviceImage - the base RenderedImage that may not provide
     *         <code>getTile(int x, int y)</code> method implementations
     * @param  renderControls - the RenderControls to be applied to the
     *         created rasters
     * @param  taskExecutor - the task executor used by the cache mechanisms
     */
    public AsynchronousRenderImage(final Image image, final RenderedImage scaledDeviceImage, final RenderControls renderControls, final TaskExecutor<RenderResult> taskExecutor) {
        // The null check can only come after the super call, so the superclass receives the
        // arguments before they are validated.
        super(image, scaledDeviceImage, renderControls);

        if (null == taskExecutor || null == scaledDeviceImage || null == renderControls) {
            throw new NullPointerException("None of the parameters is allowed to be null");
        }

        this.renderControls = renderControls;
        this.taskExecutor = taskExecutor;
        // The image is stored here only through a weak reference.
        this.imageRef = new WeakReference<>(image);
    }

    /**
     * Submits a new task for the asynchronous creation and caching of the
     * raster for the given bounds.
     *
     * @param bounds - the bounds of the tile
     * @param tileKey - the weak key for the tile
     * @param image - the jadice.Image implementation
     *
     * @return always <code>null</code>, as the raster is created asynchronously
     */
    @Override
    protected Raster doCreate(final java.awt.Rectangle bounds, final WeakCompositeKey<Image> tileKey, final Image image) {
        // create task for multithreaded execution of image rendering
        AbstractTask<RasterCachingImage.ImageRenderResult> task = new AbstractTask<RasterCachingImage.ImageRenderResult>(tileKey, "Create tile " + bounds) {
            @Override
            public ImageRenderResult call() throws Exception {
                // This runs on an executor thread. The task holds the image strongly through the
                // captured parameter until it has run. The task is keyed by tileKey, and its name
                // carries the tile bounds.
                return createAndCacheRaster(bounds, tileKey, image);
            }
        };
        // submit the task
        taskExecutor.execute(task);
        // The caller gets null at once. The raster becomes available only after the task has
        // created and cached it.
        return null;
    }
}
