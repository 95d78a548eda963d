package com.belsatro.jadice.document.render;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Pages;
import com.belsatro.jadice.document.internal.mm.CompositeKey;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.render.GraphicsContext;
import com.belsatro.jadice.document.internal.render.GraphicsContextRenderer;
import com.belsatro.jadice.document.internal.render.RenderLogMessages;
import com.belsatro.jadice.document.internal.render.j2d.Graphics2DBridge;
import com.belsatro.jadice.document.internal.render.strategies.BasicRenderStrategy;
import com.belsatro.util.concurrent.tasks.AbstractTask;
import com.belsatro.util.concurrent.tasks.TaskExecutor;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;
import com.belsatro.util.mm.CacheManager;
import com.belsatro.util.mm.LRUCache;
import com.belsatro.util.swing.IconManager;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.util.ConcurrentModificationException;

/**
 * Provides acccess to a thumbnail image for a certain {@link Page}. The thumbnail image is only rendered when necessary.
 * Successfully rendered thumbnails will be cached in the {@link CacheManager} or in a private {@link LRUCache}.
 */
public final class DefaultThumbnailProvider implements ThumbnailProvider {

	/** The maximum image width and height measured in pixels; images exceeding both limits will not be rendered. */
	private static final int MAX_IMAGE_SIZE = 1000;

	/** Total cache size for caching thumbnails. */
	private static final int CACHE_SIZE = 0x400000;

	/** Maximum number of entries in the private LRU */
	private static final int CACHE_ENTRIES = 250;

	/** The logger instance. */
	private static final QualifiedLogger LOGGER = LoggerFactory.getQualifiedLogger(DefaultThumbnailProvider.class);

	/**
	 * Created eagerly at class load. All callers share this instance and therefore its cache
	 * setting.
	 */
	private static DefaultThumbnailProvider instance = new DefaultThumbnailProvider();

	/** A rendered thumbnail image together with the modification count of its page at render time. */
	final class Thumbnail {

		final Page page;
		final long modCount;
		final BufferedImage image;

		public Thumbnail(final Page page, BufferedImage image, long modCount) {
			this.page = page;
			this.modCount = modCount;
			this.image = image;
		}

		public Thumbnail(final Page page, RenderControls renderControls) throws Exception {
			this.page = page;
			// The modification count is read before rendering, so a change during rendering makes
			// the result invalid at once.
			this.modCount = page.getModCount();
			this.image = createThumbnail(page, renderControls);
		}

		/** Determines whether the page has been modified since this Snapshot was created. */
		boolean isStillValid() {

			// Valid while the page's modification count has not moved past the count read before
			// rendering.
			return page.getModCount() <= modCount;
		}
	}

	public static final synchronized ThumbnailProvider getInstance() {

		return instance;
	}

	private DefaultThumbnailProvider() {

		// nothing to setup
	}

	private BufferedImage createThumbnail(final Page page, final RenderControls renderControls) throws Exception {

		final Dimension renderedSize = Pages.getRenderedSize(page, renderControls);

		// Skipped only when both sides exceed the limit: 2000x500 is rendered, 1001x1001 is not.
		if (renderedSize.width > MAX_IMAGE_SIZE && renderedSize.height > MAX_IMAGE_SIZE) {
			// don't render things that might throw OutOfMemoryExceptions
			return null;
		}

		if (renderedSize.width > 0 && renderedSize.height > 0) {

			// New pixels start black and this type has no alpha, hence the white fill below as
			// page background.
			final BufferedImage image = new BufferedImage(renderedSize.width, renderedSize.height, BufferedImage.TYPE_3BYTE_BGR);
			final GraphicsContext context = new Graphics2DBridge((Graphics2D) image.getGraphics());

			context.setClip(0, 0, renderedSize.width, renderedSize.height);
			context.setColor(Color.WHITE);
			context.fillRect(0, 0, renderedSize.width, renderedSize.height);

			// On ConcurrentModificationException the thumbnail is rendered again into a new image,
			// until one render completes. The finally block still disposes this context.
			try {
				graphicsContextRenderer.render(page, context, renderControls);
			} catch (final ConcurrentModificationException cme) {
				// the page was modified concurrently while rendering, so just try and re-render
				return createThumbnail(page, renderControls);
			} finally {
				context.dispose();
			}

			return image;

		} else {
			// A zero or negative size yields null, which is never cached.
			return null;
		}

	}

	private void putIntoCache(final Page page, final RenderControls renderControls, final Thumbnail thumbnail) {

		final DataBuffer db = thumbnail.image.getData().getDataBuffer();
		// Size in bits plus 100. For example, a 100x50 TYPE_3BYTE_BGR image has 15000 byte
		// elements, so 15000*8+100 = 120100.
		final int size = db.getSize() * DataBuffer.getDataTypeSize(db.getDataType()) + 100;

		final LRUCache cache = thumbnailCache;
		if (null != cache) {
			// The private cache keys on class, page and controls together. The CacheManager path
			// passes the page separately and keys on class plus controls.
			cache.put(new CompositeKey(getClass(), page, renderControls), thumbnail, size);
		} else {
			CacheManager.get().put(page, new CompositeKey(getClass(), renderControls), thumbnail, size);
		}
	}

