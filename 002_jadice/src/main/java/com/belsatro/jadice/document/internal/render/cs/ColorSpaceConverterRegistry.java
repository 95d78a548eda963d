/*
 * Registry of ColorSpaceConverter providers, which findConverter looks up through
 * JadicePluginRegistry. It initializes on first direct access: it creates a ServiceRegistry over
 * the single ColorSpaceConverter category and then registers the available providers for that
 * category.
 */
package com.belsatro.jadice.document.internal.render.cs;

import com.belsatro.jadice.document.internal.plugins.AbstractRegistryBase;
import com.belsatro.jadice.document.internal.plugins.RegistryInitializationPolicy;

import java.util.Vector;

import com.belsatro.jadice.document.internal.plugins.ServiceRegistry;

/**
 * A registry holding providers of the {@link ColorSpaceConverter} service.
 */
public class ColorSpaceConverterRegistry extends AbstractRegistryBase {

  /** {@inheritDoc} */
  protected RegistryInitializationPolicy getInitalizationPolicy() {
    return RegistryInitializationPolicy.FIRST_DIRECT_ACCESS;
  }

  /** {@inheritDoc} */
  protected void initialize() {
    Vector categories = new Vector();
    categories.add(ColorSpaceConverter.class);

    reg = new ServiceRegistry(categories.iterator());

    // register the available providers:
    registerProviders(categories);
  }
}
