package com.belsatro.jadice.document.internal.plugins;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class provides access to the plug-in registries.
 */
public abstract class JadicePluginRegistry {
	private final static Set<ClassLoader> additionalClassLoaders = new HashSet<ClassLoader>(3);

	static {
		// This class's own loader goes into both sets. That way the first lookup finds registries
		// shipped with this library, and provider categories are searched in that loader too.
		final ClassLoader initialClassLoader = JadicePluginRegistry.class.getClassLoader();
		additionalClassLoaders.add(initialClassLoader);
		
		InternalCoreRegistryFunctionality.addClassLoader(initialClassLoader);
	}

	/**
	 * Adds a ClassLoader to the default search space, for allowing additional user-defined {@code AbstractRegistryBase}
	 * implementations to be found.
	 * 
	 * @param loader
	 *            the additional ClassLoader to add
	 */
	public static final void addLookupClassLoader(final ClassLoader loader) {
		// Both sets change under one lock, so the pending-lookup set and the visible set stay in
		// step.
		synchronized (additionalClassLoaders) {
			InternalCoreRegistryFunctionality.addClassLoader(loader);
			additionalClassLoaders.add(loader);
		}
	}
	
	/**
	 * This is a read-only view of the live set, not a copy, so it reflects later changes. Callers
	 * that iterate it should take a copy first.
	 */
	public static final Collection<ClassLoader> getLookupClassLoaders() { 
		return Collections.unmodifiableCollection(additionalClassLoaders);
	}

	/**
	 * Convenience method that returns an instance of the specified {@code AbstractRegistryBase} implementation class. It
	 * uses all currently-registered {@code ClassLoader}s for the search.
	 * 
	 * <p>
	 * If no instance of the specified {@code AbstractRegistryBase} implementation class is found, {@code null} is
	 * returned.
	 * 
	 * @param registryInterfaceClass
	 *            the {@code AbstractRegistryBase} implementation Class that is being searched for
	 * @return an instance of the requested {@code registryInterfaceClass}, or {@code null}
	 */
	public static final <T extends AbstractRegistryBase> T getRegistry(final Class<T> registryInterfaceClass) {
		// Newly added loaders are searched before the registry is looked up, so a loader added
		// just before this call is already included.
		return InternalCoreRegistryFunctionality.getInstance().getRegistry(registryInterfaceClass);
	}

	/**
	 * Returns an instance of the {@code AbstractRegistryBase} implementation class with the given fully-qualified class
	 * name. It uses all currently-registered {@code ClassLoader}s for the search.
	 * 
	 * <p>
	 * If no instance of the specified {@code AbstractRegistryBase} implementation class is found, {@code null} is
	 * returned.
	 * 
	 * @param classname
	 *            the {@code AbstractRegistryBase} implementation Class that is being searched for
	 * @return an instance of the requested registry, or {@code null}
	 */
	public static final AbstractRegistryBase getRegistry(final String classname) {
		return InternalCoreRegistryFunctionality.getInstance().getRegistry(classname);
	}

	/**
	 * Removes a ClassLoader from the search space.
	 * 
	 * @param loader
	 *            the additional ClassLoader to remove
	 * 
	 * @return true, if the ClassLoader was found
	 */
	public static final boolean removeLookupClassLoader(final ClassLoader loader) {
		boolean removed = false;

		synchronized (additionalClassLoaders) {
			// The loader's registries are deregistered first. The return value only reports
			// whether the loader was in this class's own set.
			InternalCoreRegistryFunctionality.removeClassLoader(loader);
			removed = additionalClassLoaders.remove(loader);
		}

		return removed;
	}
}
