package com.belsatro.jadice.document;

import com.belsatro.jadice.document.internal.LogMessages;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

import javax.activation.MimeType;

/**
 * This is the link to jadice document's supported file formats.
 */
public class FormatRegistry {

  /**
   * Iterator for external formats
   */
  private static class ExternalFormatInfoIterator implements Iterator<String> {

    /**
     * Looked up lazily on the first hasNext(). The lookup stops at the first source that yields at
     * least one resource, so resources from later class loaders are never merged in.
     */
    Enumeration<URL> configs = null;
    Iterator<String> pending = null;
    /**
     * Names already handed out across all service files. A class listed in several files, or twice
     * in one file, is returned only once.
     */
    Set<String> returned     = new TreeSet<String>();

    /**
     * Entry fetched ahead by hasNext() but not yet consumed by next(). While it is non-null,
     * hasNext() answers true without reading further.
     */
    String nextName = null;

    public boolean hasNext() {

      if (nextName != null)
        return true;

      // Each later test runs only if the earlier ones gave null or an empty enumeration.
      if (configs == null) {
        String resourceName = prefix + Format.class.getName();

        // test 1: system resource
        try {
          configs = ClassLoader.getSystemResources(resourceName);
        } catch (Exception e) {
          if (log.isDebugEnabled())
            log.debug("Format lookup as system resource failed.", e);
        }

        // test 2: context class loader of the current thread
        if (configs == null || !configs.hasMoreElements()) {
          try {
            ClassLoader loader = Thread.currentThread()
                .getContextClassLoader();
            if (null != loader)
              configs = loader.getResources(resourceName);
          } catch (Exception e) {
            if (log.isDebugEnabled())
              log.debug("Format lookup via context class loader  failed.", e);
          }
        }

        // test 3: class loader of Format
        if (configs == null || !configs.hasMoreElements()) {
          try {
            ClassLoader loader = Format.class.getClassLoader();
            if (null != loader)
              configs = loader.getResources(resourceName);
          } catch (Exception e) {
            if (log.isDebugEnabled())
              log.debug("Format lookup via formatinfo class loader  failed.",
                  e);
          }
        }

        // test 4: additional class loader
        if (configs == null || !configs.hasMoreElements()) {
          try {
            ClassLoader loader = getAdditionalFormatClassLoader();
            if (null != loader)
              configs = loader.getResources(resourceName);
          } catch (Exception e) {
            if (log.isDebugEnabled())
              log.debug(
                  "Format lookup via additional class loader  failed.", e);
          }
        }

        // test 5: finally try default system class loader
        if (configs == null || !configs.hasMoreElements()) {
          try {
            ClassLoader loader = ClassLoader.getSystemClassLoader();
            if (null != loader)
              configs = loader.getResources(resourceName);
          } catch (Throwable e) {
            if (log.isDebugEnabled())
              log.debug("Format lookup via system class loader  failed.", e);
          }
        }
      }

      // nothing found, until now
      if (configs == null) {
        // configs stays null only if every lookup threw or had no loader. An empty enumeration
        // skips this warning and returns false in the loop below.
        if (log.isWarnEnabled())
          log.warn("Format lookup failed. No formats found.");
        return false;
      }

      // get next file from list
      while ((pending == null || !pending.hasNext()) && configs != null) {

        if (!configs.hasMoreElements())
          return false;

        // parse next file
        try {
          pending = parse(Format.class, configs.nextElement(), returned);
        } catch (IOException ioe) {
          if (log.isErrorEnabled())
            log.error("IO problems occur while parsing format service "
                + "resource: ", ioe);
        } catch (JadiceException e) {
          if (log.isErrorEnabled())
            log.error("Problems occur while parsing format service "
                + "resource: ", e);
        }
      }
      // save next entry
      if (pending != null) {
        // The loop only exits here with pending holding at least one more name.
        nextName = pending.next();
        return true;
      }
      return false;
    }

