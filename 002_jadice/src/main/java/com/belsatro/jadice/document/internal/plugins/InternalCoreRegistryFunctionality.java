/*
 * Keeps one process-wide ServiceRegistry of AbstractRegistryBase implementations found by
 * service-provider lookup in a set of pending class loaders. getInstance creates the instance once
 * and, on every call, drains the pending loaders and registers the registries they provide. The
 * lookup results pass through a RegistryTrackingIterator, which records each provider's class per
 * loader, and a LazyInitIterator, which initializes BOOT-policy registries as they are registered.
 * The getRegistry methods initialize the remaining registries on first direct access, and
 * removeClassLoader uses the per-loader record to deregister what a loader contributed.
 * getInstance and removeClassLoader synchronize on the class, while the pending loader set has its
 * own lock.
 */
package com.belsatro.jadice.document.internal.plugins;

import com.belsatro.jadice.document.internal.plugins.lookup.DuplicationFilterPostProcessor;
import com.belsatro.jadice.document.internal.plugins.lookup.ServiceLookupResult;
import com.belsatro.jadice.document.internal.plugins.lookup.ServiceProviderLookup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import com.belsatro.jadice.document.internal.plugins.ServiceRegistry;

final class InternalCoreRegistryFunctionality {
	/**
	 * Created lazily in getInstance under the class monitor.
	 */
	private static InternalCoreRegistryFunctionality instance;

	/**
	 * Matches a provider only when its runtime class name equals the given name exactly, so a
	 * subclass of the named class does not match, and a null provider never matches.
	 */
	private static final class ClassNameFilter implements ServiceRegistry.Filter {
		String className;

		private ClassNameFilter(final String className) {
			this.className = className;
		}

		public boolean filter(final Object offeredRegistry) {
			if (offeredRegistry != null) {
				return className.equals(offeredRegistry.getClass().getName());
			}

			return false;
		}
	}

	/**
	 * Initializes each registry when it is taken from the wrapped iterator, at the step given on
	 * construction; a null element is passed through uninitialized.
	 */
	@SuppressWarnings("unchecked")
	private static final class LazyInitIterator<T extends AbstractRegistryBase> implements Iterator<T> {
		private final RegistryInitializationPolicy currentStep;
		Iterator<T> rootIter;

		private LazyInitIterator(final Iterator<T> rootIter,
			final RegistryInitializationPolicy currentStep) {
			this.rootIter = rootIter;
			this.currentStep = currentStep;
		}

		public boolean hasNext() {
			return rootIter.hasNext();
		}

		public T next() {
			final AbstractRegistryBase next = rootIter.next();
			if (next == null) {
				return null;
			}

			InternalCoreRegistryFunctionality.initializeRegImpl(next, currentStep);

			return (T) next;
		}

		public void remove() {
			rootIter.remove();
		}
	}

	/**
	 * Records loader and class-name data for each lookup result as it is consumed, then hands out
	 * the provider instance. It is non-static because it writes the enclosing instance's tracking
	 * fields.
	 */
	private final class RegistryTrackingIterator implements Iterator<AbstractRegistryBase> {
		private final Iterator<ServiceLookupResult<AbstractRegistryBase>> rootIter;

		public RegistryTrackingIterator(final Iterator<ServiceLookupResult<AbstractRegistryBase>> rootIter) {
			this.rootIter = rootIter;
		}

		public boolean hasNext() {
			return rootIter.hasNext();
		}

		public AbstractRegistryBase next() {
			final ServiceLookupResult<AbstractRegistryBase> next = rootIter.next();
			trackRegistryData(next);

			return next.getProviderInstance();
		}

		public void remove() {
			rootIter.remove();
		}
	}

	/**
	 * Loaders still waiting to be searched; lookupRegistries swaps in a fresh set each time, so
	 * the field is not final.
	 */
	private static Set<ClassLoader> loaders = new HashSet<ClassLoader>(10);

	private static final Object loadersLock = new Object();

	/**
	 * For each loader, the registry classes it contributed; created on first use by
	 * trackRegistryData and read by removeClassLoader.
	 */
	private Map<ClassLoader, List<Class<?>>> classLoaderMapping;

	private final ServiceRegistry regInstance;

	static void addClassLoader(final ClassLoader loader) {
		synchronized (InternalCoreRegistryFunctionality.loadersLock) {
			InternalCoreRegistryFunctionality.loaders.add(loader);
		}
	}

	static InternalCoreRegistryFunctionality getInstance() {
		synchronized (InternalCoreRegistryFunctionality.class) {
			if (instance == null) {
				instance = new InternalCoreRegistryFunctionality();
			}

			// Runs on every call, not only the first, so loaders added since the previous call are
			// searched before the instance is returned.
			instance.lookupRegistries();
		}
		return instance;
	}

	/**
	 * Initializes a registry at most once, and only when the current step is at or after its
	 * policy. Example: a FIRST_DIRECT_ACCESS registry met at BOOT gives a compare result of -1 and
	 * is skipped; a later getRegistry passes FIRST_DIRECT_ACCESS, the result is 0, and initialize
	 * runs. Locking on the registry keeps two threads from both initializing it.
	 */
	private static void initializeRegImpl(final AbstractRegistryBase next,
		final RegistryInitializationPolicy currentStep) {
		synchronized (next) {
			if (!next.initalized
				&& currentStep.compareTo(next.getInitalizationPolicy()) >= 0) {
				next.initialize();
				// Set only after initialize returns, so if initialize throws, the flag stays false
				// and the next access tries again.
				next.initalized = true;
			}
		}
	}

