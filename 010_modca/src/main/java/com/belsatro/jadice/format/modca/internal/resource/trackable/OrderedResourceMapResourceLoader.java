/*
 * Resolves a request against a resource map in a fixed order. It asks the loaders of the nested
 * maps first, in the order they were attached, and only when none of them returns a stream does it
 * fall back to the inherited getResourceStream.
 */
package com.belsatro.jadice.format.modca.internal.resource.trackable;

import com.belsatro.jadice.format.modca.internal.resource.ResourceRequest;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceMap;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;

public class OrderedResourceMapResourceLoader extends ResourceMapResourceLoader {
	public OrderedResourceMapResourceLoader(ResourceMap resourceMap, TrackableResourceLoaderFactory factory) {
		super(resourceMap, factory);
	}

	@Override
	public InputStream getResourceStream(String resourceName, ResourceLoader.Type type) throws IOException {
		// The name and type are wrapped into a ResourceRequest, so both entry points share one
		// lookup path.
		return getResourceStream(new ResourceRequest(resourceName, type));
	}

	@Override
	public InputStream getResourceStream(ResourceRequest resourceRequest) throws IOException {
		InputStream stream = null;
		// Try embedded resource maps first
		for (ResourceMapResourceLoader resourceMapResourceLoader : getAttachedResourceMapResourceLoaders()) {
			// Nested loaders whose type or prefix filter rejects the request are skipped without
			// being asked for a stream.
			if (resourceMapResourceLoader.matches(resourceRequest.getResourceName(), resourceRequest.getType())) {
				stream = resourceMapResourceLoader.getResourceStream(resourceRequest);
				if (stream != null) {
					break;
				}
			}
		}
		// The inherited lookup runs only when no nested map loader produced a non-null stream.
		return (stream != null ? stream : super.getResourceStream(resourceRequest));
	}
}
