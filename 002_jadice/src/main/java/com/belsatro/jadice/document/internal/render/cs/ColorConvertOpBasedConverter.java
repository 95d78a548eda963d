package com.belsatro.jadice.document.internal.render.cs;

import com.belsatro.jadice.document.internal.mm.CompositeKey;
import com.belsatro.jadice.document.internal.render.ColorRenderSettings;
import com.belsatro.util.mm.Cache;
import com.belsatro.util.mm.CacheManager;

import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.ColorConvertOp;
import java.io.IOException;

/**
 * Base class for all converter implementations that make use of the Java internal {@link java.awt.image.ColorConvertOp} class.
 */
abstract public class ColorConvertOpBasedConverter extends ColorSpaceConverter {

  /**
   * Get an Operation for converting from <code>srcColorSpace</code> to <code>dstColorSpace</code> consulting the cache.
   * 
   * @param srcColorSpace source color space
   * @param dstColorSpace destination color space
   * @param hints rendering hints. Hint {@link ColorSpaceConverter#KEY_COLOR_RENDER_SETTINGS} is sought
   * @return A matching {@link java.awt.image.ColorConvertOp} instance
   * @throws IOException if there was a problem getting a suitable Operation
   */
  protected ColorConvertOp getConversionOp(ColorSpace srcColorSpace, ColorSpace dstColorSpace, RenderingHints hints)
      throws IOException {
    // Missing settings fall back to a default ColorRenderSettings, so the cache key always holds a
    // settings object.
    ColorRenderSettings settings = (ColorRenderSettings) hints.get(KEY_COLOR_RENDER_SETTINGS);
    if (null == settings) {
      settings = new ColorRenderSettings();
    }
    // Settings are part of the key, so ops built with different settings are cached apart. Other
    // hints are not part of the key, so a cached op keeps the hints it was first built with.
    CompositeKey compositeKey = createCacheKey(srcColorSpace, dstColorSpace, settings);
    Cache cache = CacheManager.get();
    ColorConvertOp cco = (ColorConvertOp) cache.get(compositeKey);
    // Only a cache miss builds a new op; later calls with an equal key reuse the cached instance.
    if (null == cco) {
      cco = createColorConvertOp(srcColorSpace, dstColorSpace, settings, hints);
      cache.put(compositeKey, cco, 1000);
    }
    return cco;
  }

  /**
   * Create a key for caching an Operation for converting from <code>srcColorSpace</code> to <code>dstColorSpace</code>
   * 
   * @param srcColorSpace source color space
   * @param dstColorSpace destination color space
   * @return a hash key for the Operation
   */
  protected CompositeKey createCacheKey(ColorSpace srcColorSpace, ColorSpace dstColorSpace, ColorRenderSettings settings) {
    return new CompositeKey(srcColorSpace, dstColorSpace, settings);
  }

  /**
   * Provide a suitable {@link java.awt.image.ColorConvertOp} instance
   * <p>
   * This method is intended to be overridden by subclasses
   * </p>
   * 
   * @param srcColorSpace source color space
   * @param dstColorSpace destination color space
   * @param renderSettings Color rendering settings
   * @param hints
   * @return A {@link java.awt.image.ColorConvertOp} instance
   * @throws IOException
   */
  abstract protected ColorConvertOp createColorConvertOp(ColorSpace srcColorSpace, ColorSpace dstColorSpace,
      ColorRenderSettings renderSettings, RenderingHints hints) throws IOException;
}