	static void removeClassLoader(final ClassLoader loader) {
		synchronized (InternalCoreRegistryFunctionality.class) {
			if (instance != null) {
				// getInstance re-enters the class monitor and first searches any pending loaders,
				// so a loader that is still pending is searched before its tracked entries are
				// read.
				final InternalCoreRegistryFunctionality inst = getInstance();
				if (inst.classLoaderMapping != null) {
					final List<Class<?>> tracking = inst.classLoaderMapping.remove(loader);
	
					if (tracking != null) {
						for (final Class<?> curProviderType : tracking) {
							final Object provider =
								inst.regInstance.getServiceProviderByClass(curProviderType);
							if (provider != null) {
								inst.regInstance.deregisterServiceProvider(provider);
							}
	
							// Removes the name from the set that later lookups hand to their
							// duplicate post-processor.
							inst.registeredRegistryClassNames.remove(curProviderType.getName());
						}
					}
				}
			}
		}
	}

	private final Set<String> registeredRegistryClassNames = new HashSet<String>(10);

	/**
	 * The registry has a single category, AbstractRegistryBase, under which every found registry
	 * is filed.
	 */
	private InternalCoreRegistryFunctionality() {
		final Vector<Class<?>> categories = new Vector<Class<?>>(2);
		categories.add(AbstractRegistryBase.class);

		regInstance = new ServiceRegistry(categories.iterator());
	}

	@SuppressWarnings("unchecked")
	private Iterator<AbstractRegistryBase> getDefaultRegistries() {
		final List<ServiceLookupResult<AbstractRegistryBase>> defaultRegistries =
			new Vector<ServiceLookupResult<AbstractRegistryBase>>();

		return new LazyInitIterator(new RegistryTrackingIterator(defaultRegistries
			.iterator()),
			RegistryInitializationPolicy.BOOT);
	}

	@SuppressWarnings("unchecked")
	final <T extends AbstractRegistryBase> T getRegistry(final Class<T> ofRegistry) {
		// Returns null when no such registry is registered; otherwise the registry is first
		// initialized if it is not yet initialized and its policy is BOOT or FIRST_DIRECT_ACCESS.
		final T result = regInstance.getServiceProviderByClass(ofRegistry);

		if (result != null) {
			InternalCoreRegistryFunctionality.initializeRegImpl(result,
				RegistryInitializationPolicy.FIRST_DIRECT_ACCESS);
		}

		return result;
	}

	final AbstractRegistryBase getRegistry(final String ofRegistry) {
		final Iterator<AbstractRegistryBase> iter =
			regInstance.getServiceProviders(AbstractRegistryBase.class, new ClassNameFilter(
				ofRegistry), false);

		// Only the first match is returned, and null is returned when nothing matches.
		if ((iter != null) && iter.hasNext()) {
			final AbstractRegistryBase next = iter.next();
			InternalCoreRegistryFunctionality.initializeRegImpl(next,
				RegistryInitializationPolicy.FIRST_DIRECT_ACCESS);

			return next;
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	private void lookupRegistries() {
		final Iterator<AbstractRegistryBase> registryServiceProviderIter;

		Collection<ClassLoader> toServe;

		// The pending set is taken and replaced under a dedicated lock. Loaders added while the lookup
		// runs go into the new set and are searched on the next call.
		synchronized (InternalCoreRegistryFunctionality.loadersLock) {
			if ((InternalCoreRegistryFunctionality.loaders == null)
				|| (InternalCoreRegistryFunctionality.loaders.size() == 0)) {
				return; // Nothing new to search for
			}

			toServe = InternalCoreRegistryFunctionality.loaders;

			InternalCoreRegistryFunctionality.loaders = new HashSet<ClassLoader>(10);
		}

		final ServiceProviderLookup spl = new ServiceProviderLookup();
		// The post-processor gets the live set of registered class names, which trackRegistryData
		// extends as results are consumed.
		spl.setDescriptorPostProcessor(new DuplicationFilterPostProcessor(registeredRegistryClassNames));

		if ((toServe == null) || (toServe.size() == 0)) {
			toServe = Arrays.asList(Thread.currentThread().getContextClassLoader());
		}

		final List sprList =
			spl.lookupProviders(AbstractRegistryBase.class, toServe);

		if (sprList != null) {
			// Each element is pulled through the tracking iterator before lazy initialization at
			// BOOT, so a registry's loader and class are recorded before its initialize runs.
			registryServiceProviderIter =
				new LazyInitIterator(new RegistryTrackingIterator(sprList
					.iterator()), RegistryInitializationPolicy.BOOT);

			regInstance.registerServiceProviders(registryServiceProviderIter);
		}

		// Merge with defaults.

		regInstance.registerServiceProviders(getDefaultRegistries());

	}

	/**
	 * Results from the same loader share one list; the class name also goes into the set shared
	 * with later lookups' post-processors.
	 */
	@SuppressWarnings("unchecked")
	private void trackRegistryData(final ServiceLookupResult<AbstractRegistryBase> next) {
		if (classLoaderMapping == null) {
			classLoaderMapping = new HashMap<ClassLoader, List<Class<?>>>(20);
		}

		List<Class<?>> mappingForLoader = classLoaderMapping.get(next
			.getProviderInstanceClassLoader());
		if (mappingForLoader == null) {
			mappingForLoader = new ArrayList<Class<?>>(3);
			classLoaderMapping.put(next.getProviderInstanceClassLoader(), mappingForLoader);

		}

		final AbstractRegistryBase providerInstance = next.getProviderInstance();
		mappingForLoader.add(providerInstance.getClass());
		registeredRegistryClassNames.add(providerInstance.getClass().getName());
	}
}
