package com.belsatro.jadice.document.internal.plugins.lookup;

import java.net.URL;

/**
 * The <code>ILookupExceptionHandler</code> interface defines the callback
 * method to be called in the case of an exception which has to be reported.
 * Furthermore, the interface can act as marker interface to determine the
 * existence of a dedicated lookup hook interface to be implemented in the case
 * of a requirement to report these exceptions.
 */
public interface ILookupExceptionHandler {
	/**
	 * Method to be called for the service lookup progress to report an exception.
	 * @param serviceClass the service to be looked up
	 * @param classLoader the service class loader
	 * @param serviceURL the service file descriptor URL
	 * @param exception the occurred exception
	 */
	public void handleException (Class<?> serviceClass, ClassLoader classLoader,
		URL serviceURL, Throwable exception);
}
