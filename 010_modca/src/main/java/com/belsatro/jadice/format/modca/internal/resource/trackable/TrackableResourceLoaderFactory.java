/*
 * Builds trackable loaders from paths, configured resource locations and resource maps. A path, or
 * the default path when it is null, is resolved to a directory. If that directory contains a "res"
 * entry, lookups try the res directory before the base directory. A resource group location is
 * fetched by name through a thin file loader, and the group's stream is parsed into a group
 * loader. Resource maps always get an ordered loader.
 */
package com.belsatro.jadice.format.modca.internal.resource.trackable;

import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceFileLocation;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceGroupLocation;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceLocation;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceMap;
import com.belsatro.jadice.format.modca.internal.resource.parameter.ParameterFileLocation;
import com.belsatro.jadice.format.modca.internal.resource.parameter.ParameterResourceLocation;
import com.belsatro.jadice.format.modca.resource.DefaultResourceLoader;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;
import com.belsatro.jadice.format.modca.resource.ResourceLoaderFactory;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class TrackableResourceLoaderFactory extends ResourceLoaderFactory {

  private static final QualifiedLogger log = LoggerFactory
          .getQualifiedLogger(TrackableResourceLoaderFactory.class);

  /**
   * Returns null when the path does not exist, because getPathFile then returns null.
   */
  @Override
  public TrackableResourceLoader getDefaultResourceLoader(final String path) {
    File resPath = getPathFile(path);
    if (resPath == null) {
      return null;
    }

    TrackableResourceLoader loader, resLoader;

    loader = new TrackableDefaultResourceLoader();
    loader.getParameters().add(new ParameterFileLocation(resPath.getAbsolutePath()));

    File resFile = new File(resPath, "res");
    // exists() also holds for a plain file named "res", in which case a loader is still created
    // for it.
    if (resFile.exists()) {
      // The multi loader returns the first non-null stream, so a resource in res shadows one with
      // the same name in the base directory.
      final TrackableResourceMultiLoader multiLoader = new TrackableResourceMultiLoader();
      resLoader = new TrackableDefaultResourceLoader();

      resLoader.getParameters().add(
              new ParameterFileLocation(resFile.getAbsolutePath() + File.separator));

      // res-Dir
      multiLoader.addLoader(resLoader);

      // base-Dir
      multiLoader.addLoader(loader);
      loader = multiLoader;
    }

    return loader;
  }

  /**
   * A null argument falls back to the default path, and if that is also null an
   * IllegalArgumentException is thrown. A missing path is warned about and gives null, a directory
   * is returned as is, and a file is replaced by its directory.
   */
  protected File getPathFile(final String dirOrFilename) {
    String actualDir = dirOrFilename;

    if (null == actualDir) {
      actualDir = DefaultResourceLoader.getDefaultPath();
    }

    if (actualDir == null) {
      throw new IllegalArgumentException("Directory/filename == null");
    }

    File dirFile = new File(actualDir);

    if (!dirFile.exists()) {
      log.warn(ModcaLogMessages.NO_SUCH_PATH, actualDir);
      return null;
    }

    if (dirFile.isFile() && null != dirFile.getParentFile()) {
      dirFile = dirFile.getParentFile();
    } else if (dirFile.isFile()) {
      final String filePath = dirFile.getAbsolutePath();
      final String fileName = dirFile.getPath();

      try {
        actualDir = filePath.substring(0, filePath.indexOf(fileName));
        dirFile = new File(actualDir);
      } catch (final IndexOutOfBoundsException ioob) {
        log.warn(ModcaLogMessages.PATH_NOT_FOUND, ioob, filePath);
      } catch (final NullPointerException npe) {
        log.warn(ModcaLogMessages.PATH_NOT_FOUND, npe, filePath);
      }
    }

    return dirFile;
  }

  @Override
  public TrackableResourceLoader getResourceLoaderForFormat(final String mimeType) {
    return new TrackableResourceGroupLoader();
  }

  @Override
  public TrackableResourceLoader getResourceGroupLoader(final List<byte[]> groupList) {
    throw new UnsupportedOperationException();
  }

  /**
   * File locations get a directory loader. Group locations are fetched with Type.ResourceGroup and
   * parsed, and any other location type yields null.
   */
  public TrackableResourceLoader getResourceLoader(final ResourceLocation resourceLocation) {
    if (resourceLocation instanceof ResourceFileLocation) {
      final ResourceFileLocation resourceFileLocation = (ResourceFileLocation) resourceLocation;
      return getDefaultResourceLoader(resourceFileLocation.getPath());
    } else if (resourceLocation instanceof ResourceGroupLocation) {
      final ResourceGroupLocation rg = (ResourceGroupLocation) resourceLocation;
      try {
        final TrackableResourceGroupLoader loader = new TrackableResourceGroupLoader();
        final TrackableResourceLoader grpLoader = getThinResourceLoader(rg.getGroupLocation());
        final InputStream in = grpLoader == null ? null : grpLoader.getResourceStream(
                rg.getResourceName(), ResourceLoader.Type.ResourceGroup);
        if (in == null) {
          log.warn(ModcaLogMessages.RESOURCE_NOT_FOUND, rg.getResourceName());
          return null;
        }

        // The stream is parsed before the parameter is added. Because a resource location is
        // neither a file location nor a node specifier, adding it only logs at debug level and
        // leaves the parsed entries intact.
        loader.setInputStream(in);
        loader.getParameters().add(new ParameterResourceLocation(resourceLocation, this));
        return loader;
      } catch (final IOException e) {
        log.warn(ModcaLogMessages.PATH_NOT_FOUND, e, rg.getResourceName());
        return null;
      }
    }
    return null;
  }

  /**
   * Only file locations are supported. The path is resolved with getPathFile, and a missing path
   * or any other location type yields null.
   */
  public TrackableResourceLoader getThinResourceLoader(final ResourceLocation resourceLocation) {
    if (resourceLocation instanceof ResourceFileLocation) {
      final File dir = getPathFile(((ResourceFileLocation) resourceLocation).getPath());
      if (dir == null) {
        return null;
      }

      final TrackableResourceLoader loader = new TrackableResourceFileLoader();
      loader.getParameters().add(new ParameterFileLocation(dir.getAbsolutePath()));
      return loader;
    } else {
      return null;
    }
  }

  public ResourceMapResourceLoader getResourceLoader(final ResourceMap resourceMap) {
    ResourceMapResourceLoader loader = null;
    // Every mapping strategy, not only ORDERED, falls through to the ordered loader.
    switch (resourceMap.getMappingStrategy()) {
      case ORDERED:
      default:
        loader = new OrderedResourceMapResourceLoader(resourceMap, this);
    }
    return loader;
  }
}
