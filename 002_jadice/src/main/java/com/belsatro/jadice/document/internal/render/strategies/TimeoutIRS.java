package com.belsatro.jadice.document.internal.render.strategies;

import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.render.ImageTransformation;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.render.RenderResult;
import com.belsatro.util.concurrent.tasks.TaskExecutor;

import java.awt.image.RenderedImage;

/**
 * Image rendering implementation that renders the image asynchronous. Returned is a {@link TimeoutRenderImage}
 * helper instance, which takes care of the rendering and timeout implementation for the given image
 * to decorate.
 */
public class TimeoutIRS extends ImageRenderStrategy {

	private final TaskExecutor<RenderResult> taskExecutor;

	private final Timeout timeout;

	
	public TimeoutIRS(final TaskExecutor<RenderResult> taskExecutor, final Timeout timeout) {
		this.taskExecutor = taskExecutor;
		this.timeout = timeout;
	}
	
	/**
	 * Asynchronuous rendering will not be applied if there is no {@link #taskExecutor}.
	 * If a {@link #taskExecutor} is available, a new {@link TimeoutRenderImage} will be returned,
	 * its purpose is to perform the image rendering asynchronuously with a timeout. 
	 */
	@Override
	public RenderedImage decorateRenderedPipeline(final Image image, final ImageTransformation transformation, final RenderedImage targetChunk, final RenderControls renderControls) {
		// With no executor, the chunk passes through unchanged and rendering stays synchronous.
		if(null != taskExecutor) {
			// Every image wraps the same Timeout instance. Its end time is shared and is not
			// restarted here, so images rendered later get less time.
			return new TimeoutRenderImage(image, targetChunk, renderControls, taskExecutor, timeout);
		} else {
			return targetChunk;
		}
	}
}
