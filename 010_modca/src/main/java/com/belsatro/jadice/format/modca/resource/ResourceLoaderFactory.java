package com.belsatro.jadice.format.modca.resource;

import java.util.List;

/**
 * Factory for {@link ResourceLoader}s.
 */
public abstract class ResourceLoaderFactory {
  /**
   * Get a {@link ResourceLoader} from the name of the resource.
   * 
   * @param resourceName
   * @return a suitable resource loader
   */
  public ResourceLoader getDefaultResourceLoader(String resourceName) {
    // Each method returns null unless a subclass overrides it, so callers must handle a null
    // loader.
    return null;
  }

  /**
   * Get a {@link ResourceLoader} with a specific format info.
   * 
   * @param format
   */
  public ResourceLoader getResourceLoaderForFormat(String format) {
    return null;
  }

  /**
   * Get a {@link ResourceLoader} from a concrete instance of a resource group.
   * The passed data is in ModcaStructure format.
   *
   */
  public ResourceLoader getResourceGroupLoader(List<byte[]> resourceGroupdata) {
    return null;
  }
}
