package com.belsatro.jadice.format.ps.internal.resource;

import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A Category contains resources that can be easily re-instantiated by a
 * IResourceLoader.
 */

abstract public class AbstractCategory {

	/**
	 * The resource loader used to load resources not present in this category.
	 * (default is NULL)
	 */
	protected IResourceLoader loader = null;

	/**
	 * The resources in this category.
	 */
	protected HashMap<PSNameObject, PSObject> resources = new HashMap<PSNameObject, PSObject> ();

	public IResourceLoader getResourceLoader () {
		return this.loader;
	}

	public void setResourceLoader (IResourceLoader loader) {
		this.loader = loader;
	}

	/**
	 * Returns the resource object with the same name as the desired resource
	 * name. If no such object exists within the category, a new object may be
	 * loaded on the fly using the ResourceLoader for this category.
	 */
	public PSObject getNamedResource (PSNameObject name) {
		PSObject obj = null;

		if (name == null) {
			throw new PostscriptException (PostscriptException.Type.UNDEFINEDRESOURCE, "Resource could not be loaded, its name is NULL");
		}
		obj = this.resources.get (name);
		// object not in the Category
		if (obj == null) {
			final IResourceLoader loader = getResourceLoader ();
			if (loader == null) {
				throw new PostscriptException (PostscriptException.Type.UNDEFINEDRESOURCE, "No resource loader to load the resource");
			}

			// load the new object
			obj = loader.loadResource (name);

			if (obj == null) {
				throw new PostscriptException (PostscriptException.Type.UNDEFINEDRESOURCE, "Resource " + name.getName () + " could not be loaded");
			}
			// save the newly loaded object in the category
			this.resources.put (name, obj);
		}

		return obj;
	}

	/**
	 * Returns the resource object with the same name as the desired resource
	 * name. If no such object exists within the category, a new object will
	 * NOT!! be loaded on the fly using a ResourceLoader for this category.
	 */
	public PSObject lookupNamedResource (PSNameObject name) {

		PSObject obj = null;

		if (name != null) {
			obj = this.resources.get (name);
		}
		return obj;
	}

	/**
	 * Sets the resource for a name. If <code>category</code> is <b>null </b>
	 * then the resource for the name is removed.
	 */
	public PSObject setNamedResource (PSNameObject name, PSObject category) {

		PSObject obj = null;

		if (name == null) {
			return null;
		}
		else
			if (category == null) {
				obj = this.resources.remove (name);
				return obj;
			}

		// ("category != null")
		obj = this.resources.put (name, category);

		return obj;
	}

	/**
	 * Removes the resource that the <code>name</code> maps to.
	 */
	public PSObject removeNamedResource (PSNameObject name) {
		PSObject obj = null;

		if (name == null) {
			return null;
		}
		obj = this.resources.remove (name);

		return obj;

	}

	/**
	 * Returns an iterator over the resource names in this category.
	 */
	public Iterator<PSNameObject> resourceNameIterator () {
		return this.resources.keySet ().iterator ();
	}

	public Iterator<PSObject> resourceIterator () {
		return this.resources.values ().iterator ();
	}

	/**
	 * Returns how many resources are in this category.
	 */
	public int size () {
		return this.resources.size ();

	}

	/**
	 * Checks if a resourceType is valid for this AbstractCategory.
	 */
	abstract public boolean isValidResourceType (PSObject resourceType);

	@Override
	public String toString () {
		StringBuffer buffer = new StringBuffer ("Category: ");

		if (size () > 0) {
			buffer.append ("\nContained resources: ");
			for (Iterator<PSNameObject> iterator = resourceNameIterator (); iterator.hasNext ();) {
				PSNameObject name = iterator.next ();
				buffer.append ("\n" + "\t" + name.getName ());
			}
		}

		return buffer.toString ();
	}

}
