/*
 * Looks up ResourceLoaderFactory providers and forwards each loader request to the first one
 * found. initialize registers ResourceLoaderFactory as the only service category and then
 * registers its providers. Each public getter asks the registry for the providers again and
 * delegates to the first one it returns. That provider's result is passed through, so a null from
 * the factory's default methods reaches the caller unchanged.
 */
package com.belsatro.jadice.format.modca.resource;

import com.belsatro.jadice.document.internal.plugins.AbstractRegistryBase;
import com.belsatro.jadice.document.internal.plugins.RegistryInitializationPolicy;

import java.util.List;
import java.util.Vector;

import com.belsatro.jadice.document.internal.plugins.ServiceRegistry;

/**
 * Utility class for looking up service instances of {@link ResourceLoaderFactory}.
 */
public class ResourceLoaderServicesRegistry extends AbstractRegistryBase {

  @Override
  protected RegistryInitializationPolicy getInitalizationPolicy() {
    return RegistryInitializationPolicy.FIRST_DIRECT_ACCESS;
  }

  @Override
  protected void initialize() {

    // The only category registered, so the registry holds factory providers only.
    List<Class<?>> classes = new Vector<Class<?>>();
    classes.add(ResourceLoaderFactory.class);

    reg = new ServiceRegistry(classes.iterator());

    registerProviders(classes);
  }

  public ResourceLoader getDefaultResourceLoader(String resourceName) {
    // Only the first provider returned is consulted; other providers are never asked.
    return reg.getServiceProviders(ResourceLoaderFactory.class, true).next().getDefaultResourceLoader(resourceName);
  }

  public ResourceLoader getResourceLoaderForFormat(String format) {
    return reg.getServiceProviders(ResourceLoaderFactory.class, true).next().getResourceLoaderForFormat(format);
  }

  public ResourceLoader getResourceGroupLoader(List<byte[]> resourceGroupdata) {
    return reg.getServiceProviders(ResourceLoaderFactory.class, true).next().getResourceGroupLoader(resourceGroupdata);
  }

}
