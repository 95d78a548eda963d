/*
 * Builds a service registry whose only category is TextContentFactory, registers that category's
 * providers in it, and then hands out the registered factories as an iterator.
 */
package com.belsatro.jadice.document.text;

import com.belsatro.jadice.document.internal.plugins.AbstractRegistryBase;
import com.belsatro.jadice.document.internal.plugins.RegistryInitializationPolicy;
import com.belsatro.jadice.document.internal.text.TextContentFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import com.belsatro.jadice.document.internal.plugins.ServiceRegistry;

/**
 * Registry for the text service providers, based on the ImageIO {@link ServiceRegistry}.
 */
public class TextServicesRegistry extends AbstractRegistryBase {

	@Override
	protected RegistryInitializationPolicy getInitalizationPolicy() {
		return RegistryInitializationPolicy.FIRST_DIRECT_ACCESS;
	}

	@Override
	protected void initialize() {
		// The same category list seeds the registry and drives provider registration, so a
		// category added here reaches both steps.
		final List<Class<?>> categories = new Vector<Class<?>>();
		categories.add(TextContentFactory.class);

		reg = new ServiceRegistry(categories.iterator());

		registerProviders(categories);
	}

	public Iterator<TextContentFactory> getTextContentFactories() {
		return reg.getServiceProviders(TextContentFactory.class, true);
	}
}