    /**
     * Works without a prior hasNext() call. Clearing nextName makes the following hasNext()
     * advance.
     */
    public String next() {
      if (!hasNext())
        throw new NoSuchElementException();
      String retval = nextName;
      nextName = null;
      return retval;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    /**
     * Reads the whole file eagerly. The returned iterator holds only names not yet in ignore, and
     * ignore is updated while parsing.
     */
    private Iterator<String> parse(Class<?> service, URL u, Set<String> ignore)
        throws IOException, JadiceException {
      InputStream in = null;
      BufferedReader r = null;
      ArrayList<String> names = new ArrayList<String>();
      try {
        in = u.openStream();
        r = new BufferedReader(new InputStreamReader(in, "utf-8"));

        // parseLine returns -1 at end of stream and 1 for every other line, blank ones included.
        while (parseLine(service, r, names, ignore) >= 0)
          ;

      } catch (IOException x) {
        throw x;
      } finally {
        try {
          if (r != null) r.close();
          if (in != null) in.close();
        } catch (IOException y) {
          throw y;
        }
      }
      return names.iterator();
    }

    private int parseLine(Class<?> service, BufferedReader r,
        List<String> names, Set<String> returned) throws IOException,
            JadiceException {

      // Text after '#' is a comment. Remaining text is trimmed and blank lines are skipped, e.g.
      // "a.b.Foo  # note" becomes "a.b.Foo".
      String ln = r.readLine();
      if (ln == null) { return -1; }
      int ci = ln.indexOf('#');
      if (ci >= 0) ln = ln.substring(0, ci);
      ln = ln.trim();
      int n = ln.length();
      if (n != 0) {
        // Inner blanks mean more than one token on a line and reject the whole file. Only an
        // identifier start followed by identifier parts or dots is accepted as a class name.
        if ((ln.indexOf(' ') >= 0) || (ln.indexOf('\t') >= 0))
          throw new JadiceException(LogMessages.INVALID_FORMAT_CONFIGURATION,
              ln);
        if (!Character.isJavaIdentifierStart(ln.charAt(0)))
          throw new JadiceException(LogMessages.INVALID_FORMAT_CLASS, ln);
        for (int i = 1; i < n; i++) {
          char c = ln.charAt(i);
          if (!Character.isJavaIdentifierPart(c) && (c != '.'))
            throw new JadiceException(LogMessages.INVALID_FORMAT_CLASS, ln);
        }
        if (!returned.contains(ln)) {
          names.add(ln);
          returned.add(ln);
        }
      }
      return 1;
    }
  }

  /**
   * Service resource name is this prefix plus the fully qualified name of Format.
   */
  private static final String                prefix                      = "META-INF/services/";

  /**
   * Consulted only as the fourth lookup step, after the first three found nothing.
   */
  private static ClassLoader                 additionalFormatClassLoader = null;

  /**
   * Null until the first lookup. After that it is never rebuilt, so a class loader set later does
   * not add formats.
   */
  private static ArrayList<Format>           formatProviders             = null;

  /**
   * Keyed by Format equals/hashCode. Read on every getFormatInformation() call, so overrides take
   * effect immediately.
   */
  private static final Map<Format, Integer>  overriddenPriorities        = new HashMap<Format, Integer>();

  private static final Logger                log                         = LoggerFactory
                                                                             .getLogger(FormatRegistry.class);

  /**
   * Returns the classloader which is used to load additional formats detected.
   * Returns null if this classloader is not set.
   * <p>
   * There exists a default lookup mechanism to find all classes in META-INF of the
   * jadice document classpath. This classloader is only useful if additional
   * classpaths should be included in the search.<br>
   * One possibility for this is the usage of
   * {@link java.net.URLClassLoader URLClassLoader} , another one is to use a
   * hierarchical parent/child-classloader structure.
   * 
   * @return the classloader responsible for additional formats
   */
  public static ClassLoader getAdditionalFormatClassLoader() {
    return additionalFormatClassLoader;
  }

  /**
   * Overrides the priority as returned by {@link Format#getPriority()} for the given
   * {@link Format}.
   * <p>
   * A higher priority means that this format is favored when more than one format is
   * able to read e.g. a given mime type. Formats with a negative priority are hidden.
   * 
   * @param format
   *          The format
   * @param priority
   *          The priority of the format, overriding the format internal priority
   */
  public static void setPriority(final Format format, final int priority) {
    overriddenPriorities.put(format, priority);
  }

  /**
   * Returns the overriding priority of the given {@link Format}.
   * 
   * @param format
   *          The format
   * 
   * @return Either <code>null</code> if no overriding priority has been registered, or
   *         the registered priority otherwise (so: this is not necessarily the priority
   *         as returned by {@link Format#getPriority()}).
   */
  public static Integer getPriority(final Format format) {
    return overriddenPriorities.get(format);
  }

  /**
   * A registered override wins over Format.getPriority().
   */
  private static int getEffectivePriority(final Format format) {
    final Integer overriddenPriority = overriddenPriorities.get(format);
    return overriddenPriority != null ? overriddenPriority : format.getPriority();
  }

  /**
   * Looks for a registered <code>Format</code> supporting the given file extension.
   * 
   * @param extension
   *          the file extension to match
   * @return Either a suitable {@link Format} or null if no format exists that matches the
   *         extension.
   */
  public static Format getFormatForExtension(String extension) {
    // Scans in descending priority, so the highest-priority format wins for a shared extension.
    // The match ignores case, and hidden formats never match.
    for (final Format format : getFormatInformation())
      for (final String e : format.getDefaultExtensions())
        if (e.equalsIgnoreCase(extension))
          return format;
    return null;
  }

