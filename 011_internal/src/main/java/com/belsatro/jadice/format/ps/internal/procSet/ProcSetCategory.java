package com.belsatro.jadice.format.ps.internal.procSet;

import com.belsatro.jadice.format.ps.internal.objects.PSObject;
import com.belsatro.jadice.format.ps.internal.resource.AbstractCategory;
import com.belsatro.jadice.format.ps.internal.resource.IResourceLoader;

/**
 * Der Resource Category Adapter stellt einen IResourceLoader für ProcSet
 * Resourcen bereit
 */
public class ProcSetCategory extends AbstractCategory {

	/**
	 * reports if the provided ObjectType is valid as ProcSet object
	 */
	@Override
	public boolean isValidResourceType (PSObject resource) {
		return resource != null && resource.isDictionary ();
	}

	/**
	 * Returns the default ResourceLoader that ships with this adapter
	 */
	@Override
	public IResourceLoader getResourceLoader () {
		IResourceLoader loader = super.getResourceLoader ();

		if (loader == null) {
			loader = new ProcSetResourceLoader ();
			setResourceLoader (loader);
		}

		return loader;
	}

}
