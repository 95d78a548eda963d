package com.belsatro.jadice.document.internal.fontmgr.load;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.fontmgr.FontData;
import com.belsatro.jadice.document.internal.fontmgr.FontStreamReference;
import com.belsatro.jadice.document.internal.fontmgr.msg.FontManagerMessages;
import com.belsatro.jadice.document.internal.model.font.IFont;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.util.base.Objects;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;
import com.belsatro.util.mm.Cache;
import com.belsatro.util.mm.CacheManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.belsatro.jadice.document.internal.plugins.ServiceRegistry;

/**
 * Discovers FontLoader service providers lazily on first use and picks a loader for a font stream
 * or identifier.
 */
public class FontLoaderRegistry {
  /** Logging instance. */
  private static final QualifiedLogger log             = LoggerFactory.getQualifiedLogger(FontLoaderRegistry.class);

  /** To indicate that the loaders list is no longer valid. */
  private volatile boolean             stale           = true;

  /**
   * Used to store the already-discovered loaders for reference. This is a gradually growing list that is cleared by {@link #refreshLoaders()}
   * .
   */
  private final List<FontLoader>       loaders         = new CopyOnWriteArrayList<FontLoader>();
  private final Map<String,FontLoader> identifierToLoaders = Collections.synchronizedMap(new HashMap<String,FontLoader>());

  /**
   * Returns the live internal list, not a copy. Being copy-on-write, it can be iterated while it
   * changes.
   */
  public List<FontLoader> getAvailableLoaders() {
    refreshLoaders();

    return loaders;
  }
  
  /**
   * Instantiate and register all of the installed services.
   */
  protected void refreshLoaders() {
    // The volatile flag lets the common path skip locking, and the second test under the lock
    // keeps two threads from both rebuilding.
    if (!stale) {
      return;
    }

    synchronized (this) {
      if (!stale) {
        return;
      }

      // Both collections are rebuilt from scratch on every refresh.
      loaders.clear();
      identifierToLoaders.clear();

      // Providers are gathered first and added in one call, so the copy-on-write list is copied
      // only once.
      List<FontLoader> tmp = new ArrayList<FontLoader>();
      Iterator<FontLoader> it = ServiceRegistry.lookupProviders(FontLoader.class);
      /* Fall back to the class loader of this class if the context class loader finds nothing */
      if (!it.hasNext()) {
        it = ServiceRegistry.lookupProviders(FontLoader.class, getClass().getClassLoader());
      }
      while (it.hasNext()) {
        tmp.add(it.next());
      }
      loaders.addAll(tmp);

      // update map of identifiers to loaders
      for (FontLoader loader : loaders) {
        // Keyed by class name, so of two loaders with the same class only the last is kept.
        identifierToLoaders.put(getIdentifier(loader), loader);
      }

      // Set last, so no thread skips the refresh before both collections are filled.
      stale = false;
    }
  }
  
  /**
   * Return a string identifying the given loader.
   */
  public String getIdentifier(FontLoader loader) {
    return loader.getClass().getName();
  }

  /**
   * Return a loader for the given typed identifier.
   * 
   * @param identifier
   *          the identifier
   * @return the according loader or null
   */
  public FontLoader getLoader(String identifier) {
    refreshLoaders();

    return identifierToLoaders.get(identifier);
  }
  
  /**
   * Tries loaders in discovery order, and the first supporting loader that loads successfully
   * wins. Returns null when none succeeds.
   */
  public IFont load(SeekableInputStream stream) throws JadiceException{
    for (FontLoader fontLoader : getAvailableLoaders()) {
      if (fontLoader.supports(stream)) {
        try {
          /* In case supports moves the stream offset, we reset it. */
          stream.seek(0);
          return fontLoader.load(stream);
        } catch (IOException e) {
          log.error(FontManagerMessages.IO_ERROR, e);
        } catch (JadiceException e) {
          // A missing external resource is passed to the caller. Any other loader error ends the
          // search, and null is returned.
          if(FontManagerMessages.MISSING_EXTERNAL_FONT_RESOURCE.equals(e.getMessageID())){
            throw e;
          } else {
            log.error(FontManagerMessages.FONT_LOADING_FAILED, e);
            break;
          }
        }
      }
      // Rewinds after every loader, including one that failed, so the next supports check reads
      // from offset 0. If the rewind fails, the search stops and null is returned.
      try {
        /* In case supports moves the stream offset, we reset it. */
        stream.seek(0);
      } catch (IOException e) {
        log.error(FontManagerMessages.STREAM_SEEK0_FAILED, e);
        break;
      }
    }
    return null;
  }
  
