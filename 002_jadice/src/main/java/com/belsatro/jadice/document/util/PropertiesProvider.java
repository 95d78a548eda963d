package com.belsatro.jadice.document.util;

import java.util.Map;

/**
 * An object that implements this interface is able to provide a {@link java.util.Map Map} of properties.
 *
 */
public interface PropertiesProvider
{

  /**
   * Returns a Map of all properties that are available in this provider.
   * 
   * @return The Map of properties
   */
  public Map<String, Object> getProperties();

}
