package com.belsatro.jadice.document.internal.render.strategies;

import com.belsatro.jadice.document.JadiceRuntimeException;
import com.belsatro.jadice.document.internal.mm.WeakCompositeKey;
import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.render.RenderLogMessages;
import com.belsatro.jadice.document.internal.render.j2d.rendered.FilteredImage;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.document.render.ImageRenderSettings;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.render.RenderResult;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;
import com.belsatro.util.mm.Cache;
import com.belsatro.util.mm.CacheManager;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.lang.ref.WeakReference;

/**
 * An image that caches the rasters of its computed tiles.
 */
public class RasterCachingImage extends FilteredImage {

	/**
	 * {@link RenderResult} implementation specialized for {@link RasterCachingImage}s, 
	 * allowing the storing of either a {@link Raster} or an {@link Exception}.
	 * 
	 */
	protected static class ImageRenderResult extends RenderResult {
		/**
		 * Exactly one of raster and exception is non-null, depending on which constructor built
		 * this result.
		 */
		private final Raster _raster;
		private final Exception exception;

		public ImageRenderResult(Rectangle2D damage, Raster raster) {
			super(damage);
			_raster = raster;
			exception = null;
		}
		
		/**
		 * The tile itself serves as the damage area of a failed result.
		 */
		public ImageRenderResult(Rectangle tile, Exception exception) {
			super(tile);
			this.exception = exception;
			this._raster = null;
		}
		
		/**
		 * Returns this result's {@link Raster} or <code>null</code> if an exception occured.
		 */
		public Raster getRaster() {
			return _raster;
		}

		public Exception getException() {
			return exception;
		}
		
		/**
		 * Rethrows a stored failure each time it is called. A cached failure therefore fails every
		 * later request for the tile until the cache drops the entry. Checked exceptions are
		 * wrapped so callers only see runtime exceptions.
		 */
		public void validate() {
			if(null != exception) {
				if(exception instanceof RuntimeException) {
					throw (RuntimeException) exception;
				} else {
					throw new JadiceRuntimeException(RenderLogMessages.IRIF_IMAGE_CREATE_ERROR, exception);
				}
			}
		}
	}
	
	static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(RasterCachingImage.class);
	
	protected final Cache cache = CacheManager.get();
	protected RenderControls renderControls;
	/**
	 * Held weakly so this wrapper does not keep the image alive. Once the image is collected,
	 * computeRect yields null.
	 */
	protected WeakReference<Image> imageRef;
	
	public RasterCachingImage(Image image, RenderedImage targetChunk, RenderControls renderControls) {
		super(targetChunk);
		
		if ((null == targetChunk) || (null == renderControls)) { throw new NullPointerException("None of the parameters is allowed to be null"); }
		
		this.renderControls = renderControls;
		this.imageRef = new WeakReference<Image>(image);
	}
	
	/**
	 * Provide a convenient infrastructure for caching filters. Depending on the
	 * received {@link Rectangle}, this method tries to retrieve the requested {@link Raster}
	 * from the {@link Cache}. If it has been loaded previously ("cache hit"), it will
	 * be returned immediately.<p>
	 * In case of a "cache miss", the operation is forwarded to {@link #doCreate(Rectangle, WeakCompositeKey, Image)}, which creates the result
	 * using {@link #createAndCacheRaster(Rectangle, WeakCompositeKey, Image)}.
	 * The result, a {@link ImageRenderResult}, is then put into the cache, with the cost being the
	 * size in bytes of the {@link DataBuffer} of the tile's {@link Raster}.     
	 */
	@Override
	protected Raster computeRect(Rectangle tile) {
		
		// The image may already have been collected. No raster is produced then, and nothing is
		// cached.
		final Image image = imageRef.get();
		
		if (null == image) {
			return null;
		}

		final ImageRenderSettings irf = renderControls.getImageRenderSettings();
		final BaseRenderSettings brs = renderControls.getBaseRenderSettings();

		// The key combines the image, both settings objects and the tile rectangle. A change to
		// any of them gives a new key, so a stale raster is never reused for different settings.
		final WeakCompositeKey<Image> tileKey = new WeakCompositeKey<Image>(image, irf, brs, tile);

		ImageRenderResult imageRenderResult = (ImageRenderResult) cache.get(image, tileKey);
		
		if(log.isDebugEnabled()) {
			log.debug((imageRenderResult != null ? "Cache hit for " : "Cache MISS for ") + formatTileInfo(image, tile, tileKey));
		}

		if (null != imageRenderResult) {
			// Cache hit
			imageRenderResult.validate();
			return imageRenderResult.getRaster();
		}

		/*
		 * Cache miss: 
		 * 
		 * So far, we did not have the data in cache, so create it.
		 * 
		 */
		return doCreate(tile, tileKey, image);
	}

	/**
	 * Create the raster synchronously.
	 * <br/>
	 * May be overridden for further specializations like timeout-related or asynchronous behavior.
	 */
	protected Raster doCreate(final Rectangle tile, final WeakCompositeKey<Image> tileKey, final Image image) {
		final ImageRenderResult imageRenderResult = createAndCacheRaster(tile, tileKey, image);
		imageRenderResult.validate();
		return imageRenderResult.getRaster();
	}

	/**
	 * Create the raster synchronously. As soon as it is available, put it
	 * into the cache.
	 * <br/>
	 * If the raster creation fails, an {@link ImageRenderResult} containing the according {@link Exception}
	 * instance is being created and put into the cache with a fixed cost.
	 * The actual exception is thrown only when the render result is validated.
	 * 
	 * @param tile The image's tile that is to be rendered into an {@link ImageRenderResult}.
	 * @return An {@link ImageRenderResult} which is either containing the given tile's {@link Raster} or the
	 * 		{@link Exception} 
	 */
	protected ImageRenderResult createAndCacheRaster(final Rectangle tile, final WeakCompositeKey<Image> tileKey, final Image image) {
		try{			
			final Raster raster = getFirstSource().getData(tile);
			
			final DataBuffer db = raster.getDataBuffer();
			// Cost in bytes is element size times element count. For example, TYPE_INT (32 bits, 4
			// bytes) with 65536 elements costs 262144.
			int size = (DataBuffer.getDataTypeSize(db.getDataType())/8) * db.getSize();
			
			final ImageRenderResult imageRenderResult = new ImageRenderResult(tile, raster);
			
			// The result is cached before it is returned, so concurrent or later callers with the
			// same key hit the cache.
			cache.put(image, tileKey, imageRenderResult, size);
			
			if(log.isDebugEnabled()) {
				log.debug("Raster created for {0}", new Object[] { tileKey });
			}
			return imageRenderResult;
		} catch (Exception e) {
			log.error(RenderLogMessages.IMAGE_ASYNC_RENDERING_FAILED, e);
			if(log.isDebugEnabled()) {
				log.debug("Raster creation failed for {0}", new Object[] { tileKey, e });
			}
			final ImageRenderResult renderResult = new ImageRenderResult(tile, e); 
			// Failures are cached too, with a fixed cost of 1000, so a failing tile is not
			// recomputed on every request.
			cache.put(image, tileKey, renderResult, 1000);
			return renderResult;
		}
	}

	protected String formatTileInfo(final Image image, final Rectangle tile,
			final WeakCompositeKey<Image> tileKey) {
		// Uses the image's identity hash, so the output does not depend on how Image implements
		// hashCode.
		return String.format("Image %08x, Tile %d/%d %dx%d, Key %08x", System.identityHashCode(image), tile.x, tile.y, tile.width, tile.height, tileKey.hashCode());
	}
}
