package com.belsatro.jadice.document.internal.plugins.lookup;

import java.net.URL;
import java.util.List;

/**
 * The <code>IServiceFileLookupPostProcessor</code> interface provides the
 * hook method for the lookup code to process the retrieved list of resource
 * URLs in the case of interest. Furthermore, the interface can act as marker
 * interface to determine the existence of a dedicated lookup hook interface to
 * be implemented in the case of a requirement to post-process the descriptor
 * list.
 */
public interface IServiceFileLookupPostProcessor {

	/**
	 * Method to be called by the service lookup code to process the list of resource descriptor URLs.
	 * @param serviceClass service class for that the lookup takes place
	 * @param classLoader class loader that loads the referenced resource files
	 * @param fileList retrieved list of resource descriptor URLs
	 */
	public void process (Class<?> serviceClass, ClassLoader classLoader,
		List<URL> fileList);
}
