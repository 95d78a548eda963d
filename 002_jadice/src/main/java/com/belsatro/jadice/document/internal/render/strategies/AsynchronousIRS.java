package com.belsatro.jadice.document.internal.render.strategies;

import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.render.ImageTransformation;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.render.RenderResult;
import com.belsatro.util.concurrent.tasks.TaskExecutor;

import java.awt.image.RenderedImage;

/**
 * This AsynchronousIRS provides an image rendering strategy whose
 * decorated images are rendered asynchronously by means of a task executor.
 * Without a task executor the rendered image is passed through unchanged.
 */
public class AsynchronousIRS extends ImageRenderStrategy {
    /**
     * This field may be null. In that case renderings pass through without asynchronous tiling.
     */
    private final TaskExecutor<RenderResult> taskExecutor;

    /**
     * @param taskExecutor
     *            the task executor used by the cache mechanisms
     */
    public AsynchronousIRS(TaskExecutor<RenderResult> taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    @Override
    public RenderedImage decorateRenderedPipeline(Image image, ImageTransformation imageTransformation, RenderedImage rendered, RenderControls controls) {
        // Each rendering gets its own AsynchronousRenderImage, and all of them share this
        // executor.
        if (null != taskExecutor) {
            return new AsynchronousRenderImage(image, rendered, controls, taskExecutor);
        } else {
            return rendered;
        }
    }

}
