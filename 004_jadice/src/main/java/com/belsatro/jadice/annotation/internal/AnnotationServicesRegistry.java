/*
 * Service registry that collects AbstractAnnotationFormat providers and looks them up by file
 * extension. initialize builds the underlying ServiceRegistry with that single category, registers
 * the providers, and fetches the reflective getDefaultExtensions handle that extension filters
 * use. Lookups either list all providers, for a null extension, or filter them by a
 * case-insensitive extension match; the extension listing and the default-format lookup both go
 * through that one lookup method.
 */
package com.belsatro.jadice.annotation.internal;

import com.belsatro.jadice.annotation.AbstractAnnotationFormat;
import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.internal.plugins.AbstractRegistryBase;
import com.belsatro.jadice.document.internal.plugins.RegistryInitializationPolicy;
import com.belsatro.jadice.document.internal.plugins.filter.StringCompareFilter;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Vector;

import com.belsatro.jadice.document.internal.plugins.ServiceRegistry;

/**
 * Registry for AnnotationFormatInfo
 */
public class AnnotationServicesRegistry extends AbstractRegistryBase {

  private static final Logger log = LoggerFactory.getLogger(AnnotationServicesRegistry.class);

  /**
   * Reflective handle on Format.getDefaultExtensions, set in initialize and passed to each
   * extension filter; it stays null if fetching it failed.
   */
  private Method getDefaultExtensionsMethod;

  public String[] getAllRegisteredAnnotationExtensions() {
    String[] extensions = new String[0];

    // A null extension selects every registered format, whose default extensions are flattened in
    // provider order, duplicates included.
    final Iterator<AbstractAnnotationFormat> formatInfos = getAnnotationFormatInfoForExtension(null);

    if (formatInfos != null) {
      final Vector<String> extVec = new Vector<String>();
      while (formatInfos.hasNext()) {
        final String[] s = formatInfos.next().getDefaultExtensions();
        for (int j = 0; j < s.length; j++) {
          extVec.add(s[j]);
        }
      }
      // With no extensions found, the empty array created above is returned instead of null.
      if (extVec.size() != 0) {
        extensions = extVec.toArray(new String[extVec.size()]);
      }
    }

    return extensions;
  }

  /**
   * Returns an iterator for the annotation format info which can read a file with the giving extension.
   * 
   * @param extension
   *          the file extension
   * 
   * @return the annotation format info
   */
  public Iterator<AbstractAnnotationFormat> getAnnotationFormatInfoForExtension(
      final String extension) {

    // Reports access before reg is set; this method does not assign it.
    if (log.isErrorEnabled() && reg == null) {
      log.error("access to the registry before it has been initalized");
    }
    if (extension != null) {
      // The filter compares the extension against each provider's getDefaultExtensions result,
      // ignoring case.
      return reg.getServiceProviders(AbstractAnnotationFormat.class, new StringCompareFilter(
          extension, getDefaultExtensionsMethod, true)/* ignoreCase */, false);
    }
    return reg.getServiceProviders(AbstractAnnotationFormat.class, false);

  }

  /**
   * Returns the default annotation format info for the specified extension
   * 
   * @param extension
   *          the file extension
   * 
   * @return the annotation format info or <code>null</code> if nothing found
   */
  public AbstractAnnotationFormat getDefaultAnnotationFormatInfoForExtension(
      final String extension) {

    final Iterator<AbstractAnnotationFormat> formatIt = getAnnotationFormatInfoForExtension(extension);
    // The first provider in registry order counts as the default; null when nothing matches.
    if (formatIt != null && formatIt.hasNext()) {
      return formatIt.next();
    }
    return null;
  }

  @Override
  protected RegistryInitializationPolicy getInitalizationPolicy() {
    return RegistryInitializationPolicy.FIRST_DIRECT_ACCESS;
  }

  @Override
  protected void initialize() {
    final Vector<Class<?>> categories = new Vector<Class<?>>();
    categories.add(AbstractAnnotationFormat.class);

    reg = new ServiceRegistry(categories.iterator());
    registerProviders(categories);

    try {
      // Retrieve some inspections method handles
      getDefaultExtensionsMethod = Format.class.getMethod("getDefaultExtensions");
    } catch (final Throwable t) {
      // A failure is logged as fatal but not rethrown, leaving getDefaultExtensionsMethod null.
      log.fatal("unable to fetch checking Method handles", t);
    }

  }

}
