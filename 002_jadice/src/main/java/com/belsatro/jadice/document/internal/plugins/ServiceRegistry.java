package com.belsatro.jadice.document.internal.plugins;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Service providers by category, with the members of <code>javax.imageio.spi.ServiceRegistry</code>
 * the registries use: since Java 9 that class accepts only the ImageIO categories. A category holds
 * at most one provider of each class; providers come in registration order or, when asked, in an
 * order that honours {@link #setOrdering(Class, Object, Object)}.
 */
public class ServiceRegistry {
	/**
	 * Selects providers.
	 */
	public interface Filter {
		boolean filter(Object provider);
	}

	private final Map<Class<?>, Map<Class<?>, Object>> providers = new LinkedHashMap<Class<?>, Map<Class<?>, Object>>();
	private final Map<Class<?>, List<Object[]>> orderings = new LinkedHashMap<Class<?>, List<Object[]>>();

	public ServiceRegistry(final Iterator<Class<?>> categories) {
		while (categories.hasNext()) {
			final Class<?> category = categories.next();
			providers.put(category, new LinkedHashMap<Class<?>, Object>());
			orderings.put(category, new ArrayList<Object[]>());
		}
	}

	/**
	 * Finds the providers named in META-INF/services of the context class loader.
	 */
	public static <T> Iterator<T> lookupProviders(final Class<T> providerClass) {
		return ServiceLoader.load(providerClass).iterator();
	}

	public static <T> Iterator<T> lookupProviders(final Class<T> providerClass, final ClassLoader loader) {
		return ServiceLoader.load(providerClass, loader).iterator();
	}

	private Map<Class<?>, Object> category(final Class<?> category) {
		final Map<Class<?>, Object> map = providers.get(category);
		if (map == null)
			throw new IllegalArgumentException("category unknown: " + category);
		return map;
	}

	/**
	 * Registers the provider in the category, in place of a provider of the same class.
	 *
	 * @return whether a provider of the same class was registered before
	 */
	public synchronized <T> boolean registerServiceProvider(final T provider, final Class<T> category) {
		if (!category.isInstance(provider))
			throw new ClassCastException(provider + " is no " + category.getName());
		final Object old = category(category).put(provider.getClass(), provider);
		if (old != null)
			orderings.get(category).removeIf(pair -> pair[0] == old || pair[1] == old);
		return old != null;
	}

	/**
	 * Registers each provider in all categories it belongs to.
	 */
	public synchronized void registerServiceProviders(final Iterator<?> providerIterator) {
		while (providerIterator.hasNext()) {
			final Object provider = providerIterator.next();
			for (final Class<?> category : providers.keySet()) {
				if (category.isInstance(provider))
					registerServiceProvider(provider, (Class<Object>) category);
			}
		}
	}

	/**
	 * Removes the provider from all categories.
	 */
	public synchronized void deregisterServiceProvider(final Object provider) {
		for (final Class<?> category : providers.keySet()) {
			if (providers.get(category).remove(provider.getClass(), provider))
				orderings.get(category).removeIf(pair -> pair[0] == provider || pair[1] == provider);
		}
	}

	/**
	 * @return the provider of exactly this class, or <code>null</code>
	 */
	public synchronized <T> T getServiceProviderByClass(final Class<T> providerClass) {
		for (final Map<Class<?>, Object> map : providers.values()) {
			if (map.containsKey(providerClass))
				return providerClass.cast(map.get(providerClass));
		}
		return null;
	}

	/**
	 * Makes first come before second when the providers are asked for in order.
	 */
	public synchronized <T> boolean setOrdering(final Class<T> category, final T first, final T second) {
		final Map<Class<?>, Object> map = category(category);
		if (first == second || map.get(first.getClass()) != first || map.get(second.getClass()) != second)
			throw new IllegalArgumentException("providers must be distinct and registered in " + category);
		return orderings.get(category).add(new Object[]{first, second});
	}

	public <T> Iterator<T> getServiceProviders(final Class<T> category, final boolean useOrdering) {
		return getServiceProviders(category, provider -> true, useOrdering);
	}

	/**
	 * @return a snapshot of the accepted providers of the category
	 */
	public synchronized <T> Iterator<T> getServiceProviders(final Class<T> category, final Filter filter,
			final boolean useOrdering) {
		final List<Object> pending = new ArrayList<Object>(category(category).values());
		final List<T> result = new ArrayList<T>(pending.size());
		while (!pending.isEmpty()) {
			// the first provider no pending provider must precede; on a cycle simply the first
			Object next = pending.get(0);
			if (useOrdering) {
				for (final Object candidate : pending) {
					if (orderings.get(category).stream().noneMatch(p -> p[1] == candidate && pending.contains(p[0]))) {
						next = candidate;
						break;
					}
				}
			}
			pending.remove(next);
			if (filter.filter(next))
				result.add(category.cast(next));
		}
		return result.iterator();
	}
}
