/*
 * Builds a tree of loaders from a ResourceMap. The constructor turns each nested map into a child
 * ResourceMapResourceLoader and each location entry into a loader added through addLoader, both
 * taken from one TrackableResourceLoaderFactory. Nested loaders are kept in their own list for
 * subclasses to consult, and matches lets a parent check this map's type and prefix filter before
 * delegating a request to it.
 */
package com.belsatro.jadice.format.modca.internal.resource.trackable;

import com.belsatro.jadice.format.modca.internal.resource.config.ResourceLocationForMap;
import com.belsatro.jadice.format.modca.internal.resource.config.ResourceMap;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;

import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ResourceMapResourceLoader extends TrackableResourceMultiLoader {
	private final ResourceMap resourceMap;
	private List<ResourceMapResourceLoader> attachedResourceMapResourceLoaders;

	public ResourceMapResourceLoader(ResourceMap resourceMap, TrackableResourceLoaderFactory factory) {
		this.resourceMap = resourceMap;

		// A null factory is replaced by a default one, so every child of this map is still built
		// through a single factory.
		if (factory == null) {
			factory = new TrackableResourceLoaderFactory();
		}

		// Create loaders for all embedded resource maps and ...
		for (ResourceMap subMap : new TreeSet<ResourceMap>(resourceMap.getResourceMaps())) {
			addResourceMapResourceLoader(factory.getResourceLoader(subMap));
		}

		// ... all resource definitions
		for (ResourceLocationForMap locationDefinition : resourceMap.getResourceLocations()) {
			addLoader(factory.getResourceLoader(locationDefinition.getResourceLocation()));
		}
	}

	protected ResourceMap getResourceMap() {
		return resourceMap;
	}

	protected List<ResourceMapResourceLoader> getAttachedResourceMapResourceLoaders() {
		// The list is created on first use. Being copy-on-write, it can be iterated while loaders
		// are being added.
		if (attachedResourceMapResourceLoaders == null) {
			attachedResourceMapResourceLoaders = new CopyOnWriteArrayList<ResourceMapResourceLoader>();
		}
		return attachedResourceMapResourceLoaders;
	}

	protected void setAttachedResourceMapResourceLoaders(List<ResourceMapResourceLoader> attachedResourceMapResourceLoaders) {
		this.attachedResourceMapResourceLoaders = attachedResourceMapResourceLoaders;
	}

	protected void addResourceMapResourceLoader(ResourceMapResourceLoader resourceMapResourceLoader) {
		getAttachedResourceMapResourceLoaders().add(resourceMapResourceLoader);
	}

	/**
	 * Each filter passes when it is unset. For example, a prefix "F1" matches "F1ABC" but not
	 * "X1ABC", and when a type is set it must equal the requested type.
	 */
	public boolean matches(String resourceName, ResourceLoader.Type resourceType) {
		return (getResourceMap().getResourceType() == null || getResourceMap().getResourceType().equals(resourceType)) &&
				(getResourceMap().getPrefix() == null || resourceName.startsWith(getResourceMap().getPrefix()));
	}
}