  /**
   * Retrieves all known {@link Format}s that are not hidden by a negative priority.
   * 
   * @return A new list of registered formats, sorted by their priority in descending
   *         order, highest priority first.
   */
  public final static List<Format> getFormatInformation() {
    initializeFormatInfo();

    // Copy, so callers may change the returned list without touching the registry.
    final ArrayList<Format> result = new ArrayList<Format>(formatProviders);

    // Remove hidden formats
    for (final Iterator<Format> iter = result.iterator(); iter.hasNext();)
      if (getEffectivePriority(iter.next()) < 0)
        iter.remove();

    // Collections.sort is stable, so formats of equal priority keep discovery order.
    Collections.sort(result, new Comparator<Format>() {

      @Override
      public int compare(Format f1, Format f2) {
        final int p1 = getEffectivePriority(f1);
        final int p2 = getEffectivePriority(f2);
        return p2 - p1; // descending
      }
    });

    return result;
  }

  /**
   * Retrieves the first {@link Format} which supports opening the given Content Type
   * 
   * @return The found {@link Format} or null if no Format supports the given Content Type
   */
  public static Format getFormat(MimeType contentType) {
    // Returns a new instance from create(), not the registered format itself.
    for (final Format format : getFormatInformation()) {
      if (format.isSupported(contentType))
        return format.create(contentType);
    }
    return null;
  }

  /**
   * Synchronized so discovery runs once even when several threads ask first.
   */
  private synchronized static void initializeFormatInfo() {

    // If formatProviders != null already, jadice document has already been initialized.
    if (formatProviders == null) {
      formatProviders = new ArrayList<Format>();
      registerExternalServiceFormats();
    }
  }

  private static void registerExternalServiceFormats() {

    // Names are instantiated in discovery order and each needs a public no-arg constructor. Any
    // failure is logged and only that provider is skipped.
    Iterator<String> providerNames = new ExternalFormatInfoIterator();
    while (providerNames.hasNext()) {
      String providerName = providerNames.next();
      try {
        Class<?> providerClass = loadProviderClass(providerName);
        Format info = (Format) providerClass.newInstance();
        registerFormatInfo(info);
      } catch (Throwable t) {
        if (log.isErrorEnabled())
          log.error("Can't register external format " + providerName, t);
      }
    }
  }

  /**
   * Tries the registry's own loader first, then the context and additional class loaders.
   */
  private static Class<?> loadProviderClass(String name) throws ClassNotFoundException {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      ClassLoader[] loaders = {
          Thread.currentThread().getContextClassLoader(), getAdditionalFormatClassLoader()
      };
      for (ClassLoader loader : loaders) {
        if (loader != null) {
          try {
            return Class.forName(name, true, loader);
          } catch (ClassNotFoundException ignored) {
            // try next loader
          }
        }
      }
      throw e;
    }
  }

  private static boolean registerFormatInfo(Format info) {
    // null and formats equal to one already registered are ignored.
    if (info != null && !formatProviders.contains(info)) { return formatProviders
        .add(info); }
    return false;
  }

  /**
   * Sets the classloader which is used to load additional formats detected.
   * Setting <b>null</b> means to not use an additional classloader.
   * <p>
   * There exists a default lookup mechanism to find all classes in META-INF of the
   * jadice document classpath. This classloader is only useful if additional
   * classpaths should be included in the search.<br>
   * One possibility for this is the usage of
   * {@link java.net.URLClassLoader URLClassLoader} , another one is to use a
   * hierarchical parent/child-classloader structure.
   * 
   * @param classLoader
   *          the classloader responsible for additional formats,<br>
   *          <b>null</b> to not use an additional classloader
   */
  public static void setAdditionalFormatClassLoader(ClassLoader classLoader) {
    FormatRegistry.additionalFormatClassLoader = classLoader;
  }

  /**
   * Locks the stream so no one else moves its position during detection. Only EOFException counts
   * as a mismatch; other I/O errors propagate.
   */
  public static Format detectFileFormat(SeekableInputStream in) throws IOException {
    synchronized (in) {
      for (final Format format : getFormatInformation()) {
        try {
          // Rewound before each candidate because matches() may consume bytes. On success the
          // position is left where matches() stopped.
          in.seek(0L);
          if (!format.matches(in))
            continue;
          return format;
        } catch (EOFException e) {
          // ignore: unexpected end of stream indicates that the format does not match.
        }
      }
    }

    return null;
  }
}
