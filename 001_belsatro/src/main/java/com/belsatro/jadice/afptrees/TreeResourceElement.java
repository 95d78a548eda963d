/*
 * Pairs a referenced resource with the loader that can fetch it, for use as a tree node value;
 * both are final and set only in the constructor.
 */
package com.belsatro.jadice.afptrees;

import com.belsatro.jadice.format.modca.internal.resource.ReferencedResource;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;

public class TreeResourceElement {

	private final ReferencedResource resource;
	public ReferencedResource getResource() {
		return resource;
	}

	private final ResourceLoader resourceLoader;
	public ResourceLoader getResourceLoader() {
		return resourceLoader;
	}

	public TreeResourceElement(ReferencedResource resource, ResourceLoader resourceLoader) {
		this.resource = resource;
		this.resourceLoader = resourceLoader;
	}
}