	private Thumbnail getFromCache(final Page page, final RenderControls renderControls) {

		final Thumbnail thumbnail;

		if (null != thumbnailCache) {
			thumbnail = (Thumbnail) thumbnailCache.get(new CompositeKey(getClass(), page, renderControls));
		} else {
			thumbnail = (Thumbnail) CacheManager.get().get(page, new CompositeKey(getClass(), renderControls));
		}

		if (null != thumbnail) {
			return thumbnail;
		} else {
			return null;
		}
	}

	private final GraphicsContextRenderer graphicsContextRenderer = new GraphicsContextRenderer(new BasicRenderStrategy());

	private LRUCache thumbnailCache;

	@Override
	public RenderedImage getThumbnail(final Page page, TaskExecutor<Page> executor, final RenderControls renderControls, final boolean renderIfNotPresent) {

		// try cache
		BufferedImage result = null;
		final Thumbnail thumbnail = getFromCache(page, renderControls);
		if (thumbnail != null) {
			if (thumbnail.isStillValid()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Cache hit for thumbnail for Page@" + System.identityHashCode(page));
				}
				return thumbnail.image;
			} else {
				LOGGER.debug("Thumbnail found in cache, but no longer valid Page@" + System.identityHashCode(page));
				// keep the out-of-date image as interim result while a new one is rendered asynchronously
				result = thumbnail.image;
			}
		}

		// With rendering not requested, a stale cached image is not returned either; the caller
		// gets null.
		if (!renderIfNotPresent) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Thumbnail not cached, but also not instructed to create one for Page@" + System.identityHashCode(page));
			}
			return null;
		}

		final Dimension imgSize = Pages.getRenderedSize(page, renderControls);
		
		if (imgSize.width > 0 && imgSize.height > 0) {

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Need to render thumbnail for Page@" + System.identityHashCode(page));
			}

			// Asynchronous path: returns the stale image, or null, at once. The fresh thumbnail
			// reaches callers only on a later call, through the cache.
			if (null != executor) {
				executor.execute(new AbstractTask<Page>(new CompositeKey(getClass(), page, renderControls), "Render thumbnail image") {

					@Override
					public Page call() throws Exception {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Start rendering thumbnail for Page@" + System.identityHashCode(page));
						}
						createAndCacheTile(page, renderControls);
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Completed rendering thumbnail for Page@" + System.identityHashCode(page));
						}
						return page;
					}
				});
				return result;
			} else {
				// no executor given: render synchronously
				return createAndCacheTile(page, renderControls);
			}
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Page is empty - won't render a thumbnail: Page@" + System.identityHashCode(page));
			}
			return null;
		}
	}

	private BufferedImage createAndCacheTile(final Page page, RenderControls renderControls) {

		try {
			final Thumbnail mySnap = new Thumbnail(page, renderControls);

			if (!mySnap.isStillValid()) {
				// the page was modified while rendering, so render again
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Created thumbnail no longer valid for Page@" + System.identityHashCode(page));
				}
				return createAndCacheTile(page, renderControls);
			} else {
				// A null image (oversized or empty page) is not cached, so the next request
				// renders again.
				if (null != mySnap.image) {
					putIntoCache(page, renderControls, mySnap);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Caching thumbnail for Page@" + System.identityHashCode(page));
					}
				} else if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Page not yet ready for thunbnail rendering: Page@" + System.identityHashCode(page));
				}

				return mySnap.image;
			}
		} catch (final Exception ex) {

			// On failure a blank, fully transparent image with the broken icon's dimensions is
			// cached under the current modification count. It is served until the page changes.
			LOGGER.error(RenderLogMessages.TP_CREATE_ERROR, ex);

			String iconName = "broken";
			final Image i = IconManager.getInstance(GraphicsContextRenderer.class, "/com/belsatro/jadice/document/extra-images").getImage(iconName);
			final Thumbnail result = new Thumbnail(page, new BufferedImage(i.getWidth(null), i.getHeight(null), BufferedImage.TYPE_INT_ARGB), page.getModCount());
			putIntoCache(page, renderControls, result);
			return result.image;
		}
	}

	/**
	 * Tells the thumbnail provider whether to use its own {@link LRUCache} with reduced capacity for thumbnail caching
	 * instead of the {@link CacheManager}.
	 * 
	 * @param use
	 */
	public void setUseThumbnailCache(boolean use) {

		if (use && null == thumbnailCache) {
			// One twenty-fifth of the maximum heap. With 1 GiB that is 42949672, about 1022
			// entries at 42000 each. At least 250 entries and a high-water mark of at least
			// 0x400000 apply.
			int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 25l);
			int estimatedEntries = cacheSize / 42000; // ~ the average size of a cached BufferedImage

			thumbnailCache = new LRUCache(Math.max(CACHE_ENTRIES, estimatedEntries));
			thumbnailCache.setSizeHighwaterMark(Math.max(CACHE_SIZE, cacheSize));
		} else if (!use && null != thumbnailCache) {
			// Turning the cache off discards its entries. Later lookups go to the CacheManager,
			// which never received them.
			thumbnailCache.clear();
			thumbnailCache = null;
		}
	}

	public boolean isUseThumbnailCache() {

		return thumbnailCache != null;
	}

}
