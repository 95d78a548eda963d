/*
 * Copies settings from a PreferenceStore into process-wide static defaults: cache manager,
 * thumbnail provider, stream classes, filter type and format priorities. configure runs these
 * steps in a fixed order. It then registers configurers for the JPEG and text reader settings,
 * which read the store only when those settings objects are configured later. Most steps fall back
 * to a built-in default when a key is missing.
 */
package com.belsatro.jadice.document.internal;

import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.FormatRegistry;
import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.jadice.document.config.ComponentConfigurer;
import com.belsatro.jadice.document.config.Jadice;
import com.belsatro.jadice.document.config.PropertiesConfigurer;
import com.belsatro.jadice.document.io.FileCacheInputStream;
import com.belsatro.jadice.document.io.IOUtils;
import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.document.render.DefaultThumbnailProvider;
import com.belsatro.jadice.document.render.FilterType;
import com.belsatro.jadice.format.imageio.ImageIOJPEGReaderSettings;
import com.belsatro.jadice.format.text.TextReaderSettings;
import com.belsatro.util.base.Numbers;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.mm.AdaptiveSizeManagementStrategy;
import com.belsatro.util.mm.CacheManager;
import com.belsatro.util.mm.LRUCache;
import com.belsatro.util.preferences.PreferenceStore;

/**
 * Jadice Viewer configurator
 */
public class PropertiesConfigurerImpl implements PropertiesConfigurer {
	private static final Logger LOGGER = LoggerFactory.getLogger(PropertiesConfigurerImpl.class);

	public void configure(final PreferenceStore ps) {
		configureCache(ps);
		configureDefaultThumbnailProvider(ps);
		configureFileCacheInputStream(ps);
		configureMemoryInputStream(ps);
		configureReader(ps);
		configureFilterType(ps);
		configureFormatRegistry(ps);

		Jadice.registerComponentConfigurer(new ComponentConfigurer<ImageIOJPEGReaderSettings>() {
			public void configure(ImageIOJPEGReaderSettings s) {
				// Multi-JPEG support is switched on only for values above 1, so the default of 1
				// leaves it off.
				s.setSupportMultipleJPEGs(ps.getPreferenceAsInt("jadice.viewer.imageIO.jpeg.multi", 1) > 1);
			}
		}, ImageIOJPEGReaderSettings.class);
		
		Jadice.registerComponentConfigurer(new ComponentConfigurer<TextReaderSettings>() {
			public void configure(TextReaderSettings s) {
				// The values pass through Numbers.clamp with bounds 1..500 and 1..1000; the
				// defaults of 500 and 60 already lie within those bounds.
				s.setCharsPerLine(Numbers.clamp(ps.getPreferenceAsInt("jadice.viewer.ASCII-text.maxCharsPerLine", 500), 1, 500));
				s.setLinesPerPage(Numbers.clamp(ps.getPreferenceAsInt("jadice.viewer.ASCII-text.maxLinesPerPage", 60), 1, 1000));
			}
		}, TextReaderSettings.class);
	}

	/**
	 * Evaluated once at class load, so only snapshot builds get the adaptive size strategy.
	 */
	private static final boolean ENABLE_ADAPTIVESIZE_MANAGEMENT_STRATEGY = ProductInformation.isSnapshot();

