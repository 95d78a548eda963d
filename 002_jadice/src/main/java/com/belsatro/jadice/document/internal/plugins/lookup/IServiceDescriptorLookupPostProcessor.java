package com.belsatro.jadice.document.internal.plugins.lookup;

import java.util.List;

/**
 * The <code>IServiceDescriptorLookupPostProcessor</code> interface provides
 * the hook method for the lookup code to process the retrieved list of provider
 * descriptors in the case of interest. Furthermore the interface can act as
 * marker interface to determine the existence of a dedicated lookup hook
 * interface to be implemented in the case of a requirement to post-process the
 * provider descriptor list.
 */
public interface IServiceDescriptorLookupPostProcessor {

	/**
	 * Method to be called by the service lookup code to process the provider
	 * descriptor list.
	 * 
	 * @param serviceClass the service class for that the lookup takes place
	 * @param descriptorList the retrieved list of provider descriptors
	 */
	public void process (Class<?> serviceClass,
		List<ServiceProviderDescriptor> descriptorList);

}
