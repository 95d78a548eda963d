package com.belsatro.jadice.afpviewer.configuration.gui;

import com.belsatro.jadice.format.modca.internal.resource.config.ResourceConfigException;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceConfigUtils;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourcesConfiguration;

import java.util.Map;

import org.openide.util.Lookup;

/**
 * Caches one configuration instance, so all callers edit the same object until
 * neglectConfiguration discards it.
 */
public class AfpResourceConfigProvider
{

  private final ResourceConfigUtils configUtils = Lookup.getDefault().lookup(ResourceConfigUtils.class);

  private ResourcesConfiguration configuration;

  /**
   * @throws ResourceConfigException
   * @return the configuration
   */
  public synchronized ResourcesConfiguration getConfiguration() throws ResourceConfigException
  {
    // Loaded only once; synchronized so two concurrent first callers do not both load.
    if (configuration == null)
      configuration = this.configUtils.loadConfiguration();
    return configuration;
  }

  /**
   * Stores the configuration
   * 
   * @throws ResourceConfigException
   */
  public void storeConfiguration() throws ResourceConfigException
  {
    // Does nothing when no configuration has been loaded.
    if (configuration != null)
    {
      configUtils.storeConfiguration(configuration);
    }
  }

  /**
   * Delete the open configuration model, it will be created again next time
   * when {@link AfpResourceConfigProvider#getConfiguration()} is called.
   */
  public void neglectConfiguration()
  {
    // Unsaved edits are dropped; the next getConfiguration reloads from storage.
    configuration = null;
  }

  /**
   * 
   * @param map
   *          can be null
   * @return the {@link AfpResourceConfigProvider}
   */
  public static AfpResourceConfigProvider configure(Map<?, ?> map)
  {
    // The map is ignored.
    return new AfpResourceConfigProvider();
  }

}
