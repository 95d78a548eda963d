package com.belsatro.jadice.format.modca.resource;

import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A standard file resource loader to load resources from disk.
 * 
 * The {@link ResourceLoader} knows how to find resources on a loacl disk. It does not require any special
 * directory structure or naming conventions. It assumes that the file name equals the resource name requested
 * by the {@link #getResourceStream(String, ResourceLoader.Type)} method. But the resource name may refer to a file
 * without extrension, therefor the {@link ResourceFileLoader} looks for extensions defined if the file is not
 * found with the file name directly.
 * 
 * @see ResourceLoader
 */
public class ResourceFileLoader implements ResourceLoader {

  private static final Logger log = LoggerFactory.getLogger(ResourceFileLoader.class);

  /** The search path to use. */
  private String searchPath = null;

  /** The search extensions. */
  private String[] extensions = null;

  /**
   * Set a list of (additional) extensions to consider when looking for a
   * resource.
   * 
   * @param extensions
   *          An array of extensions (without '.').
   */
  public void setExtensions(final String[] extensions) {
    // The array is stored as given, so later changes to it affect lookups.
    this.extensions = extensions;
  }
  
  /**
   * @return the String array handed over to
   * {@link #setExtensions(String[])}.
   */
  public String[] getExtensions() {
    return extensions;
  }
  
  @Override
  public InputStream getResourceStream(final String resourceName, final Type fileType) throws IOException {

    // Try to locate the resource ...
    File file = locateResource(resourceName, fileType);

    // Resource found, create appropriate stream ...
    if (null != file) {
      log.debug("Resource \"" + file + "\" found.");
      // The caller owns the returned stream and must close it. Null means no candidate matched.
      return new FileInputStream(file);
    }

    // Nothing found
    return null;
  }

  /**
   * Candidates are tried in this order: the bare name, the type's default extension, the
   * configured extensions, then the type's additional extensions. The first readable file inside
   * the search path wins. For example, "F1ABC" with extensions {"fnt"} tries F1ABC, then
   * F1ABC.<default>, then F1ABC.fnt.
   */
  private File locateResource(final String resourceName, final Type fileType) {
    // Try resourceName alone first!
    File file = new File(searchPath + File.separator + resourceName);
    // The empty entry stands for the name with no extension appended.
    List<String> fileExt = new ArrayList<String>();
    fileExt.add(""); //$NON-NLS-1$

    if (null != fileType) {
      fileExt.add(fileType.getDefaultExtension());
    }

    // Add predefined extensions
    if (null != extensions) {
      for (String ext : extensions) {
        fileExt.add(ext);
      }
    }

    // Add additional extensions for this type.
    if (null != fileType) {
      fileExt.addAll(fileType.getAdditionalExtensions());
    }

    // Iterate extensions
    for (String ext : fileExt) {
      // Create file object
      File f = new File(file.getAbsolutePath() + ((ext.length() > 0) ? ("." + ext) : ("")));

      // Check for location, existence, is a file and is readable
      if (isInSearchPath(f) && f.exists() && !f.isDirectory() && f.canRead()) {
        return f;
      }
    }

    log.debug("Resource \"" + resourceName + "\" not found.");

    // This pass only rebuilds the same candidate names to log what was tried.
    for (String ext : fileExt) {
      File f = new File(file.getAbsolutePath() + ((ext.length() > 0) ? ("." + ext) : ("")));
      log.debug(" - Tried : \"" + f + "\"");
    }

    return null;
  }

  /**
   * Rejects candidates whose normalized path falls outside searchPath, such as "../x.res". It also
   * rejects the search path itself, and a malformed path gives false.
   */
  private boolean isInSearchPath(final File f) {
    try {
      Path base = new File(searchPath + File.separator).getAbsoluteFile().toPath().normalize();
      Path target = f.getAbsoluteFile().toPath().normalize();
      // Path.startsWith compares whole name elements, so "/res2/a" is not inside "/res".
      return target.startsWith(base) && !target.equals(base);
    } catch (InvalidPathException e) {
      return false;
    }
  }

  /**
   * Constructor. The searchPath parameter defines the location where all the
   * resources are located on the file system
   * (i.e. "C:\documentnet\S100" or "/usr/local/documentnet/S100/").
   * 
   * @param searchPath
   *          The path to search for the resources.
   */
  public ResourceFileLoader(final String searchPath) {
    this.searchPath = searchPath;
  }

  /**
   * Invokes {@link #ResourceFileLoader(String)}, then
   * {@link #setExtensions(String[])}.
   */
  public ResourceFileLoader(final String searchPath, final String[] extensions) {
    this(searchPath);
    // Sets the field directly, with the same effect as setExtensions.
    this.extensions = extensions;
  }

  @Override
  public String toString() {
    return "ResourceFileLoader";
  }

  
}
