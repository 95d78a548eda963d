package com.belsatro.jadice.format.ps.internal.cmap;

import com.belsatro.jadice.document.io.IOUtils;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.ps.internal.DefaultPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;
import com.belsatro.jadice.format.ps.internal.resource.AbstractCategory;
import com.belsatro.jadice.format.ps.internal.resource.IResourceLoader;
import com.belsatro.jadice.format.ps.internal.resource.ResourceCategoryRegistry;
import com.belsatro.util.base.Strings;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;
import java.util.Iterator;

/**
 * @see IResourceLoader
 * @see DefaultPostscriptInterpreter
 */
public class CMapResourceLoader
    implements IResourceLoader {

  private static final QualifiedLogger LOG = LoggerFactory
      .getQualifiedLogger(CMapResourceLoader.class);

  /**
   * The classloader resource path
   */
  public static String CMAP_RESOURCE_PATH = "com/belsatro/jadice/format/ps/cmap/";

  /**
   * loads a cmap resource by using a SeekableInputStream. Used to load a cmap
   * which is embedded in a postscript stream but not defined. Parses the stream
   * and extracts the new cmap to the cmap resource category automatically.
   * 
   * @param postscriptStream
   */
  public PSObject loadResource(SeekableInputStream postscriptStream) throws PostscriptException {
    if (postscriptStream == null) {
      throw new PostscriptException(PostscriptException.Type.UNDEFINEDRESOURCE,
          "could not load cmap resource by stream, no stream available");
    }
    return loadResource(new DefaultPostscriptInterpreter(postscriptStream));
  }

  /**
   * loads a cmap resource by using a given pstream interpreter. Used to load a
   * cmap which is embedded in a postscript stream but not defined. Parses the
   * stream and extracts the new cmap to the cmap resource category registry
   * automatically.<br>
   * We also try to recover already parsed CMaps from errors that may occur while
   * processing broken streams of the loading stream.
   * 
   * @param postscriptInterpreter
   */

  public PSObject loadResource(DefaultPostscriptInterpreter postscriptInterpreter) {
    if (postscriptInterpreter == null) {
      throw new IllegalArgumentException("postscriptInterpreter must not be null");
    }

    try {
      // Runs the whole stream. The CMap it defines is expected to end up in the CMap resource
      // category.
      postscriptInterpreter.process();
      AbstractCategory cmapCategory = postscriptInterpreter.getResourceCategoryRegistry()
          .getCategoryForName(ResourceCategoryRegistry.CATEGORY_CMAP);
      if (cmapCategory != null && cmapCategory.size() != 0) {
        // Only the first resource the iterator yields is returned.
        CMap cmap = (CMap) cmapCategory.resourceIterator().next();
        // Only this path makes the result read-only; CMaps returned by recoverCMap are not.
        cmap.makeReadonly();
        return cmap;
      }
      // Thrown inside the try, so it is caught just below and leads to recovery instead of leaving
      // this method.
      throw new PostscriptException(PostscriptException.Type.UNDEFINEDRESOURCE,
          "could not load cmap resource from stream");
    } catch (PostscriptException e) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(CMapMessages.FAILED_LOADING, e);
      }
      // Returns null when recovery finds nothing.
      return recoverCMap(postscriptInterpreter);
    }
  }

  /**
   * Grep up every cmap definition we can find in the tables and prefer this one
   * as a fallback.
   * 
   * @param postscriptInterpreter
   */
  private CMap recoverCMap(IPostscriptInterpreter postscriptInterpreter) {
    LOG.info("Starting CMap recovery.");
    // Pops dictionaries while more than three remain, so the bottom three are never inspected. The
    // first CMap popped, the most recently pushed one, is returned.
    while (postscriptInterpreter.dictStackSize() > 3) {
      // grep up every cmap definition we can find in the tables
      PSDictionaryObject dictionary = postscriptInterpreter.dictStackPop();
      if (dictionary != null && dictionary instanceof CMap) {
        LOG.info("Found CMap on dictionary stack.");
        return (CMap) dictionary;
      }
    }
    ResourceCategoryRegistry registry = postscriptInterpreter.getResourceCategoryRegistry();
    if (registry != null) {
      // Falls back to the first CMap the registry's category yields. It may have been stored
      // before processing failed.
      AbstractCategory cmapCategory =
          registry.getCategoryForName(new PSNameObject(Strings.utf8Bytes("CMap")));
      // or some cmaps in the resource category
      if (cmapCategory != null) {
        Iterator<?> iter = cmapCategory.resourceIterator();
        while (iter.hasNext()) {
          PSObject cmap = (PSObject) iter.next();
          if (cmap != null && cmap instanceof CMap) {
            LOG.info("Found CMap in resource category. CMap might not be complete.");
            return (CMap) cmap;
          }
        }
      }
    }
    LOG.info("CMap recovery failed.");
    return null;
  }

  @Override
  public PSObject loadResource(PSNameObject name) {
    // IOException from the lookup is rethrown as UNDEFINEDRESOURCE.
    SeekableInputStream inputStream = null;
    try {
      inputStream = getCMapResourceAsStream(name.getName());
      return loadResource(inputStream);
    } catch (IOException e) {
      throw new PostscriptException(PostscriptException.Type.UNDEFINEDRESOURCE,
          "could not load resource " + name, e);
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
  }

  public SeekableInputStream getCMapResourceAsStream(String additionalResourcePath, String name)
      throws IOException {
    SeekableInputStream stream = null;
    // additionalResourcePath replaces the default prefix rather than adding to it. The name is
    // appended as is, so the prefix needs a trailing "/".
    String path =
        (additionalResourcePath == null) ? CMAP_RESOURCE_PATH : additionalResourcePath;
    path += name;
    ClassLoader loader = CMapResourceLoader.class.getClassLoader();
    // getClassLoader returns null for classes loaded by the bootstrap loader, so the system class
    // loader is used in that case.
    if (loader == null) {
      // assume system loader
      stream = IOUtils.wrap(ClassLoader.getSystemResourceAsStream(path));
    } else {
      stream = IOUtils.wrap(loader.getResourceAsStream(path));
    }
    return stream;
  }

  public SeekableInputStream getCMapResourceAsStream(String name) throws IOException {
    return getCMapResourceAsStream(null, name);
  }
}