	protected void configureCache(PreferenceStore pr) {
		// 1. create the cache
		LRUCache lruCache = new LRUCache(pr.getPreferenceAsInt("jadice.viewer.cache.maxNumberOfCacheEntries", 3000));

		// 2. configure maximumExpiryObjectCountRatio
		try {
			// A rejected ratio is only logged, and the cache keeps its previous ratio.
			lruCache.setExpiryObjectCountRatio(pr.getPreferenceAsInt("jadice.viewer.cache.maximumExpiryObjectCountRatio", 10));
		} catch (IllegalArgumentException iae) {
			if (LOGGER.isErrorEnabled()) {
				LOGGER.error("Predefined maximumExpiryObjectCountRatio not accepted.");
			}
		}

		// 3. configure sizeHighwaterMark:
		int sizeHighwaterMark = pr.getPreferenceAsInt("jadice.viewer.cache.sizeHighwaterMark", -1);
		// A negative or missing absolute mark falls back to a percentage of the maximum heap, 10
		// by default. With a 1 GiB heap this gives 1073741824 / 100 * 10 = 107374182; the min
		// keeps the result within int range.
		if (sizeHighwaterMark < 0) {
			int percent = pr.getPreferenceAsInt("jadice.viewer.cache.sizeHighwaterMarkPercent", -1);
			if (percent < 0) {
				percent = 10; // set default
			}
			sizeHighwaterMark = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 100.0 * percent);
		}
		// A result of 0, whether set directly or from 0 percent, leaves the cache's own mark
		// unchanged.
		if (sizeHighwaterMark > 0) {
			lruCache.setSizeHighwaterMark(sizeHighwaterMark);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("set highwater Mark to : " + sizeHighwaterMark);
			}
		}

		// 4. configure minimum Expiry Age
		int minimumExpiryAge = pr.getPreferenceAsInt("jadice.viewer.cache.minimumExpiryAge", -1);
		// Only positive ages are applied; the default of -1 keeps the cache's setting.
		if (minimumExpiryAge > 0) {
			lruCache.setMinimumExpiryAge(minimumExpiryAge);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("set min exp Age to : " + minimumExpiryAge);
			}
		}

		// 5. deactivate memorycheck
		lruCache.setMemoryCheckEnabled(false);

		if (ENABLE_ADAPTIVESIZE_MANAGEMENT_STRATEGY) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Attention: Apply AdaptiveSizeManagementStrategy to LRUCache.");
			}
			lruCache.setSizeManagementStrategy(new AdaptiveSizeManagementStrategy(lruCache));
		}
		// The cache is installed as the default only after every setting above has been applied.
		CacheManager.setDefault(lruCache);
	}

	protected void configureFormatRegistry(PreferenceStore pr) {
		// Allow to reorder the format registry.
		for (Format format : FormatRegistry.getFormatInformation()) {
			// Only the first occurrence? No: replace removes every "Format" in the simple name, so
			// a class named PDFFormat reads jadice.format.PDF.priority.
			String key = "jadice.format." + format.getClass().getSimpleName().replace("Format", "") + ".priority";

			// A priority changes only when its key is present; otherwise the registry order is
			// left unchanged.
			if (pr.getPreference(key, null) != null) {
				FormatRegistry.setPriority(format, pr.getPreferenceAsInt(key, format.getPriority()));
			}
		}
	}

	protected void configureFilterType(PreferenceStore pr) {
		// An empty or blank value keeps the current default filter.
		final String downscaleFilter = pr.getPreferenceAsString("jadice.viewer.imaging.downscaleFilter", "").trim();

		if (downscaleFilter.length() > 0) {
			try {
				// valueOf needs an exact constant name. Any failure is logged, and the previously
				// set default stays in effect.
				FilterType.setDefaultFilterType(FilterType.valueOf(downscaleFilter));
			} catch (Exception e) {

				LoggerFactory
					.getLogger(FilterType.class)
					.error(
						"Could not accept the defined downscale filter. The filter name >>>"
						+ downscaleFilter + "<<< is invalid. Use Triangle filter instead.",
						e);
			}
		}
	}

	protected void configureReader(PreferenceStore pr) {
		IOUtils.setTryFileCaching(pr.getPreferenceAsBoolean("jadice.io.forceTempFileBuffering", true));
	}

	protected void configureMemoryInputStream(PreferenceStore pr) {
		MemoryInputStream.setDefaultBlockSize(pr.getPreferenceAsInt("jadice.io.memoryInputStream.blocksize", 2048));
	}

	protected void configureFileCacheInputStream(PreferenceStore pr) {
		FileCacheInputStream.setDeleteStaleCacheFiles(pr.getPreferenceAsBoolean("jadice.viewer.delete-overaged-tmps", false));
		// The lifetime is configured in days and converted to seconds: the default of 1 gives
		// 86400.
		FileCacheInputStream.setCacheFileTimeToLiveSeconds(pr.getPreferenceAsInt("jadice.viewer.overaged-tmps-lifetime", 1) * 60 * 60 * 24);
		FileCacheInputStream.setDefaultReadAhead(pr.getPreferenceAsInt("jadice.io.fileCacheInputStream.read-ahead", 16384));
		// When the key is missing, null is passed as the cache path.
		FileCacheInputStream.setDefaultCachePath(pr.getPreferenceAsString("jadice.viewer.tmps-path", null));
	}

	protected void configureDefaultThumbnailProvider(PreferenceStore pr) {
		// The cast throws ClassCastException if getInstance returns any other provider type.
		DefaultThumbnailProvider dfp = (DefaultThumbnailProvider) DefaultThumbnailProvider.getInstance();		
		dfp.setUseThumbnailCache(pr.getPreferenceAsBoolean("jadice.viewer.thumbnail-cache-enabled", false));

	}
}