  /**
   * Loaded fonts are cached under data.toString(), so FontData with equal string forms share one
   * font.
   */
  public IFont load(FontData data) throws JadiceException{
    Objects.assertNotNull("FontDate to load", data);
    
    Cache fontCache = CacheManager.getDefault();
    String cacheKey = data.toString();
    
    Object cacheEntry = fontCache.get(cacheKey);

    // A null entry or one of another type falls through to loading.
    if (cacheEntry instanceof IFont) {
      return (IFont) cacheEntry;
    }
    
    FontLoader loader = getLoader(data.getFontLoaderIdentifier());
    
    SeekableInputStream stream = null;
    try {
      stream = data.getFontStreamReference().createStream();
      IFont result = loader.load(stream);
      fontCache.put(cacheKey, result, 1024);
      return result;
    } catch (IOException e) {
      log.error(FontManagerMessages.IO_ERROR, e);
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException ignore) {
          /* Intentionally ignore. */
        }
      }
    } catch (JadiceException e) {
      // Same rule as stream loading: only a missing external resource propagates, and every other
      // failure yields null.
      if(FontManagerMessages.MISSING_EXTERNAL_FONT_RESOURCE.equals(e.getMessageID())){
        throw e;
      } else {
        log.error(FontManagerMessages.FONT_LOADING_FAILED, e);
        if (stream != null) {
          try {
            stream.close();
          } catch (IOException ignore) {
            /* Intentionally ignore. */
          }
        }
      }
    }
    
    return null;
  }
  
  /**
   * Detects the corresponding {@link FontLoader} identifier for the font data found at the passed stream. The first {@link FontLoader}
   * instance in the list returned by {@link #getAvailableLoaders()} returning <code>true</code> on {@link FontLoader#supports(SeekableInputStream)}
   * wins.
   * 
   * @param stream
   *          The font stream to detect the FontLoader for.
   * 
   * @return the {@link FontLoader} instance fitting the passed font stream. Otherwise <code>null</code>.
   */
  public FontLoader detectFontLoader(SeekableInputStream stream) {
    // Rewinds after each rejecting loader so the next one reads from the start. The accepting
    // loader leaves the stream wherever supports put it.
    for(FontLoader loader : getAvailableLoaders()) {
      if(loader.supports(stream)) {
        return loader;
      } else {
        try {
          stream.seek(0);
        } catch (IOException ioe) {
          log.error(FontManagerMessages.IO_ERROR, ioe);
          return null;
        }
      }
    }
    
    return null;
  }
  
  /**
   * Detects the corresponding {@link FontLoader} identifier for the font data found in the passed {@link FontStreamReference}. The first
   * {@link FontLoader} instance in the list returned by {@link #getAvailableLoaders()} returning <code>true</code> on {@link FontLoader#supports(SeekableInputStream)}
   * wins.
   * 
   * @param ref
   *          The {@link FontStreamReference} instance holding the font data stream
   * @return the {@link FontLoader} instance fitting the font stream offered by the resp. {@link FontStreamReference}. Otherwise
   *         <code>null</code>.
   */
  public FontLoader detectFontLoader(FontStreamReference ref) {
    // The probe stream is always closed here, so callers get only the loader, never a positioned
    // stream.
    SeekableInputStream stream = null;
    try {
      stream = ref.createStream();
      return detectFontLoader(stream);
    } catch (IOException ioe) {
      log.error(FontManagerMessages.IO_ERROR, ioe);
    } finally {
      if(stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
          /* Ignore */
        }
      }
    }
    return null;
  }
  
  /**
   * I/O errors while opening or probing count as unsupported.
   */
  public boolean isFormatSupported(FontStreamReference ref) {
    return detectFontLoader(ref) != null;
  }
  
  /**
   * Discovery runs first, so the added loader goes after all discovered ones and is tried last. It
   * replaces any map entry with the same class name.
   */
  public void register(FontLoader loader){
    getAvailableLoaders().add(loader);
    identifierToLoaders.put(getIdentifier(loader), loader);
  }
}
