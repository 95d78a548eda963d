package com.belsatro.jadice.document.internal.plugins.lookup;

/**
 * The <code>ServiceLookupResult</code> class transports the components of the
 * lookup process: the service provider instance and the corresponding service
 * class loader.
 */
public class ServiceLookupResult<T>
{
	/**
	 * The attributes
	 */
	private T providerInstance;
	/**
	 * Neither field has a setter, so both are fixed once constructed.
	 */
	private ClassLoader providerInstanceClassLoader;

	/**
	 * Creates a new <code>ServiceLookupResult</code> instance.
	 * 
	 * @param providerInstance
	 *            service provider instance
	 * @param providerInstanceClassLoader
	 *            service loader
	 */
	public ServiceLookupResult (T providerInstance,
			ClassLoader providerInstanceClassLoader)
	{
		this.providerInstance = providerInstance;
		// lookupProviders passes the loader from the descriptor, which is the loader that loaded
		// the provider's class.
		this.providerInstanceClassLoader = providerInstanceClassLoader;
	}

	/**
	 * Returns the service instance.
	 * 
	 * @return the provider instance
	 */
	public T getProviderInstance ()
	{
		return this.providerInstance;
	}

	/**
	 * Returns the class loader that loaded the service class.
	 * 
	 * @return the class loader instance
	 */
	public ClassLoader getProviderInstanceClassLoader ()
	{
		return this.providerInstanceClassLoader;
	}
}
