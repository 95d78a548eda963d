package com.belsatro.jadice.format.modca.resource;

import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.File;
import java.io.FileFilter;

/**
 * The default resource loader for the <em>MODCA</em> resources, which makes
 * use of a <code>ResourceMultiLoader</code> to forward the actual requests to
 * it's loaders. The latter are of the type <code>ResourceFileLoader</code> or
 * <code>ResourceGroupLoader</code> depending on the elements of the path list
 * passed to the constructor.
 * 
 * @see ResourceFileLoader
 * @see ResourceGroupLoader
 */
public class DefaultResourceLoader extends ResourceMultiLoader {

  private static final QualifiedLogger log = LoggerFactory
      .getQualifiedLogger(DefaultResourceLoader.class);

  /** Variable to hold the default path. */
  private static String defaultPath = null;

  /**
   * Constructor with default lookup path.
   */
  public DefaultResourceLoader() {
    // A null path makes the other constructor fall back to the static default path.
    this(null, null);
  }

  /**
   * Invokes {@link #DefaultResourceLoader(String, String[])} with
   * <code>null</code> extensions.
   */
  public DefaultResourceLoader(String path) {
    this(path, null);
  }

  /**
   * Constructor
   * 
   * @param paths
   *          A (';')-delimited list of paths from which resources should be
   *          loaded. The path list is parsed and for each directory entry a
   *          <code>ResourceFileLoader</code> as well as a
   *          <code>ResourceGroupLoader</code> is created for that directory.
   * @param extensions
   *          Extensions which should be considered by the
   *          <code>ReourceFileLoader</code> when looking for resources.
   */
  public DefaultResourceLoader(String paths, String[] extensions) {
    // Use the default path, if no path has been specified
    if (paths == null) {
      // The default path may itself be null. In that case createLoaders returns early and the
      // loader holds no sub-loaders.
      paths = getDefaultPath();
    }

    createLoaders(paths, extensions);
  }

  private void createLoaders(String paths, String[] extensions) {
    if (null == paths)
      return;

    // Create loader for each of the paths
    for (String loadPath : paths.split(";")) { //$NON-NLS-1$
      // Remove trailing slashes
      loadPath = loadPath.replaceAll("[\\\\/]+$", "");

      // Trailing slashes and backslashes were stripped, so "C:\res\\" and "C:\res" resolve to the
      // same File.
      File directory = new File(loadPath);

      // A missing entry only logs a warning and is skipped. The remaining entries are still
      // processed.
      if (!directory.exists()) {
        log.warn(
            ModcaLogMessages.NO_SUCH_PATH,
            loadPath);
      } else if (!directory.isDirectory()) {
        log.warn(
            ModcaLogMessages.NOT_A_DIRECTORY,
            loadPath);
        try {
          // For an existing file, the loaders serve its parent. The path is cut after the last
          // separator, so "/data/fonts/F1A.res" becomes "/data/fonts/". With no separator, the
          // result is an empty string.
          String path = directory.getAbsolutePath();
          path = path.substring(0, path.lastIndexOf(File.separator) + 1);
          log.info("Path stripped to " + path);
          // create the loaders for the parent directory of the file
          addLoader(createResourceGroupLoader(path));
          addLoader(new ResourceFileLoader(path, extensions));
        } catch (IndexOutOfBoundsException e) {
          log.error(ModcaLogMessages.PATH_NOT_FOUND, loadPath);
        } catch (NullPointerException e) {
          log.error(ModcaLogMessages.PATH_NOT_FOUND, loadPath);
        }
      } else {
        // Each directory gets a group loader added before its file loader.
        String absPath = directory.getAbsolutePath();
        addLoader(createResourceGroupLoader(absPath));
        addLoader(new ResourceFileLoader(absPath, extensions));
      }
    }
  }

  /**
   * Returns an empty group loader when path is not a directory.
   */
  private ResourceGroupLoader createResourceGroupLoader(String path) {
    ResourceGroupLoader r = new ResourceGroupLoader();

    File dir = new File(path);

    if (!dir.isDirectory()) {
      return r;
    }

    File[] resFiles = dir.listFiles(new FileFilter() {
      public boolean accept(File pathname) {
        // Accepts .res and .fde case-insensitively. It also accepts any file whose name starts
        // with F or f, so "fonts.txt" matches.
        return pathname.isFile() && (pathname.getName().toLowerCase().endsWith(".res")
            || pathname.getName().toLowerCase().endsWith(".fde")
            || pathname.getName().toUpperCase().startsWith("F"));
      }
    });

    for (File f : resFiles) {
      r.addFile(f.getAbsolutePath());
    }

    return r;
  }

  /**
   * Use this method to set the name of the default path for the
   * <em>MODCA</em> document library.
   * 
   * @param path
   *          The default path for the document library.
   */
  public static void setDefaultPath(final String path) {
    // The default is static and shared by all instances. It only affects loaders constructed
    // afterwards with a null path.
    defaultPath = path;
  }

  /**
   * Use this method to retrieve the name of the default path for the
   * <em>MODCA</em> document library.
   * 
   * @return The default path of the document library.
   */
  public static String getDefaultPath() {
    return defaultPath;
  }

}
