package com.belsatro.jadice.document;

import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.jadice.document.internal.model.RenderRoot;
import com.belsatro.jadice.document.internal.render.RenderLogMessages;
import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.util.FloatDimension;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;
import com.belsatro.util.mm.CacheManager;

import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>A partial default implementation of {@link PageSegment}. This class implements:
 * <ul>
 * <li> a default lazy {@link #getProperties() user properties} container</li>
 * <li>a default implementation of {@link #getId()}</li>
 * <li>a central {@link #getSource()} field which SHOULD refer to the readers
 * {@link FormatReaderProcessor#processPageSegment(PageSegment, int, DocumentLayer, Map, Metadata) processPageSegment} method.</li>  
 * <li>a cached {@link #createRendering() rendering} which is created by {@link #doCreateCacheableRendering()}.</li>
 * </ul>
 * </p>
 * 
 */
public abstract class AbstractPageSegment implements PageSegment, RenderRoot
{
  private Permissions<PageSegment> permissions;
  private Map<String, Object> userProperties;
  private PageSegmentSource source;
  protected String id;
  protected Format format;

  /**
   * The key for retrieving the cached rendering of this pageSegment <br>
   * <ul>
   * <li>being {@link String}, to be harmonized with string based {@link DefaultFeature fetures}.</li>
   * <li>final to simplify monitoring the cache implementation and decouple it from possible further identical keys
   * defined elsewhere.</li>
   * <li>visible to everyone inheriting from {@link AbstractPageSegment}.</li>
   * <li>non-null, since a neat standalone debug output of a cache entry requires an entry key!</li>
   * </ul>
   * 
   * <p>
   * <strong>DO NOT CHANGE THAT FIELD'S VALUE!</strong>
   * </p>
   */
  protected static final Object CACHE_KEY_CONTENTS = "CachedContents";

  /** the logger of this class */
  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(AbstractPageSegment.class);

  /** the debug only ID generator */
  private static AtomicLong ID_GENERATOR = new AtomicLong();

  /** {@inheritDoc} */
  public PageSegmentSource getSource()
  {
    return source;
  }

  /** Sets the pageSegment source for this pageSegment */
  protected void setSource(final PageSegmentSource source)
  {
    this.source = source;
  }

  public Resolution getResolution()
  {
    return new Resolution();
  }

  /**
   * Returns the size for this pageSegment. This method will lazily call {@link #createRendering()} to determine the
   * pageSegment's {@link Rectangle2D#getBounds2D() bounds} and will return the upper integer values of those bounds'
   * dimension in the width and height.
   * 
   * @return the size in only finite values {@link Dimension2D} with integer values, constrainted >= 1.0F / >= 1.0F
   */
  public Dimension2D getSize()
  {
    // This may build and cache the rendering as a side effect.
    final RenderElement renderElement = createRendering();

    // create a (for this method) suitable dimension...
    final Dimension2D working = new FloatDimension(1.0F, 1.0F);
    // ...and fit it to this pageSegment's size
    if (renderElement != null)
    {
      final Rectangle2D bounds = renderElement.getBoundingBox();
      // Each side is rounded up and held at no less than 1. For example, bounds of 12.3 x 0.4 give
      // 13 x 1, and empty bounds give 1 x 1.
      working.setSize(Math.max(working.getWidth(), Math.ceil(bounds.getWidth())), Math.max(working.getHeight(), Math.ceil(bounds
                                                                                                                          .getHeight())));
    }
    return working;
  }

  /**
   * Returns the bounds for this pageSegment. This method will start at [0,0] as upper left corner and fit the
   * dimension.
   * 
   * @see #getSize()
   */
  public Rectangle2D getBounds()
  {
    final Dimension2D dimension = getSize();
    return new Rectangle2D.Float(0.0F, 0.0F, (float)dimension.getWidth(), (float)dimension.getHeight());
  }

  @Override
  public String toString()
  {
    return "A page segment with base format " + (format == null ? "undefined" : format);
  }

  protected CacheableRendering getCachedRendering()
  {
    // check if we have the rendering already...
    final Object cachedRendering = CacheManager.get().get(this, CACHE_KEY_CONTENTS);

    // The cache is keyed by this segment plus CACHE_KEY_CONTENTS. An entry of another type under
    // that key is treated as absent.
    if (cachedRendering != null && cachedRendering instanceof CacheableRendering)
    {
      return (CacheableRendering)cachedRendering;
    }

    return null;
  }

  /**
   * Returns whether a valid rendering of this page segment is cached.
   */
  public boolean isInitialized()
  {
    final CacheableRendering cachedRendering = getCachedRendering();

    // This only looks at the cache and never triggers creation.
    return null != cachedRendering && cachedRendering.isValid();
  }

  /** {@inheritDoc} */
  public RenderElement createRendering()
  {
    // The first lookup runs without locking. On a miss, the lookup is repeated under the segment's
    // monitor, so concurrent callers build the rendering once and the others pick it up from the
    // cache.
    CacheableRendering element = getCachedRendering();

    if (element != null && element.isValid())
    {
      if (log.isDebugEnabled())
        log.debug("Cache hit for rendering of " + this);
    }
    else
      synchronized (this)
      {
        // re-fetch from cache
        element = getCachedRendering();
        if (null == element || !element.isValid())
        {
          if (log.isDebugEnabled())
            log.debug("Cache MISS for rendering of " + this);

          // create the rendering if necessary.
          try
          {
            element = doCreateCacheableRendering();
            if (log.isDebugEnabled())
              log.debug("Rendering of " + this + " created.");
          }
          catch (final Error exception)
          {
            // cache a broken image, then rethrow the error
            log.fatal(RenderLogMessages.RE_INIT_ERROR, exception);
            // The finally block caches the broken image before the Error propagates. Later calls
            // get it from the cache instead of retrying.
            element = new CacheableRendering(Image.createBrokenImage(), 10);
            throw exception;
          }
          catch (final Exception exception)
          {
            log.fatal(RenderLogMessages.RE_INIT_ERROR, exception);

            // Exceptions are not rethrown, so the caller receives the broken image.
            element = new CacheableRendering(Image.createBrokenImage(), 10);
          }
          finally
          {
            // after the initialization has been run, cache the cacheable contents as RenderElement.
            if (null != element)
            {
              // If doCreateCacheableRendering returns null, nothing is cached. An empty Container
              // is then returned, and the next call tries again.
              CacheManager.get().put(this, CACHE_KEY_CONTENTS, element, element.getEstimatedSize());
            }
          }
        }
      }
    // fall back to an empty container if no rendering is available
    return element != null ? element.getRendering() : new Container();
  }

  /**
   * An auxilliary class to store {@link RenderElement}s besides anotation data in the cache
   */
  protected static class CacheableRendering
  {
    private final RenderElement rendering;
    private final int estimatedSize;
    private final String description;

    /**
     * Constructs a new cacheable rendering for the given rendering and the estimated size
     * 
     * @param rendering
     *          the rendering to cache
     * @param estimatedSize
     *          the estimated size of the rendering
     */
    public CacheableRendering(final RenderElement rendering, final int estimatedSize)
    {
      this(rendering, estimatedSize, null);
    }

    /**
     * Constructs a new cacheable rendering for the given rendering and the estimated size
     * 
     * @param rendering
     *          the rendering to cache
     * @param estimatedSize
     *          the estimated size of the rendering
     */
    public CacheableRendering(final RenderElement rendering, final int estimatedSize, final String description)
    {
      this.rendering = rendering;
      this.estimatedSize = estimatedSize;
      this.description = description;
    }

    /**
     * returns the estimated size of the rendering in bytes
     * 
     * @return the estimated size of the rendering in bytes
     */
    public int getEstimatedSize()
    {
      return estimatedSize;
    }

    /**
     * returns the rendering for this cacheable rendering.
     * 
     * @return the passed rendering
     */
    public RenderElement getRendering()
    {
      return rendering;
    }

    /**
     * Returns the description of this CacheableRendering
     * 
     * @return the descriptive string, iOTW type simplename or an given custom identifier
     */
    @Override
    public String toString()
    {
      return description == null ? "CacheableRendering" : description;
    }

    /**
     * Checks if the associated rendering is valid.
     * 
     * @return <code>true</code>, if the rendering is valid, <code>false</code> otherwise.
     */
    public boolean isValid()
    {
      // This is always true here. A subclass returning false makes createRendering rebuild the
      // rendering on its next call.
      return true;
    }
  }

  /**
   * Simple template method that can be overridden by the concrete implementation of {@link AbstractPageSegment}
   * 
   * @throws JadiceException
   */
  protected CacheableRendering doCreateCacheableRendering() throws JadiceException
  {
    // The default is an empty Container with a nominal estimated size of 10.
    return new CacheableRendering(new Container(), 10);
  }

  /** {@inheritDoc} */
  public Metadata getMetadata()
  {
    return null;
  }

  /** {@inheritDoc} */
  public Map<String, Object> getProperties()
  {
    if (null == userProperties)
    {
      // This is a plain concurrent map created on first access. Unlike page properties, its
      // changes fire no events.
      userProperties = new ConcurrentHashMap<String, Object>();
    }

    return userProperties;
  }

  /**
   * Returns an identifier for the page segment that SHOULD be unique for the document it belongs to, or any other
   * conceptual group if this page segment instance does not belong to a document. This implementation returns an id
   * with which the lifecycle of the object can be traced for debugging purposes.
   * 
   * @return any string identifying that {@link PageSegment}.
   */
  public String getId()
  {
    if (null == id)
    {
      // The id is assigned on the first call, so the number follows the order of first getId
      // calls, not construction order. Subclasses may set id directly instead.
      id = "PageSegment" + ID_GENERATOR.incrementAndGet();
    }

    return id;
  }

  /** This implementation always returns <code>false</code>. */
  public boolean isAuxiliary()
  {
    return false;
  }

  /** {@inheritDoc} */
  public Permissions<PageSegment> getPermissions()
  {
    if (null == permissions)
    {
      permissions = new Permissions<PageSegment>();
    }

    return permissions;
  }
}
