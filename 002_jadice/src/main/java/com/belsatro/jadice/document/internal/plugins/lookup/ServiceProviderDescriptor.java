package com.belsatro.jadice.document.internal.plugins.lookup;

import java.net.URL;

/**
 * The <code>ServiceProviderDescriptor</code> class is a wrapper around the
 * basic information of a service implementation used by the service lookup.
 */
public class ServiceProviderDescriptor {
	/**
	 * Compared by class name only in the duplication filter. The same name from two loaders
	 * therefore counts as a duplicate.
	 */
	private final String className;
	/**
	 * Used later to load the named class, which is not loaded while descriptors are parsed.
	 */
	private final ClassLoader serviceClassLoader;
	/**
	 * The descriptor file that named the provider, passed to the exception handler if
	 * instantiation fails.
	 */
	private final URL definingResourceURL;

	/**
	 * Create a new service provider descriptor instance.
	 * 
	 * @param className
	 *            service provider class name
	 * @param serviceClassLoader
	 *            service class loader
	 * @param definingResource
	 *            service definition resource
	 */
	public ServiceProviderDescriptor (final String className,
			final ClassLoader serviceClassLoader, final URL definingResource)
	{
		this.className = className;
		this.serviceClassLoader = serviceClassLoader;
		this.definingResourceURL = definingResource;
	}

	/**
	 * Returns the service provider class name.
	 * 
	 * @return service provider class name
	 */
	public String getClassName () {
		return this.className;
	}

	/**
	 * Returns the defining resource.
	 * 
	 * @return defining resource
	 */
	public URL getDefiningResource () {
		return this.definingResourceURL;
	}

	/**
	 * Returns the service class loader.
	 * 
	 * @return service class loader
	 */
	public ClassLoader getServiceClassLoader () {
		return this.serviceClassLoader;
	}
}
