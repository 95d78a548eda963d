package com.belsatro.jadice.document.internal.plugins;

import com.belsatro.jadice.document.internal.plugins.lookup.DuplicationFilterPostProcessor;
import com.belsatro.jadice.document.internal.plugins.lookup.ServiceLookupResult;
import com.belsatro.jadice.document.internal.plugins.lookup.ServiceProviderLookup;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.belsatro.jadice.document.internal.plugins.ServiceRegistry;

/**
 * An AbstractRegistryBase is the base class for all jadice-document plug-in implementations and user-defined extensions.
 */
public abstract class AbstractRegistryBase {
	/**
	 * The registry only logs through this logger and never rethrows, so failures can go unnoticed
	 * if warn and error levels are off.
	 */
	private static final Logger log = LoggerFactory.getLogger(AbstractRegistryBase.class);
	
	/**
	 * Indicates if the registry was initialized.
	 */
	boolean initalized = false;

	/**
	 * The registry that keeps track of all ServiceProviders.
	 */
	protected ServiceRegistry reg;

	/**
	 * 
	 * @return the RegistryInitializationPolicy which defines when to initialize this registry.
	 */
	protected abstract RegistryInitializationPolicy getInitalizationPolicy();

	/**
	 * Returns an <code>Iterator</code> containing all currently registered <code>ServiceProviders</code>s in this
	 * Registry that are an instance of the given <code>category</code>.
	 * 
	 * @param category
	 *            an <code>Class</code> object indicating the class of providers to retrieve
	 * @return an <code>Iterator</code> containing providers in the registry
	 */
	public <T> Iterator<T> getServiceProviders(final Class<T> category) {
		if (reg == null && log.isErrorEnabled()) {
			log.error("access to the registry before it has been initalized");
		}

		return reg.getServiceProviders(category, false);
	}

	/**
	 * Returns an <code>Iterator</code> containing the <code>ServiceProviders</code> currently registered in this
	 * category<code>Registry</code> which match a given predicate.
	 * 
	 * @param category
	 *            an <code>Class</code> object indicating the class of providers to retrieve
	 * @param filter
	 *            a <code>Filter</code> to select providers to be returned
	 * @return an <code>Iterator</code> containing providers in the registry
	 * 
	 * @exception IllegalArgumentException
	 *                if <code>filter</code> is <code>null</code>.
	 */
	public <T> Iterator<T> getServiceProviders(final Class<T> category, final ServiceRegistry.Filter filter) {
		if (filter == null) {
			throw new IllegalArgumentException("filter argument must not be null");
		}
		if (reg == null && log.isErrorEnabled()) {
			log.error("access to the registry before it has been initalized");
		}

		return reg.getServiceProviders(category, filter, false);
	}

	protected abstract void initialize();

	@SuppressWarnings("unchecked")
	protected Map<Class<?>, ?> registerProviders(final List<Class<?>> providerClasses) {
		final Map<Class<?>, Object> registeredProviders = new HashMap<Class<?>, Object>();

		final ServiceProviderLookup spl = new ServiceProviderLookup();
		spl.setDescriptorPostProcessor(new DuplicationFilterPostProcessor());

		for (final Class curProviderClass : providerClasses) {
			try {
				if (log.isDebugEnabled()) {
					log.debug("searching providers for the category: " + curProviderClass.getName());
				}

				// When no lookup class loaders are registered, the search falls back to the
				// calling thread's context class loader. Otherwise it works on a copy of the
				// loader set, not the live set.
				final Collection<ClassLoader> classLoaders = JadicePluginRegistry.getLookupClassLoaders();

				Collection<ClassLoader> searchSpace = null;

				if (classLoaders.size() > 0) {
					synchronized (classLoaders) {
						searchSpace = new ArrayList<ClassLoader>(classLoaders);
					}
				}

				if (searchSpace == null) {
					searchSpace = Arrays.asList(Thread.currentThread().getContextClassLoader());
				}

				final List<ServiceLookupResult> lookupResult = spl.lookupProviders(curProviderClass, searchSpace);

				// The first provider found has no predecessor. Every later one is ordered after
				// the provider found just before it. For results A, B, C this records A before B
				// and B before C.
				Object lastProvider = null;
				if (lookupResult != null) {
					for (final ServiceLookupResult curResult : lookupResult) {
						final Object registeredProvider = curResult.getProviderInstance();
						reg.registerServiceProvider(registeredProvider, curProviderClass);
						if (lastProvider != null) {
							reg.setOrdering(curProviderClass, lastProvider, registeredProvider);
						}
						lastProvider = registeredProvider;
					}
				}
				
				// Maps each category to the last provider found. The value is null when the lookup
				// returned null or found nothing.
				registeredProviders.put(curProviderClass, lastProvider);
			} catch (Throwable e) {
				System.err.println(getClass().getName());
				if (log.isWarnEnabled())
					log.warn("unable to initialize providers", e);
			}
		}

		return registeredProviders;
	}

}
