/*
 * Hands the tile creation that RasterCachingImage performs on a cache miss to a TimeoutTask, run
 * with the inherited taskExecutor under the Timeout given to the constructor. The task's perform
 * calls createAndCacheRaster, which stores either the raster or the captured exception in the
 * cache. A result that completes in time has its damage rectangle zeroed. A null result, or any
 * exception from execute or validate, yields a null raster with a logged warning instead of a
 * thrown exception.
 */
package com.belsatro.jadice.document.internal.render.strategies;

import com.belsatro.jadice.document.internal.mm.WeakCompositeKey;
import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.render.RenderLogMessages;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.render.RenderResult;
import com.belsatro.util.concurrent.tasks.TaskExecutor;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.util.concurrent.ExecutionException;

/**
 * {@link AsynchronousRenderImage} implementation that reduces
 * {@link RasterCachingImage#doCreate(Rectangle, WeakCompositeKey, Image)} to a rendering task
 * which is executed with a {@link Timeout}.
 */
class TimeoutRenderImage extends AsynchronousRenderImage {

	static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(TimeoutRenderImage.class);
	
	/**
	 * Kept as the instance passed in; this class never calls start() on it, so the remaining time
	 * comes from whatever start() last set.
	 */
	private final Timeout timeout;
	
	public TimeoutRenderImage(Image image, RenderedImage targetChunk, RenderControls renderControls, TaskExecutor<RenderResult> taskExecutor, Timeout timeout) {
		super(image, targetChunk, renderControls, taskExecutor);
		this.timeout = timeout;
	}
	
	/**
	 * Creates the raster within a {@link TimeoutTask}. Returns <code>null</code> if no result
	 * is available or the creation failed.
	 */	
	@Override
	protected Raster doCreate(final Rectangle tile, final WeakCompositeKey<Image> tileKey, final Image image) {
		try {
			// The tile key is the task's first argument, and the description built from
			// formatTileInfo names the image identity hash, the tile bounds and the key hash.
			final ImageRenderResult imageRenderResult = new TimeoutTask<ImageRenderResult, Exception>(tileKey, "image tile rendering for " + formatTileInfo(image, tile, tileKey)) {

					@Override
					protected ImageRenderResult perform() throws Exception {
						return createAndCacheRaster(tile, tileKey, image);
					}

					@Override
					protected void completedInTime(final ImageRenderResult result) {
						// A null result would make the damage call fail, so only a non-null result
						// has its damage cleared.
						if(null != result) {
							// completed in time, so no damage is reported
							result.getDamage().setFrame(0, 0, 0, 0);
						}
					}

					@Override
					protected void handleException(final ExecutionException executionException) {
						log.warn(RenderLogMessages.IMAGE_ASYNC_RENDERING_FAILED, executionException);
					}
			}.execute(timeout, taskExecutor);

			if(null == imageRenderResult) {
				return null;
			} else {
				// validate rethrows a stored failure; the catch below turns it into a null return,
				// so, unlike the synchronous doCreate, a failed tile does not propagate to the
				// caller.
				imageRenderResult.validate();
				return imageRenderResult.getRaster();
			}
		} catch (Exception e) {
			// Exceptions from execute itself and from validate both end here, and the tile is
			// reported as absent.
			log.warn(RenderLogMessages.IMAGE_ASYNC_RENDERING_FAILED, e);
			return null;
		}
	}
	
}
